package com.raltenia.scanner.imageprocessing;

import org.opencv.core.Point;

public class PointArrayCopier
{

    /**
     * Each entry becomes a new Point, so changing the copy never touches the input.
     */
    public static Point[] copyPoints(Point[] points)
    {
        Point[] new_cornerPoints = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            new_cornerPoints[i] = new Point();
            new_cornerPoints[i].x = points[i].x;
            new_cornerPoints[i].y = points[i].y;
        }
        return new_cornerPoints;
    }

}
