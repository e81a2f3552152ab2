package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Stand-in for PhotoView under its newer package name, built on the served
 * uk.co.senab.photoview.PhotoView. Adds getSuppMatrix and setSuppMatrix to save and restore the
 * zoom across image changes.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Copies the current zoom (the display matrix without the FIT_CENTER base) into matrix. With
     * no drawable, or one without a size, the matrix is reset to identity.
     */
    public void getSuppMatrix(Matrix matrix) {
        Drawable drawable = getDrawable();
        Matrix inverse = new Matrix();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0 || !baseMatrix(drawable).invert(inverse)) {
            matrix.reset();
            return;
        }
        matrix.setConcat(getDisplayMatrix(), inverse);
    }

    /**
     * Applies a zoom saved by getSuppMatrix(Matrix).
     */
    public void setSuppMatrix(Matrix matrix) {
        setDisplayMatrix(matrix);
    }

    /**
     * The matrix PhotoViewAttacher uses to fit the drawable in the view for FIT_CENTER.
     */
    private Matrix baseMatrix(Drawable drawable) {
        Matrix base = new Matrix();
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        base.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        return base;
    }
}
