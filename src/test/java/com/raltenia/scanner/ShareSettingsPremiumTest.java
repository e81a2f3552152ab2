/*
 * Each test here fills the store through ScannerTestBase.insert, starts the main screen, selects
 * rows with taps and long presses, and drives the toolbar menu and the dialogs it opens. It then
 * checks the result: the chooser intent, the shared PDF read back with PdfReader, the print
 * adapter, the settings summaries, or the premium state in Preferences and on screen. Two static
 * states cross tests: RecordingPrintManager.adapter, which the print test clears first, and the
 * PlayBilling answer, which startApp sets back to unpaid before each test.
 */
package com.raltenia.scanner;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.files.ImageUtils;
import com.raltenia.scanner.files.Preferences;
import com.raltenia.scanner.ui.main.MainActivity;
import com.raltenia.scanner.ui.main.SettingsActivity;
import com.raltenia.scanner.ui.print.PdfPrintAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import billing.PlayBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing as PDF or images, printing, the settings and the premium purchase, all from the main
 * screen's menu.
 */
public class ShareSettingsPremiumTest extends ScannerTestBase {

    /**
     * Prefix of the content URIs the shares hand out; the tests compare whole URIs, so a PDF
     * written under pdf/ reads FILES + "pdf/Invoice.pdf" and a page image appears by its file name
     * alone.
     */
    private static final String FILES = "content://com.raltenia.scanner.fileprovider/files/";
    /** The image's matrix "w 0 0 h x y cm" just before it is drawn. */
    private static final Pattern PLACEMENT = Pattern.compile("(\\S+) 0 0 (\\S+) (\\S+) (\\S+) cm\\s*/\\S+ Do");

    /**
     * Robolectric 4.18.1 has no PrintManager shadow and its PrintManager has no print service, so
     * print() drops the job. This one keeps the adapter handed over.
     */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Set by print() and read by the test through the class; it keeps the last adapter until a
         * test resets it.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Returns no PrintJob; the test only needs the adapter that was passed in.
            adapter = documentAdapter;
            return null;
        }
    }

    /**
     * Writes a solid dark gray JPEG of the given size into the app's files directory and returns
     * its path, used as a page's imageUri; the file name becomes the tail of the shared URI.
     */
    private static String jpeg(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try (OutputStream out = new FileOutputStream(file)) {
            // A failed compress fails the test here instead of leaving a missing or empty page
            // file.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        return file.getPath();
    }

    private static RecyclerView documents(MainActivity main) {
        return main.findViewById(R.id.recyclerViewDoc);
    }

    /** The intent that the chooser started by the last action wraps. */
    private static Intent shared(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // started activity, not the same one.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void shareAs(MainActivity main, int button) throws Exception {
        tapMenu(main, R.id.action_share);
        // click also asserts that the dialog's button lies whole on screen and is at least 24dp
        // wide.
        click(ShadowDialog.getLatestDialog().findViewById(button));
    }

    @Test
    public void aDocumentSharedAsPdfHasOneCentredPagePerImageInPageOrder() throws Exception {
        // Choosing Letter in the settings test stores 5, so these pages should come out Letter
        // size, as checked below.
        Preferences.getInstance().setPdfPageSize(5);
        ScanItem document = insert(1, 0, "Invoice", null);
        ScanItem wide = insert(2, document.id, null, jpeg("wide.jpg", 400, 200));
        ScanItem tall = insert(2, document.id, null, jpeg("tall.jpg", 200, 400));
        // Positions are the reverse of insertion order, so the page order must follow
        // itemPosition: tall is page 1, wide is page 2.
        wide.itemPosition = 2;
        tall.itemPosition = 1;
        store.updateItem(wide);
        store.updateItem(tall);
        MainActivity main = startMain();
        longPress(documents(main), 0);

        shareAs(main, R.id.tvSharePdf);

        Intent send = shared(main);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse(FILES + "pdf/Invoice.pdf"), stream);
        PdfReader pdf;
        try (InputStream in = main.getContentResolver().openInputStream(stream)) {
            pdf = new PdfReader(in);
        }
        assertEquals(2, pdf.getNumberOfPages());
        for (int page = 1; page <= 2; page++) {
            Rectangle size = pdf.getPageSize(page);
            assertEquals(PageSize.LETTER.getWidth(), size.getWidth(), 0.01);
            assertEquals(PageSize.LETTER.getHeight(), size.getHeight(), 0.01);
            // ISO-8859-1 maps each byte to one char, so the raw content stream survives intact for
            // the regex.
            String content = new String(pdf.getPageContent(page), StandardCharsets.ISO_8859_1);
            Matcher m = PLACEMENT.matcher(content);
            assertTrue(content, m.find());
            float width = Float.parseFloat(m.group(1));
            float height = Float.parseFloat(m.group(2));
            float x = Float.parseFloat(m.group(3));
            float y = Float.parseFloat(m.group(4));
            // Position 1 is the tall image, position 2 the wide one.
            assertEquals(page == 1, height > width);
            // Centring means the left margin x equals the right margin within 1.5 points; for
            // example, a 500-point-wide image on the 612-point Letter width needs x near (612 -
            // 500) / 2 = 56.
            assertEquals("left and right margin", x, size.getWidth() - x - width, 1.5);
            assertEquals("bottom and top margin", y, size.getHeight() - y - height, 1.5);
            // Allows half a point of rounding below zero, but no image may start off the page.
            assertTrue(x >= -0.5 && y >= -0.5);
        }
        pdf.close();
    }

    @Test
    public void aFolderSharedAsImagesStreamsEachOfItsPageFiles() throws Exception {
        // The parentId chain makes a folder holding a document, which holds two pages; the share
        // on the folder must reach the page files through the document.
        ScanItem folder = insert(0, 0, "Receipts", null);
        ScanItem document = insert(1, folder.id, "Taxi", null);
        insert(2, document.id, null, jpeg("taxi1.jpg", 120, 160));
        insert(2, document.id, null, jpeg("taxi2.jpg", 120, 160));
        MainActivity main = startMain();
        longPress((RecyclerView) main.findViewById(R.id.recyclerViewFolder), 0);

        shareAs(main, R.id.tvShareImage);

        Intent send = shared(main);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URIs must come in insertion order, each naming its page's file under FILES.
        assertEquals(Arrays.asList(Uri.parse(FILES + "taxi1.jpg"), Uri.parse(FILES + "taxi2.jpg")), streams);
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printHandsPrintManagerOnePagePerSelectedPage() throws Exception {
        // Clears an adapter left over from an earlier test so it cannot satisfy the instanceof
        // check.
        RecordingPrintManager.adapter = null;
        ScanItem document = insert(1, 0, "Invoice", null);
        for (int i = 1; i <= 3; i++) {
            insert(2, document.id, null, jpeg("page" + i + ".jpg", 100, 140));
        }
        MainActivity main = startMain();
        // Opening the document, long-pressing page 0 and tapping page 2 selects two of its three
        // pages, so the print should have two pages.
        tap(documents(main), 0);
        RecyclerView pages = main.findViewById(R.id.recyclerView);
        longPress(pages, 0);
        tap(pages, 2);

        tapMenu(main, R.id.action_print);

        assertTrue(RecordingPrintManager.adapter instanceof PdfPrintAdapter);
        final int[] pageCount = {-1};
        // A4 at 300 dpi with no margins; onLayout gets null as the old attributes, as on a first
        // layout.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // The callback stores the page count; if it has not run by the assert, pageCount stays -1
        // and the test fails.
        RecordingPrintManager.adapter.onLayout(null, attributes, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        pageCount[0] = info.getPageCount();
                    }
                }, null);
        assertEquals(2, pageCount[0]);
    }

    /**
     * Taps a settings row, taps an option in the dialog it opens, then requires the dialog to be
     * closed and the row's summary to show the expected text.
     */
    private static void choose(SettingsActivity settings, int row, int option, int summary, String expected) throws Exception {
        click(settings.findViewById(row));
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(option));
        assertFalse(dialog.isShowing());
        assertEquals(expected, ((TextView) settings.findViewById(summary)).getText().toString());
    }

    @Test
    public void settingsStoreEachChoiceAndShowItInTheSummary() throws Exception {
        MainActivity main = startMain();
        tapMenu(main, R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the intent without starting the activity, so the test builds it from
        // that intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Preferences preferences = Preferences.getInstance();

        choose(settings, R.id.scanQualitySetting, R.id.lowQuality, R.id.tvCurrentQuality, settings.getString(R.string.low));
        // Each choice is checked both in its summary and in the stored value: Low stores 2560,
        // Letter 5, High 100.
        assertEquals(2560, preferences.getSizeAsProcessSpeed());
        choose(settings, R.id.pdfSizeSetting, R.id.letter, R.id.tvCurrentPdfSize, settings.getString(R.string.pdf_size_letter));
        assertEquals(5, preferences.getPdfPageSize());
        choose(settings, R.id.jpegQualitySetting, R.id.highQuality, R.id.tvCurrentJpegQuality, settings.getString(R.string.high));
        assertEquals(100, preferences.getImageQuality());
    }

    /**
     * Opens the premium dialog from the menu and taps a plan's view; PlayBilling then answers
     * whether that plan is paid.
     */
    private static void choosePlan(MainActivity main, int plan) throws Exception {
        tapMenu(main, R.id.action_premium);
        click(ShadowDialog.getLatestDialog().findViewById(plan));
    }

    @Test
    public void anUnpaidPlanStoresNothingAndSaysSo() throws Exception {
        MainActivity main = startMain();
        View adView = main.findViewById(R.id.adView);
        // As the ad listener does once an ad has loaded; the stand-in never loads one.
        adView.setVisibility(View.VISIBLE);

        // PlayBilling still answers unpaid here, since startApp reset it before this test.
        choosePlan(main, R.id.viewOneMonth);

        // An unpaid plan leaves no token and no subscription id, shows the unpaid toast, and keeps
        // both the premium item and the ad showing.
        assertFalse(ImageUtils.hasToken());
        assertNull(Preferences.getInstance().getPremiumSubscribeId());
        assertEquals(main.getString(R.string.purchase_unpaid), ShadowToast.getTextOfLatestToast());
        assertTrue(menuItem(main, R.id.action_premium).isVisible());
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void aPaidPlanIsStoredAndHidesTheAdsAndThePremiumItem() throws Exception {
        // Every purchase answers paid from here until the next test's startApp sets it back.
        PlayBilling.answerPaidForTest(true);
        MainActivity main = startMain();
        View adView = main.findViewById(R.id.adView);
        // As the ad listener does once an ad has loaded; the stand-in never loads one.
        adView.setVisibility(View.VISIBLE);

        choosePlan(main, R.id.viewOneYear);

        // The one-year plan is stored under this sku, and a token is set as well.
        assertEquals("premium_for_a_year", Preferences.getInstance().getPremiumSubscribeId());
        assertTrue(ImageUtils.hasToken());
        assertEquals(View.GONE, adView.getVisibility());
        assertFalse(menuItem(main, R.id.action_premium).isVisible());
        // A SettingsActivity built after the purchase also hides its ad view, so the paid state
        // outlives the main screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.adView).getVisibility());
    }
}
