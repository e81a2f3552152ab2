/*
 * Robolectric tests for the main screen's organizing actions. A long press starts a selection and
 * later taps add rows to it, and a menu action then works on the whole selection. Each test checks
 * two things: what the store holds after the action, and what the lists show. Move and copy go
 * through TargetActivity. The test builds that activity from the intent main started, navigates
 * it, then delivers its result back to main by hand. Other tests cover merge, drag reordering,
 * sorting, the view mode, search, and which menu items fit the size of the selection.
 */
package com.raltenia.scanner;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.files.Preferences;
import com.raltenia.scanner.ui.main.DocumentFragment;
import com.raltenia.scanner.ui.main.MainActivity;
import com.raltenia.scanner.ui.main.TargetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Organizing folders, documents and pages through the main screen's menu. The target screen's own
 * new folder is made in the move test.
 */
public class OrganizeTest extends ScannerTestBase {

    /**
     * Short names for the folder and document list ids, which the TargetActivity screen also uses.
     */
    private static final int FOLDERS = R.id.recyclerViewFolder;
    private static final int DOCS = R.id.recyclerViewDoc;

    /** The names the list shows, in name order. */
    private static List<String> shows(Activity activity, int listId) {
        List<String> names = texts((RecyclerView) activity.findViewById(listId), R.id.tvItemName);
        Collections.sort(names);
        return names;
    }

    /** Taps, or long-presses, the row that shows the name. */
    private static void row(Activity activity, int listId, String name, boolean press) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        // The first row whose name matches is used, and a name that isn't shown fails with a clear
        // message instead of a -1 position.
        int position = texts(list, R.id.tvItemName).indexOf(name);
        assertTrue(name + " not shown", position >= 0);
        // In these tests the first row of a selection is long-pressed and the rest are tapped. For
        // example, Projects is pressed and Plan is tapped, and both are moved.
        if (press) {
            longPress(list, position);
        } else {
            tap(list, position);
        }
    }

    private ScanItem document(long parentId, String name, String... files) {
        // Inserts the document, then one page per file in the given order; with no files the
        // document has no pages.
        ScanItem document = insert(1, parentId, name, null);
        for (String file : files) {
            insert(2, document.id, null, file);
        }
        return document;
    }

    /** The stored folders or documents by name, or the files of the pages. */
    private List<String> stored(long parentId, int type) {
        List<String> names = new ArrayList<>();
        // For pages, parentId is the document's id and the result holds image paths in listPages
        // order; for folders and documents, queryChildren sorts by the name column.
        for (ScanItem item : type == 2 ? store.listPages(store.getItem(1, parentId)) : store.queryChildren(parentId, type, "name")) {
            names.add(type == 2 ? item.imageUri : item.name);
        }
        return names;
    }

    private static void assertShown(Activity activity, boolean shown, int... ids) throws Exception {
        for (int id : ids) {
            // Each listed item's visibility must equal shown, so a single call can check several
            // items that should all be visible or all hidden.
            assertEquals(shown, menuItem(activity, id).isVisible());
        }
    }

    private static void clickInDialog(int id) throws Exception {
        click(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /**
     * The same name dialog serves new folder and rename: text goes into edtName and tvRight
     * confirms it.
     */
    private static void enterName(String name) throws Exception {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtName)).setText(name);
        clickInDialog(R.id.tvRight);
    }

    private static TargetActivity openTarget(MainActivity main, int action) throws Exception {
        tapMenu(main, action);
        // TargetActivity is started for a result; Robolectric records it without launching it, so
        // it is built from the recorded intent and set up here.
        TargetActivity target = Robolectric.buildActivity(TargetActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        settle();
        return target;
    }

    private static void returnFrom(TargetActivity target, MainActivity main) throws Exception {
        // The target must have finished itself; its result code and data are then handed to main
        // along with the intent that started it, as the system would after the finish.
        assertTrue(target.isFinishing());
        shadowOf(main).receiveResult(target.getIntent(), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        settle();
    }

    @Test
    public void newFolderGoesIntoTheCurrentFolder() throws Exception {
        ScanItem parent = insert(0, 0, "Parent", null);
        MainActivity main = startMain();
        // Opening Parent first makes Parent's id the parent of the new folder.
        row(main, FOLDERS, "Parent", false);

        tapMenu(main, R.id.action_new_folder);
        enterName("Child");

        assertEquals(asList("Child"), stored(parent.id, 0));
        assertEquals(asList("Child"), shows(main, FOLDERS));
    }

    @Test
    public void renameRefusesASiblingsName() throws Exception {
        ScanItem work = insert(0, 0, "Work", null);
        insert(1, work.id, "Invoice", null);
        insert(1, work.id, "Receipt", null);
        MainActivity main = startMain();
        row(main, FOLDERS, "Work", false);
        // The long press selects Invoice, so rename acts on it.
        row(main, DOCS, "Invoice", true);

        tapMenu(main, R.id.action_rename);
        enterName("Receipt");
        // A sibling's name is refused with a toast. Both the store and the list keep the old
        // names, and the dialog stays open, so the next enterName types into the same dialog.
        assertEquals(main.getString(R.string.can_not_use_name), ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Invoice", "Receipt"), stored(work.id, 1));
        assertEquals(asList("Invoice", "Receipt"), shows(main, DOCS));

        enterName("Bill");
        assertEquals(asList("Bill", "Receipt"), stored(work.id, 1));
        assertEquals(asList("Bill", "Receipt"), shows(main, DOCS));

        // Its own name is not taken from it.
        row(main, DOCS, "Bill", true);
        tapMenu(main, R.id.action_rename);
        // A name equal to the item's own name is accepted and the dialog closes.
        enterName("Bill");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteRemovesRowsAndPageFilesAfterConfirming() throws Exception {
        // A real file under the app's files directory lets the test see that deleting a page also
        // deletes its image.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.jpg");
        assertTrue(file.createNewFile());
        ScanItem old = insert(0, 0, "Old", null);
        ScanItem inside = insert(1, old.id, "Inside", null);
        ScanItem page = insert(2, inside.id, null, file.getPath());
        ScanItem loose = insert(1, 0, "Loose", null);
        insert(1, 0, "Keep", null);
        MainActivity main = startMain();
        // Old is long-pressed and Loose is tapped, so one delete covers a root folder and a root
        // document while Keep stays unselected.
        row(main, FOLDERS, "Old", true);
        row(main, DOCS, "Loose", false);

        tapMenu(main, R.id.action_delete);
        clickInDialog(R.id.tvRight);

        // Deleting the folder also removes its document Inside and that document's page, each
        // looked up by its own type and id.
        for (ScanItem item : asList(old, inside, page, loose)) {
            assertNull(store.getItem(item.getType(), item.id));
        }
        assertFalse(file.exists());
        assertEquals(asList("Keep"), shows(main, DOCS));
        assertEquals(0, shows(main, FOLDERS).size());
    }

    @Test
    public void moveIntoANewFolderAndPagesIntoADocument() throws Exception {
        ScanItem archive = insert(0, 0, "Archive", null);
        ScanItem projects = insert(0, 0, "Projects", null);
        ScanItem plan = insert(1, 0, "Plan", null);
        ScanItem source = document(0, "Source", "/s1.jpg", "/s2.jpg");
        ScanItem kept = document(0, "Target", "/t1.jpg");
        MainActivity main = startMain();
        row(main, FOLDERS, "Projects", true);
        row(main, DOCS, "Plan", false);

        // Projects and Plan are selected. In the target screen the test opens Archive, makes Inbox
        // inside it, opens Inbox and confirms with tvMoveHere.
        TargetActivity target = openTarget(main, R.id.action_move);
        row(target, FOLDERS, "Archive", false);
        tapMenu(target, R.id.action_new_folder);
        enterName("Inbox");
        row(target, FOLDERS, "Inbox", false);
        click(target.findViewById(R.id.tvMoveHere));
        returnFrom(target, main);

        // Inbox is Archive's only folder child; both moved items now point to it, and its child
        // count covers them both.
        ScanItem inbox = store.queryChildren(archive.id, 0, null).get(0);
        assertEquals(inbox.id, store.getItem(0, projects.id).parentId);
        assertEquals(inbox.id, store.getItem(1, plan.id).parentId);
        assertEquals(2, store.getItem(0, inbox.id).childCount);
        // With Projects and Plan gone from the root, main lists only Archive and the two
        // documents.
        assertEquals(asList("Archive"), shows(main, FOLDERS));
        assertEquals(asList("Source", "Target"), shows(main, DOCS));

        // Source loses all its pages, so it goes and the folder list comes back.
        row(main, DOCS, "Source", false);
        RecyclerView pages = main.findViewById(R.id.recyclerView);
        // The long press on page 0 and the tap on page 1 select both of Source's pages. In the
        // target screen, tapping a document picks it directly, without tvMoveHere.
        longPress(pages, 0);
        tap(pages, 1);
        target = openTarget(main, R.id.action_move);
        row(target, DOCS, "Target", false);
        returnFrom(target, main);

        assertNull(store.getItem(1, source.id));
        // Moved pages are appended after Target's own page in their old order, so the child count
        // rises to 3.
        assertEquals(asList("/t1.jpg", "/s1.jpg", "/s2.jpg"), stored(kept.id, 2));
        assertEquals(3, store.getItem(1, kept.id).childCount);
        // The emptied Source is deleted, and main leaves its page list for the root, so the page
        // list view is gone.
        assertNull(main.findViewById(R.id.recyclerView));
        assertEquals(asList("Target"), shows(main, DOCS));
    }

    @Test
    public void copyOfAFolderCopiesItsDocumentsAndPages() throws Exception {
        ScanItem trip = insert(0, 0, "Trip", null);
        document(trip.id, "Tickets", "/p1.jpg", "/p2.jpg");
        ScanItem backup = insert(0, 0, "Backup", null);
        MainActivity main = startMain();
        row(main, FOLDERS, "Trip", true);

        TargetActivity target = openTarget(main, R.id.action_copy);
        row(target, FOLDERS, "Backup", false);
        click(target.findViewById(R.id.tvMoveHere));
        returnFrom(target, main);

        // The copy under Backup holds a copied Tickets, whose pages keep the same image paths in
        // the same order.
        ScanItem copy = store.queryChildren(backup.id, 0, null).get(0);
        ScanItem copiedTickets = store.queryChildren(copy.id, 1, null).get(0);
        assertEquals(asList("/p1.jpg", "/p2.jpg"), stored(copiedTickets.id, 2));
        row(main, FOLDERS, "Backup", false);
        assertEquals(asList("Trip"), shows(main, FOLDERS));
    }

    @Test
    public void mergeKeepingOldOrNot() throws Exception {
        ScanItem alpha = document(0, "Alpha", "/a1.jpg");
        ScanItem beta = document(0, "Beta", "/b1.jpg");
        MainActivity main = startMain();
        row(main, DOCS, "Alpha", true);
        row(main, DOCS, "Beta", false);
        tapMenu(main, R.id.action_merge);
        // Alpha is selected first and tvMergeKeepOld is chosen. A new document named "Alpha(1)" is
        // made, both originals stay, and the pages come first-selected first: /a1.jpg, then
        // /b1.jpg.
        clickInDialog(R.id.tvMergeKeepOld);

        assertEquals(asList("Alpha", "Alpha(1)", "Beta"), stored(0, 1));
        assertEquals(asList("Alpha", "Alpha(1)", "Beta"), shows(main, DOCS));
        // Index 1 in name order is "Alpha(1)", the merged document.
        assertEquals(asList("/a1.jpg", "/b1.jpg"), stored(store.queryChildren(0, 1, "name").get(1).id, 2));

        // Beta is selected first, so Alpha's page goes into Beta.
        row(main, DOCS, "Beta", true);
        row(main, DOCS, "Alpha", false);
        tapMenu(main, R.id.action_merge);
        // With tvMergeDeleteOld, Alpha's page is appended to Beta and Alpha is deleted, while
        // Alpha(1) from the first merge stays.
        clickInDialog(R.id.tvMergeDeleteOld);

        assertNull(store.getItem(1, alpha.id));
        assertEquals(asList("/b1.jpg", "/a1.jpg"), stored(beta.id, 2));
        assertEquals(asList("Alpha(1)", "Beta"), shows(main, DOCS));
    }

    @Test
    public void reorderSavesTheDraggedOrderAndTheCover() throws Exception {
        ScanItem document = document(0, "Scan", "/p1.jpg", "/p2.jpg", "/p3.jpg");
        MainActivity main = startMain();
        row(main, DOCS, "Scan", false);

        tapMenu(main, R.id.action_reorder);
        // Reorder mode hides the add button and leaves only the done item visible in the toolbar
        // menu.
        assertEquals(View.GONE, main.findViewById(R.id.btnAdd).getVisibility());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(menu.getItem(i).getItemId() == R.id.action_done, menu.getItem(i).isVisible());
        }
        // The private dragCallback is read by reflection, so the test can call its onMove directly
        // instead of performing a drag gesture.
        Field field = DocumentFragment.class.getDeclaredField("dragCallback");
        field.setAccessible(true);
        Object drag = field.get(main.getSupportFragmentManager().findFragmentById(R.id.container));
        RecyclerView pages = main.findViewById(R.id.recyclerView);
        // The first page dropped on the third: the pages between move up one place.
        ((ItemTouchHelper.Callback) drag).onMove(pages, pages.findViewHolderForAdapterPosition(0), pages.findViewHolderForAdapterPosition(2));
        settle();
        // Done saves the dragged order p2, p3, p1. The document's imageUri, its cover, becomes the
        // new first page /p2.jpg.
        tapMenu(main, R.id.action_done);

        assertEquals(asList("/p2.jpg", "/p3.jpg", "/p1.jpg"), stored(document.id, 2));
        assertEquals("/p2.jpg", store.getItem(1, document.id).imageUri);
        // A tap on a moved page opens the page it now shows.
        tap(pages, 2);
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("extra_target_position", -1));
    }

    @Test
    public void sortByNameReordersTheLists() throws Exception {
        String[] names = {"Bravo", "Alpha", "Charlie"};
        for (int i = 0; i < names.length; i++) {
            ScanItem document = insert(1, 0, names[i], null);
            // dateModified falls 3, 2, 1 along the array. The first assertion expects the array
            // order Bravo, Alpha, Charlie, which differs from name order.
            document.dateModified = names.length - i;
            store.updateItem(document);
        }
        MainActivity main = startMain();
        RecyclerView documents = main.findViewById(DOCS);
        assertEquals(asList(names), texts(documents, R.id.tvItemName));

        tapMenu(main, R.id.action_sort);
        // sortBy5 stores "name ASC" in Preferences, and the same RecyclerView is then re-sorted to
        // Alpha, Bravo, Charlie.
        clickInDialog(R.id.sortBy5);

        assertEquals("name ASC", Preferences.getInstance().getSortBy());
        assertEquals(asList("Alpha", "Bravo", "Charlie"), texts(documents, R.id.tvItemName));
    }

    @Test
    public void viewModeSwitchesToListRows() throws Exception {
        insert(0, 0, "Folder", null);
        insert(1, 0, "Doc", null);
        MainActivity main = startMain();
        RecyclerView folders = main.findViewById(FOLDERS);
        // The lists start in grid mode; the toggle clears the grid preference and both lists
        // switch to rows whose root view is a LinearLayout.
        assertTrue(folders.getLayoutManager() instanceof GridLayoutManager);

        tapMenu(main, R.id.action_view_mode);

        assertFalse(Preferences.getInstance().isViewByGridMode());
        assertFalse(folders.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(folders.getChildAt(0) instanceof LinearLayout);
        assertTrue(((RecyclerView) main.findViewById(DOCS)).getChildAt(0) instanceof LinearLayout);
    }

    @Test
    public void searchFindsDocumentsAtAnyDepthOnly() throws Exception {
        ScanItem work = insert(0, 0, "Work", null);
        ScanItem year = insert(0, work.id, "2024", null);
        insert(1, year.id, "Invoice March", null);
        insert(1, 0, "old invoice", null);
        insert(1, 0, "Receipt", null);
        MainActivity main = startMain();
        SearchView search = (SearchView) menuItem(main, R.id.action_search).getActionView();

        // The query "INVOICE" matches "Invoice March" two folders deep and "old invoice" at the
        // root, so matching ignores case and the position in the name. Receipt and every folder
        // are left out. Passing false only sets the text and does not submit it.
        search.setQuery("INVOICE", false);
        settle();
        assertEquals(asList("Invoice March", "old invoice"), shows(main, DOCS));
        assertEquals(0, shows(main, FOLDERS).size());
    }

    @Test
    public void selectAllAndUnselectAllFitTheMenu() throws Exception {
        insert(0, 0, "Folder", null);
        insert(1, 0, "One", null);
        insert(1, 0, "Two", null);
        MainActivity main = startMain();

        // One selected document shows rename and hides merge; two show merge and hide rename. With
        // everything selected, only unselect all is offered, and unselecting brings select all
        // back.
        row(main, DOCS, "One", true);
        assertShown(main, true, R.id.action_select_all, R.id.action_rename);
        assertShown(main, false, R.id.action_unselect_all, R.id.action_merge);

        row(main, DOCS, "Two", false);
        assertShown(main, true, R.id.action_select_all, R.id.action_merge);
        assertShown(main, false, R.id.action_rename);

        tapMenu(main, R.id.action_select_all);
        assertShown(main, true, R.id.action_unselect_all);
        assertShown(main, false, R.id.action_select_all, R.id.action_merge, R.id.action_rename);

        tapMenu(main, R.id.action_unselect_all);
        assertShown(main, true, R.id.action_select_all);
        assertShown(main, false, R.id.action_unselect_all);
    }
}
