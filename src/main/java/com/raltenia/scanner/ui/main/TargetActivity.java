/*
 * Lets the user pick a destination for a list of ScanItems passed in the launching Intent, then
 * moves or copies them there. onCreate reads the source items, the action (0 takes the move path,
 * any other value copies) and the target type, then browses from folder id 0. loadFolder fills two
 * adapters with the type-0 and type-1 children of the shown folder. With target type 1, a
 * move-here or paste-here button targets the shown folder; in the other mode, tapping a type-1
 * item makes that item the target. moveOrCopyItems updates the store on a background thread,
 * adjusts child counts on the move path, and returns the target in the result Intent.
 */
package com.raltenia.scanner.ui.main;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenia.scanner.R;
import com.raltenia.scanner.data.ItemStore;
import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.files.DebugLog;
import com.raltenia.scanner.files.ImageUtils;
import com.raltenia.scanner.files.Preferences;
import com.raltenia.scanner.ui.BaseActivity;
import com.raltenia.scanner.ui.adapter.DocumentAdapter;
import com.raltenia.scanner.ui.dialog.LoadingDialog;
import com.raltenia.scanner.ui.dialog.RenameDialog;

import java.util.Arrays;
import java.util.List;

public class TargetActivity extends BaseActivity implements DocumentAdapter.DocumentListener {

    private DocumentAdapter folderAdapter, docAdapter;
    private List<ScanItem> sourceItems, folderItems, docItems;
    private Preferences settings;
    private ItemStore documentStore;
    /**
     * currentFolder is the folder being browsed and also, once a type-1 item is tapped, the item
     * the sources go into. parentItem comes from the Intent and is used only to disable that item
     * in the document list.
     */
    private ScanItem currentFolder, parentItem;
    private LoadingDialog moveCopyDialog;
    private RenameDialog newFolderDialog;
    /**
     * Parent id of the first source item, captured in onCreate before moveOrCopyItems overwrites
     * each item's parentId.
     */
    private long sourceParentId;

    private TextView cancelView, moveHereView, selectTargetView;
    /**
     * targetAction 0 takes the move path and any other value copies. targetType 1 browses folders
     * with the bottom buttons; any other value picks a type-1 item from the list.
     */
    private int targetAction, targetType;


    /**
     * Runs the move or copy on the thread-pool executor, publishes progress after each item, and
     * on success finishes with RESULT_OK.
     */
    private void moveOrCopyItems() {
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is not cancelable, so it cannot be dismissed while the store is being
                // updated; its message starts at 0 of the source count.
                if (moveCopyDialog == null || !moveCopyDialog.isShowing()) {
                    moveCopyDialog = new LoadingDialog(TargetActivity.this);
                    moveCopyDialog.setCancelable(false);
                    if (targetAction == 0) {
                        moveCopyDialog.setMessage(getString(R.string.moving_body, 0, sourceItems.size()));
                    } else {
                        moveCopyDialog.setMessage(getString(R.string.copying_body, 0, sourceItems.size()));
                    }
                    moveCopyDialog.show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                // Only the first source item's parent is compared, which is the same item onCreate
                // uses for sourceParentId.
                if (targetAction == 0 && currentFolder.id == sourceItems.get(0).parentId) {
                    return true; // no move is needed
                }

                int counter = 0, elementNumber = 0;

                for (ScanItem documentItem : sourceItems) {
                    // The source objects themselves are rewritten: the parent becomes the target,
                    // and the name becomes whatever uniqueName returns for the target id and the
                    // item's type.
                    documentItem.parentId = currentFolder.id;

                    documentItem.name = documentStore.uniqueName(currentFolder.id, documentItem.getType(), documentItem.name);

                    if (targetAction == 0) {
                        // Moved items are appended after the existing children. With childCount 3,
                        // the first moved item gets position 4 and the second gets 5.
                        documentItem.itemPosition = elementNumber + 1 + currentFolder.childCount;
                        if (documentStore.updateItem(documentItem)) {
                            counter++;
                        } else {
                            // A failed update stops the task at once. Items already moved stay
                            // moved, and the folder counts below are not adjusted.
                            return false;
                        }
                    } else {
                        // Copies do not increase counter, so the count and date updates below run
                        // only on the move path.
                        if (!documentStore.copyItem(currentFolder.id, documentItem)) {
                            return false;
                        }
                    }

                    elementNumber++;
                    // elementNumber is the number of items done so far; for example, after the
                    // second item it is 2, which onProgressUpdate shows as 2 of N.
                    publishProgress(elementNumber);
                }

                // update current folder meta data
                if (counter > 0 && currentFolder != null) {
                    // Continuing the example above, childCount 3 plus two moved items becomes 5.
                    // The modified date is updated only when the target's type is not 0.
                    currentFolder.childCount += counter;
                    if (currentFolder.getType() != 0) {
                        currentFolder.dateModified = System.currentTimeMillis();
                    }
                    if (!documentStore.updateItem(currentFolder)) {
                        return false;
                    }
                }

                if (targetAction == 0) {
                    // update previous folder meta data
                    if (targetType == 1) {
                        // With target type 1, the source parent is looked up as a type-0 item and
                        // its count is reduced. Otherwise it is looked up as type 1, and once its
                        // count drops to zero or below it is deleted through deleteItem(...,
                        // false).
                        ScanItem sourceFolder = documentStore.getItem(0, sourceParentId);
                        sourceFolder.childCount -= counter;

                        documentStore.updateItem(sourceFolder);
                    } else {
                        ScanItem sourceFolder = documentStore.getItem(1, sourceParentId);
                        sourceFolder.childCount -= counter;
                        if (sourceFolder.childCount > 0) {
                            documentStore.updateItem(sourceFolder);
                        } else {
                            documentStore.deleteItem(sourceFolder, false);
                        }
                    }
                }

                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // values[0] is the elementNumber published after each item.
                int count = values[0];
                if (moveCopyDialog != null && moveCopyDialog.isShowing()) {
                    if (targetAction == 0) {
                        moveCopyDialog.setMessage(getString(R.string.moving_body, count, sourceItems.size()));
                    } else {
                        moveCopyDialog.setMessage(getString(R.string.copying_body, count, sourceItems.size()));
                    }
                }
            }


            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // The dialog is dismissed on both outcomes; on failure the activity stays open so
                // another target can be chosen.
                if (moveCopyDialog != null && moveCopyDialog.isShowing()) {
                    moveCopyDialog.dismiss();
                }
                if (success) {
                    if (targetAction == 0) {
                        showToast(getString(R.string.move_success));
                    } else {
                        showToast(getString(R.string.copy_success));
                    }
                    Intent moveDocIntent = new Intent();
                    // The caller receives the target item in extra_target_item, including the
                    // child count as updated above.
                    moveDocIntent.putExtra("extra_target_item", currentFolder);
                    setResult(RESULT_OK, moveDocIntent);
                    finish();
                } else {
                    if (targetAction == 0) {
                        showToast(getString(R.string.move_error));
                    } else {
                        showToast(getString(R.string.copy_error));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateTitle() {
        // Because && binds tighter than ||, this reads as null or (type 0 and id 0), so both the
        // root and a folder not yet loaded show the app name.
        if (currentFolder == null || currentFolder.getType() == 0 && currentFolder.id == 0) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
        } else {
            getSupportActionBar().setTitle(currentFolder.name);
        }
    }

    public void loadFolder(final long folderId) {
        // sortBy is read on the UI thread before the task starts.
        final String sortBy = settings.getSortBy();
        // execute() uses AsyncTask's serial executor, so successive loads run one after another in
        // the order they were started.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // These three fields are assigned on the background thread and read back only in
                // onPostExecute, which runs on the UI thread after doInBackground.
                currentFolder = documentStore.getItem(0, folderId);
                folderItems = documentStore.queryChildren(folderId, 0, sortBy);
                docItems = documentStore.queryChildren(folderId, 1, sortBy);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                updateTitle();

                // If target is this dir (move only) we disable the button
                if (targetAction == 0 && currentFolder.id == sourceItems.get(0).parentId) {
                    moveHereView.setEnabled(false);
                } else {
                    moveHereView.setEnabled(true);
                }
                folderAdapter.setItems(folderItems);
                docAdapter.setItems(docItems);
            }
        }.execute();
    }

    @Override
    public void onItemClick(ScanItem documentItem) {
        // currentFolder is replaced before the type check. A tapped type-1 item becomes the target
        // straight away, while any other item is opened as the new folder.
        currentFolder = documentItem;
        if (currentFolder.getType() == 1) {
            moveOrCopyItems();
        } else {
            loadFolder(currentFolder.id);
        }
    }

    @Override
    public void onSelectionModeChanged(boolean mode) {

    }

    @Override
    public void onSelectionChanged() {

    }

    @Override
    public void onBackPressed() {
        // Back walks up one level at a time until the root (id 0) is shown, and only then closes
        // the activity; the Up button also goes through here.
        if (currentFolder != null && currentFolder.id != 0) {
            loadFolder(currentFolder.parentId);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target);

        parentItem = (ScanItem) getIntent().getSerializableExtra("extra_parent_item");

        // sourceItems must be non-empty, since get(0) is read just below and again in the move
        // checks.
        sourceItems = (List<ScanItem>) getIntent().getSerializableExtra("extra_source_items");
        // When absent, both extras default to 1, meaning the copy path and folder browsing.
        targetAction = getIntent().getIntExtra("extra_target_action", 1);
        targetType = getIntent().getIntExtra("extra_target_type", 1);

        sourceParentId = sourceItems.get(0).parentId;
        documentStore = ItemStore.getInstance();

        settings = Preferences.getInstance();

        folderAdapter = new DocumentAdapter(this);
        folderAdapter.setMode(targetType);
        folderAdapter.setListener(this);

        docAdapter = new DocumentAdapter(this);
        docAdapter.setMode(targetType);
        docAdapter.setListener(this);

        Toolbar topToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(topToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cancelView = findViewById(R.id.tvCancel);
        moveHereView = findViewById(R.id.tvMoveHere);
        selectTargetView = findViewById(R.id.tvSelectTargetDoc);

        // Only folder browsing gets the bottom buttons. Action 1 labels the button as paste and
        // any other action as move, each with the source count.
        if (targetType == 1) {
            cancelView.setVisibility(View.VISIBLE);
            moveHereView.setVisibility(View.VISIBLE);
            selectTargetView.setVisibility(View.GONE);
            if (targetAction == 1) {
                moveHereView.setText(getString(R.string.paste_here_body, sourceItems.size()));
            } else {
                moveHereView.setText(getString(R.string.move_here_body, sourceItems.size()));
            }
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            moveHereView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveOrCopyItems();
                }
            });
        } else {
            cancelView.setVisibility(View.GONE);
            moveHereView.setVisibility(View.GONE);
            selectTargetView.setVisibility(View.VISIBLE);
        }

        final RecyclerView recyclerViewFolder = findViewById(R.id.recyclerViewFolder);
        final RecyclerView recyclerViewDoc = findViewById(R.id.recyclerViewDoc);

        recyclerViewFolder.setNestedScrollingEnabled(false);
        recyclerViewDoc.setNestedScrollingEnabled(false);

        boolean gridViewMode = settings.isViewByGridMode();
        if (gridViewMode) {
            float columnWidth = getResources().getDimension(R.dimen.thumb_width);
            // Grid mode derives the column count from the thumbnail width dimension through
            // ImageUtils.calculateColumnCount.
            recyclerViewFolder.setLayoutManager(new GridLayoutManager(this, ImageUtils.calculateColumnCount(columnWidth)));
            recyclerViewDoc.setLayoutManager(new GridLayoutManager(this, ImageUtils.calculateColumnCount(columnWidth)));
        } else {
            recyclerViewFolder.setLayoutManager(new LinearLayoutManager(this));
            recyclerViewDoc.setLayoutManager(new LinearLayoutManager(this));
        }
        recyclerViewFolder.setAdapter(folderAdapter);
        recyclerViewDoc.setAdapter(docAdapter);

        folderAdapter.setGridMode(gridViewMode);
        docAdapter.setGridMode(gridViewMode);

        // items that cannot be chosen as target
        if (targetType == 1) {
            // In folder mode the source items themselves cannot be chosen as targets. In document
            // mode only parentItem is disabled, wrapped in a one-element list.
            folderAdapter.setDisabledItems(sourceItems);
        } else {
            docAdapter.setDisabledItems(Arrays.asList(parentItem));
        }

        // Browsing always starts at the root, id 0, whatever folder the sources came from.
        loadFolder(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.target_folder_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The listener only logs the query and returns false, leaving the default handling to the
        // SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                DebugLog.debug("onQueryTextChange " + query);
                return false;
            }
        });
        MenuItem newFolderMenu = menu.findItem(R.id.action_new_folder);
        MenuItem searchMenu = menu.findItem(R.id.action_search);

        // New folder is offered only in folder browsing, and search only in the other mode.
        newFolderMenu.setVisible(targetType == 1);
        searchMenu.setVisible(targetType != 1);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_new_folder:
                if (newFolderDialog == null || !newFolderDialog.isShowing()) {
                    newFolderDialog = new RenameDialog(this);
                    // The dialog receives the shown folder's id as the parent, or 0 when no folder
                    // has loaded yet.
                    newFolderDialog.setDocumentInfo(currentFolder == null ? 0 : currentFolder.id, 0, "");
                    newFolderDialog.setTitle(getString(R.string.folder_name));
                    newFolderDialog.setListener(new RenameDialog.OnNameSelectedListener() {
                        @Override
                        public void onNameSelected(final String name) {

                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    showProgress(true, null);
                                }

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // The new item is built with type 0 and the chosen name; with
                                    // no loaded folder, its parentId keeps the value the
                                    // constructor gave it.
                                    ScanItem documentItem = new ScanItem(0);
                                    if (currentFolder != null) {
                                        documentItem.parentId = currentFolder.id;
                                    }
                                    documentItem.name = name;

                                    documentItem.dateCreated = System.currentTimeMillis();
                                    documentItem.dateModified = documentItem.dateCreated;
                                    documentStore.insertItem(documentItem);

                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);
                                    hideProgress();
                                    if (success) {
                                        // Reloading the shown folder makes the new folder appear
                                        // in the list.
                                        loadFolder(currentFolder.id);
                                    } else {
                                        Toast.makeText(TargetActivity.this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });

                    newFolderDialog.show();
                }
                break;
        }
        // Home and new folder are handled above, yet the superclass result is still returned for
        // every item.
        return super.onOptionsItemSelected(item);
    }
}
