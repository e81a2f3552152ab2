package com.raltenia.scanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.raltenia.scanner.imageprocessing.DocumentScanProcessor;

import org.junit.Test;
import org.opencv.core.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Corner detection through the real OpenCV.
 */
public class DocumentScanProcessorTest extends ScannerTestBase {

    /**
     * A light quadrilateral with these corners on a dark 640x480 bitmap.
     */
    static Bitmap page(float[][] corners) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Path path = new Path();
        path.moveTo(corners[0][0], corners[0][1]);
        for (int i = 1; i < corners.length; i++) {
            path.lineTo(corners[i][0], corners[i][1]);
        }
        path.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 235));
        canvas.drawPath(path, paint);
        return bitmap;
    }

    static final float[][] CORNERS = {{120, 80}, {520, 110}, {490, 410}, {150, 380}};

    @Test
    public void findsTheCornersOfALightQuadrilateral() {
        Point[] found = DocumentScanProcessor.detectDocumentCorners(page(CORNERS));

        assertEquals(4, found.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(CORNERS[i][0], found[i].x, 6);
            assertEquals(CORNERS[i][1], found[i].y, 6);
        }
    }

    @Test
    public void findsNothingOnABlankBitmap() {
        Bitmap blank = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.rgb(40, 40, 40));

        assertNull(DocumentScanProcessor.detectDocumentCorners(blank));
    }
}
