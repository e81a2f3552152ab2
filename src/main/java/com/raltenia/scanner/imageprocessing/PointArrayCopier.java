/*
 * Deep-copies a point array, giving each entry a new Point with the same x and y, so edits to the
 * copy leave the source untouched.
 */
package com.raltenia.scanner.imageprocessing;

import org.opencv.core.Point;

public class PointArrayCopier
{

    public static Point[] copyPoints(Point[] points)
    {
        Point[] copy = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            copy[i] = new Point();
            copy[i].x = points[i].x;
            copy[i].y = points[i].y;
        }
        return copy;
    }

}
