/*
 * Finds a document's four corners in a photo, straightens the region they enclose, and applies
 * black-and-white style filters. detectDocumentCorners turns a resampled copy into an edge map. It
 * keeps the largest-area outer contour whose polygon approximation has 4 to 10 vertices, lets
 * LargestQuadFinder pick the four-point subset of largest area, then applies the angle and
 * minimum-area checks. LargestQuadFinder and CornerOrderer keep their working state in static
 * fields, so each call must finish before another starts. CornerOrderer puts points in
 * shortest-tour order, fixes the winding and rotates the start through alignCornersToRect.
 * cropToQuad consumes such corners, and applyFilterByType dispatches among the filters.
 */
package com.raltenia.scanner.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.raltenia.scanner.ScannerApplication;
import com.raltenia.scanner.files.DebugLog;
import com.raltenia.scanner.files.ImageUtils;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Document corner detection, perspective cropping and image filters built on OpenCV and GPUImage.
 */
public class DocumentScanProcessor
{
    /**
     * Always true, so the found corners are divided by the resampling scale to map them back to
     * the original bitmap.
     */
    private static final boolean SHRINK_IMAGE = true;
    private static final int SHRINK_IMAGE_TO_PX = 1280;
    /**
     * A quad must cover at least 1/16 of the working bitmap's pixels, e.g. 48000 of an 800x960
     * image.
     */
    private static final int MIN_QUAD_AREA_RATIO = 16;
    // 150 degrees
    private static final double MAX_QUAD_ANGLE_RADIANS = 2.6179938779914944;

    /**
     * Finds angle between lines AB and CD
     *
     * @param pointA           point A
     * @param pointB           point B
     * @param pointC           point C
     * @param pointD           point D
     * @param toAcuteAngleRads whether to use the absolute cosine, so the result is at most 90 degrees
     * @return angle in radians
     */
    public static double angleBetween(Point pointA,
                                      Point pointB,
                                      Point pointC,
                                      Point pointD,
                                      boolean toAcuteAngleRads)
    {
        double distAB1 = pointB.x - pointA.x;
        double distAB2 = pointB.y - pointA.y;

        double distCD1 = pointD.x - pointC.x;
        double distCD2 = pointD.y - pointC.y;

        double dotProduct = distAB1 * distCD1 + distAB2 * distCD2;
        double abs1 = Math.hypot(distAB1, distAB2);
        double abs2 = Math.hypot(distCD1, distCD2);

        // A zero-length segment makes this 0/0, so the result is NaN. Example: AB = (1,0), CD =
        // (-1,1) gives cos ≈ -0.707, which is 135 degrees; with toAcuteAngleRads the sign is
        // dropped, giving 45 degrees.
        double cosine = dotProduct / (abs1 * abs2);
        if (toAcuteAngleRads) {
            cosine = Math.abs(cosine);
        }


        return Math.acos(cosine);
    }

    /**
     * A contrast factor of exactly 1 skips the GPU pass and returns the same bitmap instance.
     */
    public static Bitmap applyContrast(Bitmap bitmap, float contrast)
    {
        if (contrast != 1) {
            GPUImage gpuImage = new GPUImage(ScannerApplication.getInstance());
            GPUImageFilterGroup group = new GPUImageFilterGroup();
            if (contrast != 1) {
                group.addFilter(new GPUImageContrastFilter(contrast));
            }
            gpuImage.setFilter(group);
            bitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
        }
        return bitmap;
    }


    /**
     * Erodes the bitmap with a square kernel.
     *
     * @param bitmap     Bitmap to operate on.
     * @param erodeSize Kernel size in px.
     * @return Bitmap after processing.
     */
    public static Bitmap erodeBitmap(Bitmap bitmap, int erodeSize)
    {
        Mat matBitmap = new Mat();

        // bitmapToMat gives an RGBA Mat, and erosion takes each channel's minimum over the
        // erodeSize-square window, so dark areas grow. The result goes to a new bitmap of the same
        // size.
        Utils.bitmapToMat(bitmap, matBitmap);
        Imgproc.erode(matBitmap, matBitmap, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(erodeSize, erodeSize)));


        Bitmap processedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(matBitmap, processedBitmap);
        return processedBitmap;
    }

    /**
     * Crops image for {@code quad}. The corners points will be sorted as described in
     * {@link DocumentScanProcessor#alignCornersToRect(Point[])}.
     *
     * @param sourceBitmap Bitmap to crop
     * @param quad         quad array
     * @return Cropped bitmap.
     */
    public static Bitmap cropToQuad(Bitmap sourceBitmap, Point[] quad)
    {

        // alignCornersToRect rewrites the caller's Point objects in place, so the quad passed in
        // comes back reordered.
        quad = alignCornersToRect(quad);
        Point[] resultCorners = boundingRectCorners(quad);
        MatOfPoint2f
                resultMat = new MatOfPoint2f(resultCorners);
        MatOfPoint2f
                quadMat = new MatOfPoint2f(quad);

        // Maps quad corner k to bounding-box corner k, which is why the alignment runs first; a
        // wrong order would twist or mirror the result. The warp stretches the quad over its own
        // bounding box and keeps the source size.
        Mat perspectiveTransform = Imgproc.getPerspectiveTransform(quadMat, resultMat);

        // open the source
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(sourceBitmap, sourceMat);

        // perform the crop
        Mat output = new Mat();
        Imgproc.warpPerspective(sourceMat, output, perspectiveTransform, sourceMat.size());

        double x1 = Double.MAX_VALUE;
        double y1 = Double.MAX_VALUE;

        double x2 = Double.MIN_VALUE;
        double y2 = Double.MIN_VALUE;

        for (Point p : quad) {
            if (p.x < x1) {
                x1 = p.x;
            }
            if (p.y < y1) {
                y1 = p.y;
            }

            if (p.x > x2) {
                x2 = p.x;
            }
            if (p.y > y2) {
                y2 = p.y;
            }
        }
        // Takes rows then columns, with exclusive ends, clamped to the image and truncated to int.
        // Example: quad (10,20), (110,25), (105,220), (5,210) gives rows 20..220 and columns
        // 5..110, a 105x200 crop.
        Mat cropped = output.submat((int) Math.max(0, y1), (int) Math.min(output.rows(), y2), (int) Math.max(0, x1), (int) Math.min(output.cols(), x2));
        Bitmap croppedBitmap = Bitmap.createBitmap(cropped.cols(),
                cropped.rows(),
                Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(cropped, croppedBitmap);
        // Mats hold native memory that is freed only by release.
        perspectiveTransform.release();
        sourceMat.release();
        cropped.release();
        output.release();
        resultMat.release();
        quadMat.release();
        return croppedBitmap;
    }

    /**
     * Checks that no inner angle of the ordered {@code corners} exceeds 150 degrees.
     *
     * @param corners Corners array to check.
     * @return true if all angles are small enough
     */
    public static boolean isValidQuad(Point[] corners)
    {
        // Works on a copy so the caller's points are untouched. Inner angles need perimeter order,
        // which the shortest closed tour from orderCorners gives.
        corners = PointArrayCopier.copyPoints(corners);

        corners = CornerOrderer.orderCorners(corners);

        for (int i = 0; i < corners.length; i++) {
            Point p1 = corners[i];
            Point p2 = corners[(i + 1) % corners.length];
            Point p3 = corners[(i + 2) % corners.length];

            // The vectors p2→p1 and p2→p3 give the inner angle at p2. Example: (0,0), (10,1),
            // (20,0) gives cos = -99/101, about 168.6 degrees, which is above the 150 limit, so
            // the quad fails.
            double angleRads = angleBetween(p2, p1, p2, p3, false);
            if (angleRads > MAX_QUAD_ANGLE_RADIANS) {
                return false;
            }
        }

        return true;
    }

    /**
     * Searches the bitmap for the largest quad-like contour.
     *
     * @param original Bitmap to process
     * @return corners in {@code original} coordinates, or null if no suitable quad is found
     */
    public static Point[] detectDocumentCorners(Bitmap original)
    {


        // Everything found below is in the resampled copy's pixels until it is divided by scale at
        // the end.
        Matrix scaleMat = new Matrix();

        float scale;
        scale = ImageUtils.computeScale(original.getWidth(),
                original.getHeight(),
                SHRINK_IMAGE_TO_PX);

        scaleMat.postScale(scale, scale);

        Bitmap bitmap = ImageUtils.transformBitmap(original, scaleMat);

        Mat matBitmap = new Mat();
        Mat hierarchy = new Mat();
        Utils.bitmapToMat(bitmap, matBitmap);

        Imgproc.cvtColor(matBitmap, matBitmap, Imgproc.COLOR_RGBA2GRAY);

        // Gaussian blur
        Imgproc.GaussianBlur(matBitmap, matBitmap, new Size(5, 5), 0.0);

        // adaptive threshold( image, destination, maxValue, adaptiveMethod, thresholdType, blockSize, weight )
        Imgproc.adaptiveThreshold(matBitmap, matBitmap, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 1);


        // On the 0/255 image this widens black regions, closing small white gaps between dark
        // strokes.
        Imgproc.erode(matBitmap, matBitmap, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(4, 4)));

        double threshold1 = 65.0;
        double threshold2 = 120.0;


        // On a binary image Canny marks the black/white borders; 65 and 120 are the hysteresis
        // thresholds.
        Imgproc.Canny(matBitmap, matBitmap, threshold1, threshold2);

        Mat m = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size(3, 3));
        // A 3x3 cross dilation thickens the edges so nearby fragments join into one contour.
        Imgproc.dilate(matBitmap, matBitmap, m);


        // Contours search
        ArrayList<MatOfPoint>
                contours = new ArrayList<MatOfPoint>();

        // RETR_EXTERNAL keeps only outermost contours, and CHAIN_APPROX_SIMPLE cuts straight runs
        // down to their end points.
        Imgproc.findContours(matBitmap, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        hierarchy.release();
        matBitmap.release();
        m.release();

        if (contours.isEmpty()) {
            return null;
        }

        // find the largest contour whose approximation has 4 to 10 corners
        final double epsilon = 0.02;



        // largestArea rises only for contours that pass the vertex test, so a bigger contour
        // approximating to 3 or more than 10 vertices does not block smaller valid ones. The
        // approximation runs only when the area beats the current best. Its tolerance is 2% of the
        // perimeter, e.g. 40 px for a 2000 px outline.
        double largestArea = 0;
        MatOfPoint
                largestContour = null;
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint contour = contours.get(i);
            double area = Imgproc.contourArea(contour);

            if (area > largestArea) {
                MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
                double approxDistance = Imgproc.arcLength(contour2f, true) * epsilon;
                MatOfPoint2f approxCurve = new MatOfPoint2f();
                Imgproc.approxPolyDP(contour2f, approxCurve, approxDistance, true);

                Point[] corners = approxCurve.toArray();
                if (corners.length >= 4 && corners.length <= 10) {
                    largestArea = area;
                    largestContour = contour;
                }
                contour2f.release();
                approxCurve.release();
            }
        }


        // Every contour is released here, after the largest one's points are taken.
        Point[] largestContourPoints = largestContour == null ? null : largestContour.toArray();
        for (MatOfPoint contour : contours) {
            contour.release();
        }

        if (largestContour == null) {
            return null;
        }

        // Rebuilt from the copied points because the winning contour's Mat has already been
        // released.
        MatOfPoint2f contour2f = new MatOfPoint2f(largestContourPoints);
        double approxDistance = Imgproc.arcLength(contour2f, true) * epsilon;
        MatOfPoint2f approxCurve = new MatOfPoint2f();
        Imgproc.approxPolyDP(contour2f, approxCurve, approxDistance, true);
        Point[] corners = approxCurve.toArray();
        contour2f.release();
        approxCurve.release();


        // Cuts 4 to 10 vertices down to the four-point subset of largest area, in perimeter order.
        corners = LargestQuadFinder.largestQuad(corners);

        if (!isValidQuad(corners)) return null;

        // Uses integer division, e.g. 1000x750 gives 46875; quadArea is measured in the same
        // working coordinates.
        final int minQuadArea = bitmap.getWidth() * bitmap.getHeight() / MIN_QUAD_AREA_RATIO;
        if (quadArea(corners) >= minQuadArea) {

            // if shrinked image - transform result to original size
            if (SHRINK_IMAGE) {
                // Changed in place; e.g. scale 0.5 turns (300,200) into (600,400).
                for (Point p : corners) {
                    p.x /= scale;
                    p.y /= scale;
                }
            }
            return corners;

        }
        return null;
    }

    /**
     * @param original Input bitmap
     * @return Result
     */
    public static Bitmap toGrayscale(Bitmap original)
    {
        GPUImage gpuImage = new GPUImage(ScannerApplication.getInstance());
        GPUImageGrayscaleFilter grayscale = new GPUImageGrayscaleFilter();
        gpuImage.setFilter(grayscale);
        return gpuImage.getBitmapWithFilterApplied(original);
    }

    /**
     * k is the contrast factor applied after the grayscale pass; exactly 1 leaves grayscale only.
     */
    public static Bitmap grayscaleWithStrength(Bitmap original, float k)
    {
        GPUImage gpuImage = new GPUImage(ScannerApplication.getInstance());
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        GPUImageGrayscaleFilter grayscale = new GPUImageGrayscaleFilter();
        group.addFilter(grayscale);

        if (k != 1) {
            group.addFilter(new GPUImageContrastFilter(k));
        }
        gpuImage.setFilter(group);

        return gpuImage.getBitmapWithFilterApplied(original);
    }

    /**
     * Processes the bitmap with a cross-shaped kernel.
     *
     * @param original    Image to operate on.
     * @param dilateSize Kernel size in px.
     * @return Result.
     */
    public static Bitmap dilateBitmap(Bitmap original, int dilateSize)
    {
        Mat m = new Mat();

        // Each RGBA channel takes its maximum over a dilateSize-wide cross, so bright areas grow
        // and thin dark lines shrink.
        Utils.bitmapToMat(original, m);

        Imgproc.dilate(m, m, Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size(dilateSize, dilateSize)));



        Bitmap resultBitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(m, resultBitmap);
        return resultBitmap;
    }

    /**
     * Rotates the order of {@code corners}, so that they best match the corners of their bounding
     * rect: left-top, right-top, right-bottom and bottom-left.
     *
     * @param corners corners array; arrays other than length 4 are returned unchanged
     * @return Sorted corners.
     */
    public static Point[] alignCornersToRect(Point[] corners)
    {

        // Null and any length other than four pass through untouched.
        if (corners == null || corners.length != 4) {
            return corners;
        }


        double x1 = Double.MAX_VALUE;
        double y1 = Double.MAX_VALUE;

        double x2 = Double.MIN_VALUE;
        double y2 = Double.MIN_VALUE;

        for (Point p : corners) {
            if (p.x < x1) {
                x1 = p.x;
            }
            if (p.y < y1) {
                y1 = p.y;
            }

            if (p.x > x2) {
                x2 = p.x;
            }
            if (p.y > y2) {
                y2 = p.y;
            }
        }

        // try to re-order points to fill the bounding Rect quad. Order is important.
        Point[] cornersCopy = PointArrayCopier.copyPoints(corners);

        // Scores each cyclic rotation by its summed distances to the box corners and keeps the
        // lowest, the earliest on ties; rotating keeps the winding. Example: (100,0), (100,100),
        // (0,100), (0,0) scores 0 at offset 3, so the result starts at (0,0).
        double overlap = Double.MAX_VALUE;
        // Box corners run min/min, max/min, max/max, min/max, which is clockwise on screen, where
        // y grows downward.
        Point[] prototype = boundingRectCorners(corners);
        int cornerOffset = 0;
        for (int i = 0; i < 4; i++) {
            double newOverlap = 0;

            for (int k = 0; k < 4; k++) {
                newOverlap += Math.hypot(cornersCopy[(i + k) % 4].x - prototype[(k) % 4].x,
                        cornersCopy[(i + k) % 4].y - prototype[(k) % 4].y);
            }

            if (newOverlap < overlap) {
                overlap = newOverlap;
                cornerOffset = i;
            }
        }

        // Written back into the existing Point objects, so every holder of the input array sees
        // the new order.
        for (int k = 0; k < 4; k++) {
            corners[k].x = cornersCopy[(k + cornerOffset) % 4].x;
            corners[k].y = cornersCopy[(k + cornerOffset) % 4].y;
        }

        return corners;
    }

    /**
     * @param inputBitmap Image to operate on.
     * @return Processed image
     */
    public static Bitmap removeShadows(Bitmap inputBitmap)
    {
        Mat m = new Mat();

        Mat cameraMat = new Mat();
        Mat noIlluminationMat = new Mat();
        Mat thresholdedMat = new Mat();
        Mat mask = new Mat();

        Utils.bitmapToMat(inputBitmap, cameraMat);
        Mat matDest = cameraMat.clone();


        Bitmap resultBitmap;


        Imgproc.cvtColor(cameraMat, cameraMat, Imgproc.COLOR_RGBA2GRAY);
        // Over 25x25 Gaussian-weighted neighbourhoods, a pixel turns white only if it is brighter
        // than the local mean minus 16. Dark marks therefore turn black, and evenly lit paper
        // stays white even in shadow.
        Imgproc.adaptiveThreshold(cameraMat, thresholdedMat,
                255,
                Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                Imgproc.THRESH_BINARY,
                25, 16);

        // Pixels of 100 or less turn black whatever their surroundings.
        Imgproc.threshold(cameraMat, noIlluminationMat, 100.0, 255.0, Imgproc.THRESH_BINARY);

        // White only where both tests see light paper; the erosion then leaves a one-pixel margin
        // of original pixels around dark marks.
        Core.bitwise_and(thresholdedMat, noIlluminationMat, mask);

        Imgproc.erode(mask, mask, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));
        Imgproc.cvtColor(mask, mask, Imgproc.COLOR_GRAY2RGBA);

        Utils.bitmapToMat(applyContrast(inputBitmap, 4.0f), matDest);
        // ORing with 255 makes mask-white pixels pure white, and the mask was made four-channel
        // for this. Elsewhere the contrast-4 colour image passes through.
        Core.bitwise_or(mask, matDest, matDest);

        resultBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(matDest, resultBitmap);
        m.release();
        cameraMat.release();
        noIlluminationMat.release();
        thresholdedMat.release();
        mask.release();
        matDest.release();

        return resultBitmap;

    }

    /**
     * Codes: 0 removes shadows, 2 makes grayscale and 3 runs enhanceDocument; 1 and any other
     * value return the input unchanged.
     */
    public static Bitmap applyFilterByType(Bitmap capturedBitmap, int filterType)
    {

        switch (filterType) {
            case 0:
                capturedBitmap = removeShadows(capturedBitmap);
                break;
            case 2:
                capturedBitmap = toGrayscale(capturedBitmap);
                break;
            case 3:
                capturedBitmap = enhanceDocument(capturedBitmap);
                break;
            default:
                break;
        }
        return capturedBitmap;
    }


    /**
     * Builds the same paper mask as removeShadows but lays it over a grayscale copy with contrast
     * 4, giving a single-channel result. It also logs the elapsed milliseconds.
     */
    public static Bitmap enhanceDocument(Bitmap original)
    {
        long startTime = System.currentTimeMillis();
        Mat m = new Mat();
        Mat adaptiveThresh = new Mat();
        Mat binaryMask = new Mat();
        Mat thresh = new Mat();

        Utils.bitmapToMat(original, m);


        Imgproc.cvtColor(m, m, Imgproc.COLOR_RGBA2GRAY);

        // adaptive threshold variation
        Imgproc.adaptiveThreshold(m, adaptiveThresh, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 25, 16);
        // hard threshold 100
        Imgproc.threshold(m, thresh, 100.0, 255.0, Imgproc.THRESH_BINARY);


        Core.bitwise_and(adaptiveThresh, thresh, binaryMask);
        Imgproc.erode(binaryMask, binaryMask, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));

        // Reloaded into m as RGBA and reduced to one channel to match the mask, before the OR
        // turns paper pixels to 255.
        Bitmap blackWhiteResult = grayscaleWithStrength(original, 4);
        Utils.bitmapToMat(blackWhiteResult, m);

        Imgproc.cvtColor(m, m, Imgproc.COLOR_RGBA2GRAY);

        Core.bitwise_or(binaryMask, m, m);

        Bitmap resultBitmap = Bitmap.createBitmap(blackWhiteResult.getWidth(), blackWhiteResult.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(m, resultBitmap);
        m.release();
        adaptiveThresh.release();
        binaryMask.release();
        thresh.release();

        DebugLog.debug("time " + (System.currentTimeMillis() - startTime));

        return resultBitmap;
    }


    /**
     * Returns four new points on the axis-aligned bounding box, in the order alignCornersToRect
     * expects. Example: (10,20), (110,25), (5,210) give (5,20), (110,20), (110,210), (5,210).
     */
    private static Point[] boundingRectCorners(Point[] points)
    {
        double x1 = Double.MAX_VALUE;
        double y1 = Double.MAX_VALUE;

        double x2 = Double.MIN_VALUE;
        double y2 = Double.MIN_VALUE;

        for (Point p : points) {
            if (p.x < x1) {
                x1 = p.x;
            }
            if (p.y < y1) {
                y1 = p.y;
            }

            if (p.x > x2) {
                x2 = p.x;
            }
            if (p.y > y2) {
                y2 = p.y;
            }
        }

        Point[] rectCorners = new Point[4];
        rectCorners[0] = new Point();
        rectCorners[0].x = x1;
        rectCorners[0].y = y1;
        rectCorners[1] = new Point();
        rectCorners[1].x = x2;
        rectCorners[1].y = y1;
        rectCorners[2] = new Point();
        rectCorners[2].x = x2;
        rectCorners[2].y = y2;
        rectCorners[3] = new Point();
        rectCorners[3].x = x1;
        rectCorners[3].y = y2;
        return rectCorners;
    }


    /**
     * Half the product of the diagonal lengths times the sine of the angle between them, valid for
     * corners in perimeter order; returns -1 for null or non-four arrays. Example: square (0,0),
     * (10,0), (10,10), (0,10) has diagonals of √200 at 90 degrees, so 200/2 = 100. The acute flag
     * changes nothing since sin θ = sin(π−θ).
     */
    private static double quadArea(Point[] corners)
    {
        if (corners == null || corners.length != 4) {
            return -1;
        }


        double angle1 = angleBetween(corners[0], corners[2], corners[1], corners[3], true);

        double p1 = Math.sin(angle1) *
                Math.hypot(corners[2].x - corners[0].x, corners[2].y - corners[0].y) *
                Math.hypot(corners[3].x - corners[1].x, corners[3].y - corners[1].y);

        return p1 / 2.0f;
    }


    /**
     * Brute-force search over the input points for the four that span the largest area; its state
     * lives in static fields reset by largestQuad.
     */
    public static class LargestQuadFinder
    {

        private static int size;
        private static double largestArea;
        private static Point[] bestQuad;
        private static Point[] candidate;
        private static Point[] points;
        private static int[] used;


        /**
         * Each call fills candidate[pos] with an unused point, enumerating ordered picks of 4
         * distinct points. At depth 4 the pick is ordered and scored.
         */
        private static void findLargestQuad(int pos)
        {
            // n points give n·(n−1)·(n−2)·(n−3) ordered picks, e.g. 5040 for 10, so each set of
            // four is ordered and scored 24 times.
            if (pos == 4) {
                Point[] orderedCorners = PointArrayCopier.copyPoints(candidate);

                orderedCorners = CornerOrderer.orderCorners(orderedCorners);


                double area = quadArea(orderedCorners);

                // Strict > keeps the first of equal areas; the winner is copied so later picks
                // cannot change it.
                if (area > largestArea) {
                    largestArea = area;
                    bestQuad = PointArrayCopier.copyPoints(orderedCorners);
                }
            } else {
                // try every unused point at this position
                for (int i = 0; i < size; i++) {

                    if (used[i] == 0) {
                        used[i] = 1;
                        candidate[pos] = points[i];
                        findLargestQuad(pos + 1);
                        // Undoing restores the slot and the flag so the next i starts from the
                        // same state.
                        used[i] = 0;
                        candidate[pos] = null;
                    }
                }
            }

        }

        /**
         * Fewer than four points yields null, and exactly four skips the search and only orders
         * them. largestArea starts at 0, so only picks with positive area can become bestQuad.
         */
        public static Point[] largestQuad(Point[] cornersArray)
        {


            points = cornersArray;
            if (points.length < 4) return null;
            if (points.length == 4) return CornerOrderer.orderCorners(points);

            size = points.length;
            used = new int[size];
            largestArea = 0;
            candidate = new Point[4];

            findLargestQuad(0);

            return bestQuad;
        }


    }

    /**
     * Orders points along the shortest closed tour starting at the first input, makes the winding
     * clockwise on screen, and for four points rotates the start to the box's top-left. Its static
     * state is rebuilt on each orderCorners call.
     */
    public static class CornerOrderer
    {

        private static int[] path;
        //visited vertices
        private static int[] used;
        /**
         * Best complete tour length so far; partial tours that reach it are abandoned.
         */
        private static float shortestLength;
        //length of current path
        private static float length;
        private static Point[] corners;
        private static Point[] sourcePoints;
        private static int countOfCorners;


        /**
         * Reverses the order, keeping corner 0 first (new[i] = old[(n−i) mod n]), when the last
         * corner lies more than 90 degrees from the first edge's normal (y0−y1, x1−x0). Example
         * with y down: (0,0), (0,10), (10,10), (10,0) has normal (−10,0) and last vector (10,0),
         * an angle of π, so it becomes (0,0), (10,0), (10,10), (0,10). A NaN angle from a
         * zero-length vector also reverses.
         */
        private static void fixWinding()
        {

            if (countOfCorners < 3) {
                return;
            }
            // angle between the normal of the first edge and the direction to the last corner
            double normalX = corners[0].y - corners[1].y;
            double normalY = corners[1].x - corners[0].x;
            double toLastX = corners[countOfCorners - 1].x - corners[0].x;
            double toLastY = corners[countOfCorners - 1].y - corners[0].y;
            double angleRadians = Math.acos((normalX * toLastX + normalY * toLastY)
                    / (Math.hypot(normalX, normalY) * Math.hypot(toLastX, toLastY)));


            boolean reverseOrder = !(angleRadians <= Math.PI / 2.0);


            if (reverseOrder) {
                // The copy is needed because the loop overwrites corners while still reading the
                // old values.
                Point[] cornersCopy = PointArrayCopier.copyPoints(corners);
                for (int i = 0; i < countOfCorners; i++) {

                    corners[i].x = cornersCopy[(countOfCorners - i) % countOfCorners].x;
                    corners[i].y = cornersCopy[(countOfCorners - i) % countOfCorners].y;
                }
            }

        }


        //recursively search for the shortest closed tour through all points
        private static void searchOrder(int index)
        {
            // A complete tour: add the leg back to point 0 and keep the tour only if it is
            // strictly shorter.
            if (index == countOfCorners) {
                float finalLeg = (float) Math.hypot(sourcePoints[path[index - 1]].x - sourcePoints[0].x,
                        sourcePoints[path[index - 1]].y - sourcePoints[0].y);
                if ((length + finalLeg) < shortestLength) {
                    shortestLength = length + finalLeg;
                    for (int i = 0; i < countOfCorners; i++) {
                        corners[i].x = sourcePoints[path[i]].x;
                        corners[i].y = sourcePoints[path[i]].y;
                    }
                }
                return; //backtrack
            } else {

                //There's no reason to look another way if the current length is greater than the minimum!
                if (length >= shortestLength) {
                    return;
                }
            }
            // Point 0 is the fixed start. Four points give at most 3! = 6 tours, each cycle once
            // in both directions; a shortest tour never crosses itself, so a convex quad comes out
            // in perimeter order.
            for (int i = 1; i < countOfCorners; i++) {
                // skip already-used nodes
                if (used[i] == 1) {
                    continue;
                }
                // Leg lengths are summed as float, both here and against shortestLength.
                float leg = (float) Math.hypot(sourcePoints[i].x - sourcePoints[path[index - 1]].x,
                        sourcePoints[i].y - sourcePoints[path[index - 1]].y);
                //Consider adding the next node to the path
                path[index] = i;
                used[i] = 1;
                length += leg;
                //recursively add the next node before returning
                searchOrder(index + 1);
                //undo your work and try another path
                path[index] = -1;
                used[i] = 0;
                length -= leg;
            }
        }

        /**
         * Input points are copied and never modified. An empty array throws, since used[0] and
         * path[0] are written unconditionally.
         */
        public static Point[] orderCorners(Point[] cornersArray)
        {
            sourcePoints = PointArrayCopier.copyPoints(cornersArray);
            countOfCorners = cornersArray.length;

            corners = new Point[countOfCorners];

            for (int i = 0; i < countOfCorners; i++) {
                corners[i] = new Point();
            }

            path = new int[countOfCorners];
            used = new int[countOfCorners];

            used[0] = 1;
            path[0] = 0;
            length = 0.0f;
            shortestLength = Float.MAX_VALUE;

            // fixWinding needs the chosen tour, and alignment then only rotates it, keeping its
            // direction.
            searchOrder(1);
            fixWinding();

            return DocumentScanProcessor.alignCornersToRect(corners);
        }
    }

}
