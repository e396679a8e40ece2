/*
 * Host glue, not a test: the device's camera for the tests (Robolectric's camera takes no
 * pictures). It focuses at once and takes the photo the test gave it, both delivered on the main
 * thread as the real camera does.
 */
package stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PhotoCamera extends ShadowCamera {

    private static byte[] photo = new byte[0];

    @RealObject
    private Camera camera;

    /** The JPEG the next picture gives. */
    public static void setPhoto(byte[] jpeg) {
        photo = jpeg;
    }

    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Always reports focus success, whereas a real camera can report false.
                callback.onAutoFocus(true, camera);
            }
        });
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        // raw and postview are never called, unlike Camera, which calls each callback it is given.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                jpeg.onPictureTaken(photo, camera);
            }
        });
    }
}
