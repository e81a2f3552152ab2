package com.raltenia.scanner;

import com.raltenia.scanner.data.ScanItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of ItemStore that the jobs rest on.
 */
public class ItemStoreTest extends ScannerTestBase {

    private String pageFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        assertTrue(file.createNewFile());
        return file.getPath();
    }

    private List<String> pageFiles(ScanItem document) {
        List<String> files = new ArrayList<>();
        for (ScanItem page : store.listPages(document)) {
            files.add(page.imageUri);
        }
        return files;
    }

    @Test
    public void insertCountsChildrenAndTakesTheFirstChildAsCover() {
        ScanItem folder = insert(0, 0, "Folder", null);
        ScanItem other = insert(1, 0, "Other", null);
        ScanItem document = insert(1, folder.id, "Doc", null);
        insert(2, document.id, null, "/a.jpg");
        ScanItem second = insert(2, document.id, null, "/b.jpg");

        // The root keeps no count, so its children all take position 1.
        assertEquals(1, store.getItem(1, other.id).itemPosition);
        assertEquals(1, store.getItem(0, folder.id).childCount);
        assertEquals(2, store.getItem(2, second.id).itemPosition);
        ScanItem stored = store.getItem(1, document.id);
        assertEquals(2, stored.childCount);
        assertEquals("/a.jpg", stored.imageUri);
        assertEquals(-1, store.insertItem(new ScanItem(2)));
    }

    @Test
    public void deleteRemovesChildrenAndPageFilesAndFixesTheParent() throws Exception {
        ScanItem folder = insert(0, 0, "Folder", null);
        ScanItem document = insert(1, folder.id, "Doc", null);
        ScanItem first = insert(2, document.id, null, pageFile("a.jpg"));
        String secondFile = pageFile("b.jpg");
        insert(2, document.id, null, secondFile);
        ScanItem kept = insert(1, folder.id, "Kept", null);

        assertTrue(store.deleteItem(first, true));
        assertFalse(new File(first.imageUri).exists());
        ScanItem stored = store.getItem(1, document.id);
        assertEquals(1, stored.childCount);
        assertEquals(secondFile, stored.imageUri);

        assertTrue(store.deleteItem(store.getItem(1, document.id), true));
        assertNull(store.getItem(1, document.id));
        assertFalse(new File(secondFile).exists());
        assertTrue(store.listPages(document).isEmpty());
        assertEquals(1, store.getItem(0, folder.id).childCount);
        assertEquals(Arrays.asList(kept), store.queryChildren(folder.id, 1, null));
    }

    @Test
    public void copyOfAFolderCopiesItsDocumentsAndPages() {
        ScanItem folder = insert(0, 0, "Folder", null);
        ScanItem document = insert(1, folder.id, "Doc", null);
        insert(2, document.id, null, "/a.jpg");
        insert(2, document.id, null, "/b.jpg");
        ScanItem target = insert(0, 0, "Target", null);

        assertTrue(store.copyItem(target.id, store.getItem(0, folder.id)));

        ScanItem copy = store.queryChildren(target.id, 0, null).get(0);
        assertEquals("Folder", copy.name);
        ScanItem copiedDocument = store.queryChildren(copy.id, 1, null).get(0);
        assertEquals("Doc", copiedDocument.name);
        assertEquals(Arrays.asList("/a.jpg", "/b.jpg"), pageFiles(copiedDocument));
        assertEquals(Arrays.asList("/a.jpg", "/b.jpg"), pageFiles(document));
    }

    @Test
    public void combineMovesPagesIntoTheFirstOrCopiesThemIntoANewDocument() {
        ScanItem first = insert(1, 0, "First", null);
        insert(2, first.id, null, "/a.jpg");
        ScanItem second = insert(1, 0, "Second", null);
        insert(2, second.id, null, "/b.jpg");
        insert(2, second.id, null, "/c.jpg");

        List<ScanItem> documents = store.queryChildren(0, 1, "name");
        assertTrue(store.combineItems(0, new ArrayList<>(documents), true, "New"));
        ScanItem created = store.queryChildren(0, 1, "name").get(1);
        assertEquals("New", created.name);
        assertEquals(Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg"), pageFiles(created));
        assertEquals(3, created.childCount);
        assertEquals(Arrays.asList("/b.jpg", "/c.jpg"), pageFiles(second));

        assertTrue(store.combineItems(0, new ArrayList<>(documents), false, "Merged"));
        ScanItem merged = store.getItem(1, first.id);
        assertEquals("Merged", merged.name);
        assertEquals(3, merged.childCount);
        assertEquals(Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg"), pageFiles(merged));
        assertNull(store.getItem(1, second.id));
        assertFalse(store.combineItems(0, new ArrayList<>(Arrays.asList(merged)), false, "One"));
    }

    @Test
    public void uniqueNameCountsUpFromTheOriginalName() {
        assertEquals("Scan", store.uniqueName(0, 1, "Scan"));
        insert(1, 0, "Scan", null);
        insert(1, 0, "Scan(1)", null);
        insert(0, 0, "Scan(2)", null);

        assertEquals("Scan(2)", store.uniqueName(0, 1, "Scan"));
        assertEquals("Scan(1)(1)", store.uniqueName(0, 1, "Scan(1)"));
    }
}
