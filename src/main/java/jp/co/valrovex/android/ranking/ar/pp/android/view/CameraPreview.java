/*
 * Ties the camera's lifetime to a SurfaceView: the camera opens in the constructor, and its
 * preview starts once the surface exists. The camera is released when the surface goes away or
 * when the preview display cannot be set.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera's preview. The constructor throws when there is no camera to open.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera;

	public CameraPreview(Context context) {
		super(context);
		// Camera.open() with no argument opens the first back-facing camera and returns null when
		// there is none.
		camera = Camera.open();
		if (camera == null) {
			throw new IllegalStateException("no camera");
		}
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			stop();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}

	/**
	 * Like startPreview, stopPreview and setAutoFoucus, this needs the camera to be held still,
	 * that is, before stop has run.
	 */
	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
		camera.takePicture(shutter, raw, postview, jpeg);
	}

	public void startPreview() {
		camera.startPreview();
	}

	public void stopPreview() {
		camera.stopPreview();
	}

	public void setAutoFoucus(Camera.AutoFocusCallback callback) {
		camera.autoFocus(callback);
	}

	/** Releases the camera. */
	public void stop() {
		// The null check makes a second stop do nothing.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
