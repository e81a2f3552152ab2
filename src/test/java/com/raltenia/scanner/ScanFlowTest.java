/*
 * Robolectric tests that run a scan from the main screen into the store, with the test acting as
 * the camera. scan() taps add, writes a synthetic page image to the capture URI, returns the
 * camera's result and builds the ProcessingActivity that main starts next. crop() confirms the
 * crop and draws frames until the pager reaches the effect page, and cropAndSave() then saves and
 * hands the result back to main. The fields carry main, the processing intent and the controller
 * between these helpers, so each test must set main before scan(). The last tests call ImageUtils
 * directly to check loading and saving against the Preferences settings.
 */
package com.raltenia.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.files.ImageUtils;
import com.raltenia.scanner.files.Preferences;
import com.raltenia.scanner.imageprocessing.CropView;
import com.raltenia.scanner.ui.main.MainActivity;
import com.raltenia.scanner.ui.processing.ProcessingActivity;

import org.junit.Test;
import org.opencv.core.Point;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scan from the add button, through the camera's result, the crop page and the effect page,
 * into a new document or a new page.
 */
public class ScanFlowTest extends ScannerTestBase {

    /**
     * Set by each test before scan(); every helper starts and receives its activities through it.
     */
    private MainActivity main;
    /**
     * Kept so that cropAndSave can return ProcessingActivity's result to main against the intent
     * that started it.
     */
    private Intent processing;
    /**
     * Kept so that a test can recreate ProcessingActivity, as after a screen turn.
     */
    private ActivityController<ProcessingActivity> controller;

    /**
     * Taps add, lets the camera write a light quadrilateral on a dark background to the file it is
     * given, returns its result and opens the crop page that follows.
     */
    private ProcessingActivity scan() throws Exception {
        click(main.findViewById(R.id.btnAdd));
        // Add starts ACTION_IMAGE_CAPTURE for a result with an EXTRA_OUTPUT URI, and the test
        // writes the picture to that URI in the camera's place.
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            // The synthetic page with the CORNERS quadrilateral is saved as a JPEG at quality 95.
            DocumentScanProcessorTest.page(DocumentScanProcessorTest.CORNERS).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result carries no data, since the picture is already in the output file; main then
        // starts ProcessingActivity for a result, and that intent is picked up next.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        processing = shadowOf(main).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(ProcessingActivity.class, processing).setup();
        settle();
        return controller.get();
    }

    /**
     * Crops and draws the window for about a second of frames, as a screen does, so that the pager
     * scrolls to the effect page.
     */
    private static void crop(ProcessingActivity activity) throws Exception {
        click(activity.findViewById(R.id.ivCheck));
        View decor = activity.getWindow().getDecorView();
        // An offscreen bitmap the size of the decor view receives each draw. Twenty draws, each
        // followed by 50 ms on the main looper, make one second of frames.
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            decor.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        settle();
    }

    /**
     * Crops, saves on the effect page and hands the result back to the main screen.
     */
    private void cropAndSave(ProcessingActivity activity) throws Exception {
        crop(activity);
        // The check button on the effect page saves the page and sets RESULT_OK, which is then
        // delivered to main.
        click(currentPage(activity).findViewById(R.id.ivCheck));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(main).receiveResult(processing, Activity.RESULT_OK, null);
        settle();
    }

    private static View currentPage(ProcessingActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The pager's child at the current index is taken as the page on screen.
        return pager.getChildAt(pager.getCurrentItem());
    }

    private String defaultName() {
        // The expected name is new_doc_body filled with today's date as yyyy-MM-dd, worked out
        // again at assertion time.
        return main.getString(R.string.new_doc_body, ImageUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
    }

    @Test
    public void aScanAtTheRootBecomesANewDocument() throws Exception {
        main = startMain();
        cropAndSave(scan());

        // Parent 0 and type 1 select root documents; exactly one is made, with one page.
        List<ScanItem> documents = store.queryChildren(0, 1, null);
        assertEquals(1, documents.size());
        ScanItem document = documents.get(0);
        assertEquals(defaultName(), document.name);
        assertEquals(1, document.childCount);
        List<ScanItem> pages = store.listPages(document);
        assertEquals(1, pages.size());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile reads only the size and MIME type into bounds,
        // without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pages.get(0).imageUri, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // The crop is the bounding box of the quadrilateral's corners.
        assertEquals(400, bounds.outWidth, 12);
        assertEquals(330, bounds.outHeight, 12);
        // The camera cache file is removed once the page is saved.
        assertFalse(ImageUtils.getCameraCacheFile().exists());
        assertEquals(Arrays.asList(defaultName()), texts(main.findViewById(R.id.recyclerViewDoc), R.id.tvItemName));
    }

    @Test
    public void aScanInAnOpenDocumentAddsAPage() throws Exception {
        ScanItem document = insert(1, 0, "Letter", null);
        insert(2, document.id, null, "/first.jpg");
        main = startMain();
        // With Letter open, the scan adds a page to it instead of making a new document.
        tap(main.findViewById(R.id.recyclerViewDoc), 0);

        cropAndSave(scan());

        assertEquals(2, store.getItem(1, document.id).childCount);
        List<ScanItem> pages = store.listPages(document);
        // The new page takes position 2 after /first.jpg, and the root still holds one document.
        assertEquals(2, pages.get(1).itemPosition);
        assertEquals(1, store.queryChildren(0, 1, null).size());
        assertEquals(Arrays.asList("01", "02"), texts(main.findViewById(R.id.recyclerView), R.id.tvPageNumber));
    }

    @Test
    public void threeCornersOnALineShowTheNoticeAndDoNotCrop() throws Exception {
        main = startMain();
        ProcessingActivity activity = scan();
        CropView cropView = activity.findViewById(R.id.cropView);
        // CropView's private points give the on-screen corners that the touch events below aim at.
        Field field = CropView.class.getDeclaredField("points");
        field.setAccessible(true);
        Point[] corners = (Point[]) field.get(cropView);

        // Drags the second corner onto the line between the first and the third.
        long time = SystemClock.uptimeMillis();
        // The press lands on corner 1 to grab it; the move and release drop it at the midpoint of
        // corners 0 and 2, putting three corners on one line.
        cropView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, (float) corners[1].x, (float) corners[1].y, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
                (float) (corners[0].x + corners[2].x) / 2, (float) (corners[0].y + corners[2].y) / 2, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP,
                (float) (corners[0].x + corners[2].x) / 2, (float) (corners[0].y + corners[2].y) / 2, 0));
        click(activity.findViewById(R.id.ivCheck));

        TextView notice = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
        assertEquals(main.getString(R.string.can_not_crop_image), notice.getText().toString());
        // The notice shows can_not_crop_image and the pager stays on the crop page, index 0.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    private static Bitmap preview(ProcessingActivity activity) {
        ImageView effect = currentPage(activity).findViewById(R.id.ivEffect);
        return ((BitmapDrawable) effect.getDrawable()).getBitmap();
    }

    @Test
    public void grayscaleGivesEqualChannelsAndALevelChangesIt() throws Exception {
        main = startMain();
        ProcessingActivity activity = scan();
        crop(activity);
        // The first preview is drawn whole inside its view.
        ImageView effect = currentPage(activity).findViewById(R.id.ivEffect);
        // The drawable's bounds are mapped through the image matrix into view coordinates, and
        // they must fit inside the view with one pixel to spare.
        RectF shown = new RectF(effect.getDrawable().getBounds());
        effect.getImageMatrix().mapRect(shown);
        assertTrue(shown.toString(), new RectF(-1, -1, effect.getWidth() + 1, effect.getHeight() + 1).contains(shown));

        click(currentPage(activity).findViewById(R.id.grayscaleView));
        Bitmap gray = preview(activity);
        // After grayscale, every preview pixel has equal red, green and blue, and level 5 changes
        // the pixel at (5, 5).
        int[] pixels = new int[gray.getWidth() * gray.getHeight()];
        gray.getPixels(pixels, 0, gray.getWidth(), 0, 0, gray.getWidth(), gray.getHeight());
        for (int pixel : pixels) {
            assertEquals(Color.red(pixel), Color.green(pixel));
            assertEquals(Color.green(pixel), Color.blue(pixel));
        }
        click(currentPage(activity).findViewById(R.id.actionLevel5));
        assertNotEquals(gray.getPixel(5, 5), preview(activity).getPixel(5, 5));
    }

    @Test
    public void theSavedPageIsTheBlackAndWhitePreviewAtItsLevel() throws Exception {
        main = startMain();
        ProcessingActivity activity = scan();
        crop(activity);
        click(currentPage(activity).findViewById(R.id.bwView));
        // Black and white at level 1 is picked before saving; the saved center pixel's red must be
        // within 8 of the preview's, allowing for JPEG loss.
        click(currentPage(activity).findViewById(R.id.actionLevel1));
        Bitmap shown = preview(activity);
        click(currentPage(activity).findViewById(R.id.ivCheck));

        String saved = store.listPages(store.queryChildren(0, 1, null).get(0)).get(0).imageUri;
        int x = shown.getWidth() / 2, y = shown.getHeight() / 2;
        assertEquals(Color.red(shown.getPixel(x, y)), Color.red(BitmapFactory.decodeFile(saved).getPixel(x, y)), 8);
    }

    @Test
    public void turningTheScreenOnTheEffectPageGoesBackToTheCropAndSaves() throws Exception {
        main = startMain();
        crop(scan());
        // Recreating the activity returns the pager to the crop page, index 0; cropping and saving
        // again still makes only one document.
        ProcessingActivity activity = controller.recreate().get();
        settle();

        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        cropAndSave(activity);
        assertEquals(1, store.queryChildren(0, 1, null).size());
    }

    @Test
    public void theDefaultNameIsMadeUnique() throws Exception {
        main = startMain();
        // A document already has today's default name, so the effect page proposes it with "(1)"
        // added.
        insert(1, 0, defaultName(), null);
        ProcessingActivity activity = scan();
        crop(activity);

        TextView name = currentPage(activity).findViewById(R.id.tvDocumentName);
        assertEquals(defaultName() + "(1)", name.getText().toString());
    }

    private static String writeJpeg(int width, int height) throws Exception {
        // A black JPEG is written to big.jpg in the cache directory; each call overwrites the same
        // file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file.getPath();
    }

    @Test
    public void loadingHonoursTheScanQualitySetting() throws Exception {
        String path = writeJpeg(3000, 2000);

        // With a limit of 2560, 3000 by 2000 scales to 2560 by 2000 × 2560 / 3000 ≈ 1707. With 0
        // the full width of 3000 is kept, and a path that doesn't exist gives null.
        Preferences.getInstance().setSizeAsProcessSpeed(2560);
        Bitmap limited = ImageUtils.loadScaledBitmap(path);
        assertEquals(2560, limited.getWidth());
        assertEquals(1707, limited.getHeight(), 1);
        Preferences.getInstance().setSizeAsProcessSpeed(0);
        assertEquals(3000, ImageUtils.loadScaledBitmap(path).getWidth());
        assertEquals(null, ImageUtils.loadScaledBitmap(path + ".missing"));
    }

    @Test
    public void theSavedJpegFollowsTheQualitySetting() {
        Bitmap bitmap = DocumentScanProcessorTest.page(DocumentScanProcessorTest.CORNERS);

        Preferences.getInstance().setImageQuality(100);
        // The same bitmap is saved at quality 100 and then at 50, and the lower quality must give
        // the smaller file.
        long high = new File(ImageUtils.saveBitmapToFiles("high", bitmap)).length();
        Preferences.getInstance().setImageQuality(50);
        long low = new File(ImageUtils.saveBitmapToFiles("low", bitmap)).length();

        assertTrue(low < high);
    }
}
