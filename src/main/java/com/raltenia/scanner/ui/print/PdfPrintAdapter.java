/*
 * Prints a list of bitmaps through the Android print framework, one bitmap per page. onLayout
 * records the current print attributes and reports the page count as the list size. onWrite then
 * builds a new PrintedPdfDocument from those attributes, draws each requested bitmap scaled and
 * centred within the page's content area, and writes the PDF to the given descriptor. onWrite
 * depends on onLayout having run first, because the attributes field is set only there.
 */
package com.raltenia.scanner.ui.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.support.annotation.RequiresApi;

import com.raltenia.scanner.files.ImageUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 *
 * Class that draws a given collection of bitmaps on PDF pages to print
 *
 */

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class PdfPrintAdapter extends PrintDocumentAdapter {

    private Context context;
    private List<Bitmap> bitmaps;
    /**
     * Set only in onLayout and read in onWrite.
     */
    private PrintAttributes attributes;

    public PdfPrintAdapter(Context context, List<Bitmap> bitmaps) {
        this.context = context;
        this.bitmaps = bitmaps;
    }

    /**
     * Scales the bitmap to fill one page dimension while keeping its aspect ratio, and centres it
     * along the other dimension. The integer division truncates the scaled size.
     */
    private RectF computeFitRect(Bitmap bmp, int pageWidth, int pageHeight) {
        RectF drawRect;

        // Bitmap 2000x1000 on a 500x800 area: 0.5 <= 1.6, so newHeight is 1000*500/2000 = 250,
        // topY is (800-250)/2 = 275, and the rect is (0,275,500,525).
        if ((float) bmp.getHeight() / bmp.getWidth() <= (float) pageHeight / pageWidth) {
            int newHeight = bmp.getHeight() * pageWidth / bmp.getWidth();
            int topY = (pageHeight - newHeight) / 2;
            drawRect = new RectF(0, topY, pageWidth, topY + newHeight);
        } else {
            // Bitmap 1000x3000 on a 500x800 area: 3 > 1.6, so newWidth is 1000*800/3000 = 266,
            // leftX is (500-266)/2 = 117, and the rect is (117,0,383,800).
            int newWidth = bmp.getWidth() * pageHeight / bmp.getHeight();
            int leftX = (pageWidth - newWidth) / 2;
            drawRect = new RectF(leftX, 0, leftX + newWidth, pageHeight);
        }

        return drawRect;
    }

    private void drawPage(PrintedPdfDocument.Page page, int pageNumber) {
        Canvas canvas = page.getCanvas();

        Bitmap bitmap = bitmaps.get(pageNumber);
        // The whole bitmap is the source; only the destination rect scales it.
        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        PdfDocument.PageInfo info = page.getInfo();
        Rect infoBox = info.getContentRect();

        // Width and height of the content rect, which is the page area inside its margins.
        int pageWidth = infoBox.right - infoBox.left;
        int pageHeight = infoBox.bottom - infoBox.top;

        RectF drawRect = computeFitRect(bitmap, pageWidth, pageHeight);

        canvas.drawBitmap(bitmaps.get(pageNumber), srcRect, drawRect, null);
    }

    private boolean isPageInRange(PageRange[] ranges, int page) {
        for (int i = 0; i < ranges.length; i++) {
            // Both ends of each range are inclusive and zero-based, matching the bitmap index used
            // in onWrite.
            if ((page >= ranges[i].getStart()) && (page <= ranges[i].getEnd()))
                return true;
        }
        return false;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // The latest attributes are kept, and each onWrite draws into a new document made from
        // them.
        attributes = newAttributes;

        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        int pages = bitmaps.size();

        // An empty bitmap list is reported as a layout failure.
        if (pages > 0) {
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(ImageUtils.formatTimestamp(System.currentTimeMillis()))
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages).build();

            // true tells the framework the layout changed, and it is passed on every call.
            callback.onLayoutFinished(info, true);
        } else {
            callback.onLayoutFailed("Page count calculation failed.");
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        PrintedPdfDocument pdfDocument = new PrintedPdfDocument(context, attributes);
        for (int i = 0; i < bitmaps.size(); i++) {
            if (isPageInRange(pageRanges, i)) {
                // Each page number keeps its bitmap index, so a range of 2 to 3 draws bitmaps 2
                // and 3.
                PrintedPdfDocument.Page page = pdfDocument.startPage(i);

                // On cancel the started page is finished and the document closed.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    pdfDocument.finishPage(page);
                    pdfDocument.close();
                    return;

                }
                drawPage(page, i);
                pdfDocument.finishPage(page);
            }
        }

        try {
            // On an IOException the failure is reported and the method returns early. The finally
            // block closes the document in both cases, and only a clean write reaches
            // onWriteFinished.
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            pdfDocument.close();
        }
        // Reports the requested ranges as written.
        callback.onWriteFinished(pageRanges);
    }
}
