/*
 * Robolectric tests that put folders, documents and pages straight into the store, start
 * MainActivity and check the toolbar title and the names each list shows. The tests tap into a
 * folder, then into a document, and use the back key to climb out one level at a time. The last
 * test follows a tapped page into ViewPhotoActivity. It checks that the started intent carries the
 * page index and the image list in position order, and that the viewer opens on that page. Every
 * row is inserted before startMain, so the first screen already lists it.
 */
package com.raltenia.scanner;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.ui.main.MainActivity;
import com.raltenia.scanner.ui.main.ViewPhotoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, browsing folders and documents, and the full screen pages.
 */
public class MainScreenTest extends ScannerTestBase {

    /**
     * The root and folder screens show folders and documents in two lists of their own; an open
     * document shows its pages in a third list, found under R.id.recyclerView.
     */
    private static RecyclerView folders(MainActivity main) {
        return main.findViewById(R.id.recyclerViewFolder);
    }

    private static RecyclerView documents(MainActivity main) {
        return main.findViewById(R.id.recyclerViewDoc);
    }

    private static RecyclerView pages(MainActivity main) {
        return main.findViewById(R.id.recyclerView);
    }

    @Test
    public void startListsTheRootFoldersAndDocuments() throws Exception {
        // A type 0 row with id 0 exists before anything is inserted; items given parent id 0
        // appear at the root, as the lists below confirm.
        assertNotNull(store.getItem(0, 0));
        insert(0, 0, "Receipts", null);
        // A document with an image still appears only in the document list, never among the
        // folders.
        insert(1, 0, "Contract", "/contract.jpg");

        MainActivity main = startMain();

        // At the root the title is the app's name; inside a folder or a document the title is that
        // item's name.
        assertEquals(main.getString(R.string.app_name), title(main));
        assertEquals(Collections.singletonList("Receipts"), texts(folders(main), R.id.tvItemName));
        assertEquals(Collections.singletonList("Contract"), texts(documents(main), R.id.tvItemName));
    }

    @Test
    public void foldersAndDocumentsOpenAndBackReturns() throws Exception {
        ScanItem folder = insert(0, 0, "Receipts", null);
        ScanItem document = insert(1, folder.id, "Invoice", null);
        insert(2, document.id, null, "/first.jpg");
        insert(2, document.id, null, "/second.jpg");
        MainActivity main = startMain();

        tap(folders(main), 0);
        assertEquals("Receipts", title(main));
        assertEquals(Collections.singletonList("Invoice"), texts(documents(main), R.id.tvItemName));

        tap(documents(main), 0);
        assertEquals("Invoice", title(main));
        // Page numbers are shown as two-digit text, so two pages read "01" and "02".
        assertEquals(Arrays.asList("01", "02"), texts(pages(main), R.id.tvPageNumber));

        // The first back press leaves the document for its folder and the second returns to the
        // root, where both lists are rebuilt.
        main.onBackPressed();
        settle();
        assertEquals("Receipts", title(main));
        assertEquals(Collections.singletonList("Invoice"), texts(documents(main), R.id.tvItemName));

        main.onBackPressed();
        settle();
        assertEquals(main.getString(R.string.app_name), title(main));
        assertEquals(Collections.singletonList("Receipts"), texts(folders(main), R.id.tvItemName));
    }

    @Test
    public void aTappedPageOpensFullScreenInPositionOrder() throws Exception {
        ScanItem document = insert(1, 0, "Invoice", null);
        ScanItem first = insert(2, document.id, null, "/first.jpg");
        ScanItem second = insert(2, document.id, null, "/second.jpg");
        // Positions, not insertion, give the order.
        first.itemPosition = 2;
        // first now has position 2 and second has position 1, so /second.jpg comes first even
        // though it was inserted later.
        second.itemPosition = 1;
        store.updateItem(first);
        store.updateItem(second);
        MainActivity main = startMain();
        tap(documents(main), 0);

        // List position 1 is /first.jpg, the second page in position order.
        tap(pages(main), 1);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the tapped index and the image list in that same order, so index 1
        // points at /first.jpg.
        assertEquals(1, intent.getIntExtra("extra_target_position", -1));
        assertEquals(Arrays.asList("/second.jpg", "/first.jpg"), intent.getStringArrayListExtra("extra_image_uri_list"));

        // Robolectric only records the started activity, so the viewer is built by hand from the
        // captured intent.
        ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, intent).setup().get();
        settle();
        assertEquals("Invoice", title(viewer));
        // The pager opens on the index passed in the intent, and the page indicator is shown.
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.indicator).getVisibility());
        // The toolbar's home item finishes the viewer.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
    }
}
