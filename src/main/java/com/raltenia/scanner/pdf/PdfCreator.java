/*
 * Builds a PDF file from a list of image paths, one image per page. The page size comes from a
 * stored preference, and the file is written into ImageUtils.getPdfDirectory(). Each image is
 * scaled to fit its page and centred. The result is the file's absolute path, or null when there
 * are no images or writing fails.
 */
package com.raltenia.scanner.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.raltenia.scanner.files.ImageUtils;
import com.raltenia.scanner.files.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class PdfCreator {

    private static PdfCreator instance;

    public static PdfCreator getInstance() {
        if (instance == null) {
            instance = new PdfCreator();
        }
        return instance;
    }


    public String createPdf(PdfRequest req) {
        // With no images nothing is written and no document is created.
        if (req.imagePaths == null || req.imagePaths.isEmpty()) {
            return null;
        }

        // The stored value is a small code, not a size. Codes 0 to 5 pick A3, A4, A5, POSTCARD,
        // LEGAL and LETTER in that order.
        int pdfPageSizePref = Preferences.getInstance().getPdfPageSize();
        Rectangle selectedPageSize;
        if (pdfPageSizePref == 0) {
            selectedPageSize = PageSize.A3;
        } else if (pdfPageSizePref == 1) {
            selectedPageSize = PageSize.A4;
        } else if (pdfPageSizePref == 2) {
            selectedPageSize = PageSize.A5;
        } else if (pdfPageSizePref == 3) {
            selectedPageSize = PageSize.POSTCARD;
        } else if (pdfPageSizePref == 4) {
            selectedPageSize = PageSize.LEGAL;
        } else if (pdfPageSizePref == 5) {
            selectedPageSize = PageSize.LETTER;
        } else {
            // Any code outside 0 to 5 falls back to A4, which matches the preference default of 1.
            selectedPageSize = PageSize.A4;
        }

        Document document = new Document(selectedPageSize);
        try {
            // The output name is req.fileName with ".pdf" appended. An existing file with that
            // name is overwritten by the FileOutputStream.
            File pdfFile = new File(ImageUtils.getPdfDirectory(),
                    req.fileName + ".pdf");
            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
            document.open();

            for (int i = 0; i < req.imagePaths.size(); i++) {
                Image image = Image.getInstance(req
                        .imagePaths.get(i));
                float frameHeight = document.getPageSize().getHeight();
                float frameWidth = document.getPageSize().getWidth();

                // scale the image to fit the page and center it
                float ratio = Math.min((frameWidth / image.getWidth()),
                        frameHeight / image.getHeight()) * 100;
                // Example: frame 500 x 800 and image 1000 x 1000 give ratio min(0.5, 0.8) * 100 =
                // 50. That makes topPadding (800 - 500) / 2 = 150 and leftPadding 0, so the image
                // is placed at x 0, y 150. The int cast drops any fraction.
                int topPadding = (int)((frameHeight - image.getHeight() * ratio / 100) / 2);
                int leftPadding = (int)((frameWidth - image.getWidth() * ratio / 100) / 2);

                image.scalePercent(ratio);
                image.setAbsolutePosition(leftPadding, topPadding);

                document.add(image);
                // A new page is started between images but not after the last one. Without this
                // check the PDF would end with a blank page.
                if (i < req.imagePaths.size() - 1) {
                    document.newPage();
                }
            }
            // The finally block closes the document before the caller receives this path, so the
            // file has been finished by then.
            return pdfFile.getAbsolutePath();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The document is closed on success and on every caught exception alike.
            document.close();
        }
        // Reached only when one of the caught exceptions occurred. Its stack trace was printed and
        // null is returned.
        return null;
    }


}
