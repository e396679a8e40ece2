/*
 * Draws a white viewfinder frame: four L-shaped corner brackets marking a square over the view.
 * onSizeChanged stores the view size in w and h, and onDraw reads them each time it paints, so the
 * frame is only placed correctly once a size has been assigned.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

@SuppressLint("DrawAllocation")
public class CameraOverlayView extends View {
    private int w;
    private int h;

    public CameraOverlayView(Context context) {
        super(context);
        setFocusable(true);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.w = w;
        this.h = h;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint;
        float hrizSize, centerX, centerY, scalingFactor, lineLength;
        super.onDraw(canvas);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);

        // The square's side is 80% of the width alone, and each bracket arm is 20% of that side;
        // with w=1000 and h=1600 the side is 800, its top-left corner is at (100, 400) and each
        // arm is 160 px long.
        scalingFactor = 0.8f;
        lineLength = 0.2f;

        hrizSize = w * scalingFactor;
        // centerX and centerY hold the square's top-left corner, not its middle; the other three
        // corners add hrizSize to one or both of them.
        centerX = (w - hrizSize) / 2;
        centerY = (h - hrizSize) / 2;
        canvas.drawLine(centerX, centerY,
                centerX + hrizSize * lineLength, centerY, paint);
        canvas.drawLine(centerX, centerY,
                centerX, centerY + hrizSize * lineLength, paint);

        canvas.drawLine(centerX + hrizSize, centerY,
                centerX + hrizSize - hrizSize * lineLength, centerY, paint);
        canvas.drawLine(centerX + hrizSize, centerY,
                centerX + hrizSize, centerY + hrizSize * lineLength, paint);

        canvas.drawLine(centerX, centerY + hrizSize,
                centerX + hrizSize * lineLength, centerY + hrizSize, paint);
        canvas.drawLine(centerX, centerY + hrizSize,
                centerX, centerY + hrizSize - hrizSize * lineLength, paint);

        canvas.drawLine(centerX + hrizSize, centerY + hrizSize,
                centerX + hrizSize - hrizSize * lineLength, centerY +
                        hrizSize, paint);
        canvas.drawLine(centerX + hrizSize, centerY + hrizSize,
                centerX + hrizSize, centerY + hrizSize - hrizSize *
                        lineLength, paint);
    }
}
