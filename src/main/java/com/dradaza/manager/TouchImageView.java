package com.dradaza.manager;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a pinch (1x to 5x) and pans with a drag. A new image is shown again
 * with the layout's scale type.
 */
public class TouchImageView extends ImageView {

    /**
     * Read in the constructor after the layout's attributes are applied, and put back for every
     * new image.
     */
    private ScaleType stLayout;
    private final Matrix mImage = new Matrix();
    private float fZoom = 1f;
    private float fLastX, fLastY;
    private boolean bDragging = false;
    private final ScaleGestureDetector sgdPinch;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stLayout = getScaleType();
        sgdPinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom stays within 1x to 5x. Scaling by the new-to-old ratio lands exactly on
                // the clamped value: at 4x a pinch factor of 1.5 scales by 5/4 = 1.25.
                float fNewZoom = Math.max(1f, Math.min(5f, fZoom * detector.getScaleFactor()));
                mImage.postScale(fNewZoom / fZoom, fNewZoom / fZoom, detector.getFocusX(), detector.getFocusY());
                fZoom = fNewZoom;
                setImageMatrix(mImage);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor can set a drawable before stLayout is assigned, so it may
        // still be null here.
        if (stLayout != null)
            setScaleType(stLayout);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first touch takes over the matrix the layout's scale type drew with.
        if (getScaleType() != ScaleType.MATRIX) {
            mImage.set(getImageMatrix());
            fZoom = 1f;
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(mImage);
        }
        sgdPinch.onTouchEvent(event);

        // Only a move after an earlier one-finger event pans. The first move after a second finger
        // lifts would otherwise jump by the distance between the fingers.
        if (bDragging && event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mImage.postTranslate(event.getX() - fLastX, event.getY() - fLastY);
            setImageMatrix(mImage);
        }
        // A drag goes on only with one finger, so lifting one of two fingers does not jump.
        bDragging = (event.getPointerCount() == 1 && event.getActionMasked() != MotionEvent.ACTION_UP);
        // The first pointer's position is kept on every event, so the next move pans by the change
        // since this one.
        fLastX = event.getX();
        fLastY = event.getY();
        return true;
    }
}
