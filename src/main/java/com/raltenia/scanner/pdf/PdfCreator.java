package com.raltenia.scanner.pdf;

import com.d.b.ai;
import com.d.b.al;
import com.d.b.f.dv;
import com.d.b.k;
import com.d.b.l;
import com.d.b.m;
import com.d.b.s;
import com.raltenia.scanner.files.ImageUtils;
import com.raltenia.scanner.files.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Builds one PDF file from the request's image paths, in list order.
 */
public class PdfCreator {

    private static PdfCreator instance;

    /**
     * Created on the first call and reused after that.
     */
    public static PdfCreator getInstance() {
        if (instance == null) {
            instance = new PdfCreator();
        }
        return instance;
    }


    /**
     * Returns the absolute path of the written file. Returns null when the list is null or empty,
     * or when any caught exception occurs.
     */
    public String createPdf(PdfRequest req) {
        if (req.imagePaths == null || req.imagePaths.isEmpty()) {
            return null;
        }

        // Values 0 to 5 each pick a size. Any other value falls back to the same size as 1, which
        // is also the stored default.
        int pdfPageSizePref = Preferences.getInstance().getPdfPageSize();
        al selectedPageSize;
        if (pdfPageSizePref == 0) {
            selectedPageSize = ai.j;
        } else if (pdfPageSizePref == 1) {
            selectedPageSize = ai.k;
        } else if (pdfPageSizePref == 2) {
            selectedPageSize = ai.l;
        } else if (pdfPageSizePref == 3) {
            selectedPageSize = ai.f;
        } else if (pdfPageSizePref == 4) {
            selectedPageSize = ai.c;
        } else if (pdfPageSizePref == 5) {
            selectedPageSize = ai.a;
        } else {
            selectedPageSize = ai.k;
        }

        k document = new k(selectedPageSize);
        try {
            // A null fileName yields "null.pdf". An existing file with the same name is
            // overwritten.
            File pdfFile = new File(ImageUtils.getPdfDirectory(),
                    req.fileName + ".pdf");
            dv.a(document, new FileOutputStream(pdfFile));
            document.a();

            for (int i = 0; i < req.imagePaths.size(); i++) {
                s image = s.a(req
                        .imagePaths.get(i));
                float frameHeight = document.i().ac();
                float frameWidth = document.i().af();

                // scale the image to fit the page and center it
                float ratio = Math.min((frameWidth / image.af()),
                        frameHeight / image.ac()) * 100;
                // Example: frame 500 x 800 and image 1000 x 1000 give ratio min(0.5, 0.8) * 100 =
                // 50. That makes topPadding (800 - 500) / 2 = 150 and leftPadding 0. The int cast
                // drops any fraction.
                int topPadding = (int)((frameHeight - image.ac() * ratio / 100) / 2);
                int leftPadding = (int)((frameWidth - image.af() * ratio / 100) / 2);

                image.a(ratio);
                image.a((float) topPadding, (float) leftPadding);

                document.a((m) image);
                // Called only between images, never after the last one.
                if (i < req.imagePaths.size() - 1) {
                    document.c();
                }
            }
            return pdfFile.getAbsolutePath();
        } catch (l e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after success and after every caught failure alike.
            document.b();
        }
        return null;
    }


}
