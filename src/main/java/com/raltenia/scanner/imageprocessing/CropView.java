/*
 * Shows a bitmap fitted inside the view with a margin, draws a draggable four-corner outline over
 * it, and crops the image to that outline off the main thread. Corners live in view coordinates in
 * points, while originalPoints keep image coordinates. refreshLayout recomputes scale and offsets
 * from the current size and maps image coordinates into view ones, so each caller must hand it
 * image coordinates first. Touch drags the nearest corner, clamped to the displayed image, while a
 * circular magnifier shows the area under it at double size, and releasing reorders the corners.
 * cropImage maps a copy of the corners back to image pixels and passes them with the bitmap to
 * DocumentScanProcessor on an AsyncTask, reporting the result through OnCropListener.
 */
package com.raltenia.scanner.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.raltenia.scanner.R;
import com.raltenia.scanner.files.DebugLog;

import org.opencv.core.Point;

public class CropView extends ImageView {

    /**
     * Blank space in pixels kept between each view edge and the displayed image along the axis
     * that limits the fit.
     */
    private int margin = 100;
    private Bitmap bitmap;
    Rect imageRect;
    RectF displayRect;
    /**
     * Factor from image pixels to view pixels; offsetX and offsetY are the view position of the
     * image's top-left corner, all set by computeDisplayLayout and used by mapToView and
     * mapToImage.
     */
    private double scale;
    private int offsetX;
    private int offsetY;
    private int displayWidth;
    private int displayHeight;
    /**
     * Corners in image coordinates as first given; resetPoints restores from them, and applyMatrix
     * transforms them together with points.
     */
    private Point[] originalPoints;
    /**
     * Current corners, in view coordinates once refreshLayout has run; drawing, touch handling and
     * the magnifier all read them in that space.
     */
    private Point[] points;
    private Paint polygonPaint = new Paint();
    private Paint cornerFillPaint = new Paint();
    private Paint cornerStrokePaint = new Paint();
    private int strokeWidth = 3;
    private int touchRadius = 35;
    /**
     * Index of the corner being dragged, or -1 when none; drawMagnifier draws nothing while it is
     * negative.
     */
    private int selectedIndex = -1;
    private float touchX;
    private float touchY;
    private int magnifierRadius = 100;
    private int magnifierMargin = 30;
    /**
     * When true the magnifier sits near the left edge at x = 120; when false it moves to the right
     * edge.
     */
    private boolean magnifierOnRight = true;
    private Paint magnifierTextPaint = new Paint();
    private Paint crosshairPaint = new Paint();
    private Paint magnifierRingPaint = new Paint();

    public CropView(Context context) {
        super(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks the corner with the smallest straight-line distance to (x, y) with no upper limit, so
     * any touch selects some corner; on ties the earlier index wins because the comparison is
     * strict.
     */
    private int nearestPointIndex(float x, float y) {
        if (points == null || points.length == 0) {
            return -1;
        }
        int index = -1;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {
            double distance = Math.hypot(x - points[i].x, y - points[i].y);
            if (distance < min) {
                min = distance;
                index = i;
            }
        }
        return index;
    }

    private void computeDisplayLayout() {
        if (bitmap == null) return;

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Compares the height-to-width ratio of the bitmap with that of the view area inside the
        // margins to pick which axis fills it.
        float imageRatio = (float) bitmap.getHeight() / bitmap.getWidth();
        float viewRatio = (float) (viewHeight - margin * 2) / (viewWidth - margin * 2);

        // Example: a 1000x2000 bitmap in a 1080x1920 view gives imageRatio 2.0 against 1720/880 ≈
        // 1.95, so the height branch runs: displayHeight 1720, displayWidth 860, offsetX 110,
        // offsetY 100, scale 0.86.
        if (imageRatio <= viewRatio) {
            // Limited by width
            displayWidth = viewWidth - margin * 2;
            displayHeight = displayWidth * bitmap.getHeight() / bitmap.getWidth();
            offsetX = margin;
            offsetY = (viewHeight - displayHeight) / 2;
            scale = (double) displayWidth / bitmap.getWidth();
        } else {
            // Limited by height
            displayHeight = viewHeight - margin * 2;
            displayWidth = displayHeight * bitmap.getWidth() / bitmap.getHeight();
            offsetX = (viewWidth - displayWidth) / 2;
            offsetY = margin;
            scale = (double) displayHeight / bitmap.getHeight();
        }

        // imageRect is the whole bitmap as source, and displayRect is where onDraw stretches it.
        imageRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        displayRect = new RectF(offsetX, offsetY, offsetX + displayWidth, offsetY + displayHeight);
    }

    /**
     * Four bitmap corners in image coordinates, clockwise from top-left; null when there is no
     * bitmap.
     */
    private Point[] getFullBound() {
        if (bitmap == null) return null;
        Point[] points = new Point[4];
        points[0] = new Point();
        points[0].x = 0;
        points[0].y = 0;
        points[1] = new Point();
        points[1].x = bitmap.getWidth();
        points[1].y = 0;
        points[2] = new Point();
        points[2].x = bitmap.getWidth();
        points[2].y = bitmap.getHeight();
        points[3] = new Point();
        points[3].x = 0;
        points[3].y = bitmap.getHeight();
        return points;
    }

    public void resetPoints() {
        // Copies so later drags leave originalPoints unchanged; refreshLayout then maps the copy
        // from image into view coordinates.
        points = PointArrayCopier.copyPoints(originalPoints);
        refreshLayout();
    }

    /**
     * Corners are taken back to image space with the old layout, because scale and offsets are
     * only recomputed in refreshLayout at the end. Each corner of both arrays then goes through
     * matrix and is shifted by the new bitmap's width on x when isTranslateX, else by its height
     * on y. The loop reads exactly four entries from each array.
     */
    public void applyMatrix(Bitmap newBitmap, Matrix matrix, boolean isTranslateX) {
        DebugLog.debug("isTranslateX " + isTranslateX);
        bitmap = newBitmap;
        for (Point point : points) {
            mapToImage(point);
        }
        for (int i = 0; i < 4; i++) {
            float[] originalXY = new float[2];
            originalXY[0] = (float) originalPoints[i].x;
            originalXY[1] = (float) originalPoints[i].y;
            matrix.mapPoints(originalXY);
            float[] pointXY = new float[2];
            pointXY[0] = (float) points[i].x;
            pointXY[1] = (float) points[i].y;
            matrix.mapPoints(pointXY);
            if (isTranslateX) {
                originalPoints[i].x = originalXY[0] + this.bitmap.getWidth();
                originalPoints[i].y = originalXY[1];
            } else {
                originalPoints[i].x = originalXY[0];
                originalPoints[i].y = originalXY[1] + this.bitmap.getHeight();
            }
            if (isTranslateX) {
                points[i].x = pointXY[0] + this.bitmap.getWidth();
                points[i].y = pointXY[1];
            } else {
                points[i].x = pointXY[0];
                points[i].y = pointXY[1] + this.bitmap.getHeight();
            }
        }
        refreshLayout();
    }

    /**
     * A null points array falls back to the full bitmap bounds; if the bitmap is null too, nothing
     * is stored and earlier corners remain. Both arrays are copies, so later mapping and drags do
     * not change the caller's Point objects.
     */
    public void setImageAndPoints(Bitmap bitmap, Point[] points) {
        this.bitmap = bitmap;
        if (points == null) {
            points = getFullBound();
        }
        if (points != null) {
            this.originalPoints = PointArrayCopier.copyPoints(points);
            this.points = PointArrayCopier.copyPoints(points);
            refreshLayout();
        }
    }

    public void drawMagnifier(Canvas canvas) {
        if (selectedIndex < 0 || this.bitmap == null) {
            return;
        }

        // --- draw magnifier in canvas directly ---
        crosshairPaint.setColor(Color.WHITE);
        crosshairPaint.setStyle(Paint.Style.FILL);
        crosshairPaint.setStrokeWidth(strokeWidth);
        magnifierRingPaint.setColor(Color.WHITE);
        magnifierRingPaint.setStyle(Paint.Style.STROKE);
        magnifierRingPaint.setStrokeWidth(strokeWidth + 1);
        magnifierTextPaint.setAntiAlias(true);
        magnifierTextPaint.setColor(Color.WHITE);
        magnifierTextPaint.setTextSize(45);
        magnifierTextPaint.setStrokeWidth(2);
        magnifierTextPaint.setStyle(Paint.Style.STROKE);

        int magnifierPasteCenterX;
        int magnifierPasteCenterY;
        // The circle centre sits 20 px in from the top edge and from the left edge, or from the
        // right edge when magnifierOnRight is false.
        magnifierPasteCenterX = magnifierRadius + 20;
        magnifierPasteCenterY = magnifierRadius + 20;
        if (!magnifierOnRight) {
            magnifierPasteCenterX = canvas.getWidth() - magnifierRadius - 20;
        }

        // Works on a copy so the corner itself stays in view coordinates.
        Point point = new Point();
        point.x = points[selectedIndex].x;
        point.y = points[selectedIndex].y;
        mapToImage(point);

        // Samples a square of magnifierRadius image pixels, 100 by 100, centred on the corner,
        // then clamps it to the bitmap.
        int radius = magnifierRadius / 2;
        int srcLeft;
        int srcTop;
        int srcRight;
        int srcBottom;

        srcLeft = (int) point.x - radius;
        srcTop = (int) point.y - radius;
        srcRight = (int) point.x + radius;
        srcBottom = (int) point.y + radius;

        srcLeft = Math.max(srcLeft, 0);
        srcTop = Math.max(srcTop, 0);
        srcRight = Math.min(srcRight, bitmap.getWidth());
        srcBottom = Math.min(srcBottom, bitmap.getHeight());

        // When the sample is cut at the left or top edge, shift the paste by twice the cut so the
        // corner stays at the circle centre. Example: point.x 20 gives srcLeft 0 and a shift of
        // (50 - 20) * 2 = 60.
        int magnifierPasteLeft = Math.max((radius - (int) point.x) * 2, 0) + magnifierPasteCenterX - magnifierRadius;
        int magnifierPasteTop = Math.max((radius - (int) point.y) * 2, 0) + magnifierPasteCenterY - magnifierRadius;
        // The paste is twice the sample size, so an unclipped 100 px sample fills 200 px, the
        // circle's diameter; a sample cut at the right or bottom edge gives a shorter paste that
        // leaves that part of the circle black.
        int magnifierPasteRight = magnifierPasteLeft + (srcRight - srcLeft) * 2;
        int magnifierPasteBottom = magnifierPasteTop + (srcBottom - srcTop) * 2;

        Rect src = new Rect(srcLeft, srcTop, srcRight, srcBottom);
        Rect magnifierPasteRect = new Rect(magnifierPasteLeft, magnifierPasteTop, magnifierPasteRight, magnifierPasteBottom);

        Paint magnifierPaint = new Paint();
        magnifierPaint.setAntiAlias(true);
        magnifierPaint.setStyle(Paint.Style.FILL);
        magnifierPaint.setColor(Color.BLACK);
        // The black disc behind the image shows wherever the sample runs past the bitmap.
        canvas.drawCircle(magnifierPasteCenterX, magnifierPasteCenterY, magnifierRadius, magnifierPaint);
        Path magnifierPasteCircle = new Path();
        magnifierPasteCircle.addCircle(magnifierPasteCenterX, magnifierPasteCenterY, magnifierRadius + strokeWidth - 1, Path.Direction.CCW);
        // onDraw calls this method last, so this clip limits only the sampled image, crosshair and
        // ring drawn after it.
        canvas.clipPath(magnifierPasteCircle);
        canvas.drawBitmap(bitmap, src, magnifierPasteRect, magnifierPaint);
        // A 40 px crosshair marks the corner's position at the circle centre.
        canvas.drawLine(magnifierPasteCenterX - 20, magnifierPasteCenterY, magnifierPasteCenterX + 20, magnifierPasteCenterY, crosshairPaint);
        canvas.drawLine(magnifierPasteCenterX, magnifierPasteCenterY - 20, magnifierPasteCenterX, magnifierPasteCenterY + 20, crosshairPaint);
        canvas.drawCircle(magnifierPasteCenterX, magnifierPasteCenterY, magnifierRadius, magnifierRingPaint);
    }

    private Point[] cropPoints;

    /**
     * Corners are copied and mapped to image pixels, leaving points in view coordinates for
     * drawing. The crop runs on an AsyncTask worker thread reading the bitmap and cropPoints
     * fields, and onPostExecute hands the result to a non-null listener on the main thread.
     */
    public void cropImage(final OnCropListener listener) {
        this.cropPoints = PointArrayCopier.copyPoints(points);
        for (Point point : cropPoints) {
            mapToImage(point);
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                return DocumentScanProcessor.cropToQuad(bitmap, cropPoints);
            }

            @Override
            protected void onPostExecute(Bitmap cropResult) {
                super.onPostExecute(cropResult);
                if (listener != null) {
                    listener.onCropped(cropResult);
                }
            }
        }.execute();
    }

    /**
     * Maps in place from image to view coordinates, the inverse of mapToImage. With scale 0.86 and
     * offsetX 110, image x 500 becomes 540, and mapToImage turns 540 back into 500.
     */
    public void mapToView(Point point) {
        point.x = point.x * scale + offsetX;
        point.y = point.y * scale + offsetY;
    }

    /**
     * Replaces points with the full bitmap bounds in image coordinates, which refreshLayout then
     * maps; originalPoints are left as they are.
     */
    public void resetToFullBounds() {
        this.points = getFullBound();
        refreshLayout();
    }

    public void mapToImage(Point point) {
        point.x = (point.x - offsetX) / scale;
        point.y = (point.y - offsetY) / scale;
    }

    /**
     * After recycling, computeDisplayLayout returns early, so imageRect and displayRect keep their
     * old values; onDraw still skips the bitmap because it checks it for null first.
     */
    public void clear() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        this.originalPoints = null;
        this.points = null;
        refreshLayout();
    }

    public boolean isValidQuad() {
        return DocumentScanProcessor.isValidQuad(points);
    }


    /**
     * Expects points in image coordinates: each call maps them into view space once, so calling it
     * twice without mapToImage in between would scale and offset them twice.
     */
    public void refreshLayout() {
        computeDisplayLayout();
        if (points != null) {
            for (Point point : points) {
                mapToView(point);
            }
        }
        invalidate();
    }

    /**
     * Corners set before the view had this size are taken back to image coordinates with the old
     * layout and mapped again with the new one.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (points != null) {
            for (Point point : points) {
                mapToImage(point);
            }
        }
        refreshLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && imageRect != null && displayRect != null) {
            canvas.drawBitmap(bitmap, imageRect, displayRect, null);
        }
        // The paints are set again on every draw, so the red chosen for an invalid outline reverts
        // to green once the outline becomes valid.
        polygonPaint.setColor(getContext().getResources().getColor(R.color.colorGreen));
        polygonPaint.setStyle(Paint.Style.FILL);
        polygonPaint.setStrokeWidth(strokeWidth);
        cornerFillPaint.setColor(getContext().getResources().getColor(R.color.colorWhiteAlpha70));
        cornerFillPaint.setStyle(Paint.Style.FILL);
        cornerStrokePaint.setColor(getContext().getResources().getColor(R.color.colorGreen));
        cornerStrokePaint.setStyle(Paint.Style.STROKE);
        cornerStrokePaint.setStrokeWidth(strokeWidth);

        if (points != null) {
            if (!DocumentScanProcessor.isValidQuad(points)) {
                polygonPaint.setColor(Color.RED);
                cornerStrokePaint.setColor(Color.RED);
            }
            for (int i = 0; i < points.length; i++) {
                // The modulo joins the last corner back to the first to close the outline.
                canvas.drawLine((float) points[i].x, (float) points[i].y, (float) points[(i + 1) % points.length].x, (float) points[(i + 1) % points.length].y, polygonPaint);
            }
            for (int i = 0; i < points.length; i++) {
                canvas.drawCircle((float) points[i].x, (float) points[i].y, touchRadius, cornerFillPaint);
                canvas.drawCircle((float) points[i].x, (float) points[i].y, touchRadius, cornerStrokePaint);
            }
        }
        drawMagnifier(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (points == null) {
            DebugLog.debug("points == null");
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    DebugLog.debug("ACTION_DOWN");

                    touchX = event.getX();
                    touchY = event.getY();
                    // Check if a point is touched
                    selectedIndex = nearestPointIndex(touchX, touchY);
                    DebugLog.debug("circleTouch " + selectedIndex);
                    break;
                case MotionEvent.ACTION_MOVE:
                    DebugLog.debug("ACTION_MOVE");
                    if (selectedIndex >= 0) {
                        // While the finger is in the top-left 400 by 400 px area, where the
                        // left-side magnifier would sit, the magnifier switches to the right edge.
                        if (event.getX() < magnifierRadius * 4 && event.getY() < magnifierRadius * 4) {
                            magnifierOnRight = false;
                        } else {
                            magnifierOnRight = true;
                        }

                        // Moves by the change since the last event rather than to the finger
                        // position, so the corner keeps its starting offset from the finger.
                        double dx = event.getX() - touchX;
                        double dy = event.getY() - touchY;
                        touchX = event.getX();
                        touchY = event.getY();
                        // Drag selected point
                        points[selectedIndex].x += dx;
                        points[selectedIndex].y += dy;

                        // These bounds equal the displayed image edges: in the width-limited case
                        // offsetX is margin and getWidth() - offsetX equals offsetX +
                        // displayWidth, and on the centred axis the same holds up to integer
                        // rounding. Example: width 1080 and offsetX 110 clamp x to 110..970.
                        double leftBound = offsetX;
                        double rightBound = getWidth() - offsetX;
                        double topBound = offsetY;
                        double bottomBound = getHeight() - offsetY;

                        if (points[selectedIndex].x < leftBound) {
                            points[selectedIndex].x = leftBound;
                        }
                        if (points[selectedIndex].x > rightBound) {
                            points[selectedIndex].x = rightBound;
                        }

                        if (points[selectedIndex].y < topBound) {
                            points[selectedIndex].y = topBound;
                        }
                        if (points[selectedIndex].y > bottomBound) {
                            points[selectedIndex].y = bottomBound;
                        }

                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    DebugLog.debug("ACTION_UP");
                    selectedIndex = -1;
                    // Releasing hides the magnifier and replaces points with the array returned by
                    // orderCorners.
                    points = DocumentScanProcessor.CornerOrderer.orderCorners(points);
                    invalidate();
                    break;
            }
        }
        // Returning true for every event keeps this view receiving the move and up events of the
        // gesture.
        return true;
    }

    /**
     * Callback that cropImage invokes on the main thread with the cropped bitmap.
     */
    public interface OnCropListener {
        void onCropped(Bitmap croppedBitmap);
    }
}
