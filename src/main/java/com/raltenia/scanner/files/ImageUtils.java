package com.raltenia.scanner.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.raltenia.scanner.ScannerApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File, bitmap and layout helpers shared by the screens. Files live in the app's private storage.
 */
public class ImageUtils {

    private static Context context() {
        return ScannerApplication.getInstance();
    }

    /**
     * The "pdf" folder of the app's files, made when missing.
     */
    public static File getPdfDirectory() {
        File directory = new File(context().getFilesDir(), "pdf");
        directory.mkdirs();
        return directory;
    }

    /**
     * The file that the camera writes a new capture to; clearCameraCache deletes it.
     */
    public static File getCameraCacheFile() {
        return new File(context().getCacheDir(), "camera.jpg");
    }

    public static void clearCameraCache() {
        deletePath(getCameraCacheFile().getPath());
    }

    /**
     * True once no file stands at the path, including when there was none.
     */
    public static boolean deletePath(String path) {
        File file = new File(path);
        return file.delete() || !file.exists();
    }

    /**
     * Columns of the given pixel width that fit the screen width, at least one.
     */
    public static int calculateColumnCount(float width) {
        int screenWidth = context().getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, (int) (screenWidth / width));
    }

    /**
     * The left and right margin of each column that spreads the columns evenly over the screen.
     */
    public static int calculateMargin(float width) {
        int screenWidth = context().getResources().getDisplayMetrics().widthPixels;
        int columns = calculateColumnCount(width);
        return Math.max(0, (int) ((screenWidth - columns * width) / (columns * 2)));
    }

    public static Bitmap transformBitmap(Bitmap bitmap, Matrix matrix) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The factor that brings the longer side to maxPx: 0.5 for a 2560x1440 image and 1280.
     */
    public static float computeScale(int width, int height, int maxPx) {
        return (float) maxPx / Math.max(width, height);
    }

    /**
     * Decodes the image with its longer side at most the scan quality setting (0 sets no limit).
     * Returns null when the file can't be read.
     */
    public static Bitmap loadScaledBitmap(String path) {
        int maxPx = Preferences.getInstance().getSizeAsProcessSpeed();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longerSide = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Halve while decoding as long as the result stays at least maxPx, then scale exactly.
        while (maxPx > 0 && longerSide / (options.inSampleSize * 2) >= maxPx) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || maxPx <= 0 || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxPx) {
            return bitmap;
        }
        float scale = computeScale(bitmap.getWidth(), bitmap.getHeight(), maxPx);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return transformBitmap(bitmap, matrix);
    }

    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * A time stamp that can stand in a file name, such as "20261216_194337_120".
     */
    public static String formatTimestamp(long millis) {
        return formatDate(millis, "yyyyMMdd_HHmmss_SSS");
    }

    /**
     * Writes the bitmap as a JPEG at the JPEG quality setting into the app's files and returns
     * its path, or null when it can't be written.
     */
    public static String saveBitmapToFiles(String name, Bitmap bitmap) {
        File file = new File(context().getFilesDir(), name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, Preferences.getInstance().getImageQuality(), out)) {
                return file.getAbsolutePath();
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only when a premium subscription id is stored, which only a paid purchase does.
     */
    public static boolean hasToken() {
        return !TextUtils.isEmpty(Preferences.getInstance().getPremiumSubscribeId());
    }
}
