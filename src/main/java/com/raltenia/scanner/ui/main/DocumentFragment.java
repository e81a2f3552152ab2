/*
 * Shows the pages of one document folder in a grid, opens a tapped page in ViewPhotoActivity, and
 * lets the user select pages or drag them into a new order that saveOrder writes back to
 * ItemStore. openDocument and refresh both go through loadFolder, which reloads the folder and its
 * pages on a background task and hands them to the PageAdapter. Dragging only works while
 * reorderMode is true; onMove changes the adapter's list in memory, and saveOrder stores that
 * order, updates the folder's cover image and then leaves reorder mode. Selection and mode changes
 * are reported to the hosting MainActivity, which updates its menu and floating button.
 */
package com.raltenia.scanner.ui.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltenia.scanner.R;
import com.raltenia.scanner.data.ItemStore;
import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.files.DebugLog;
import com.raltenia.scanner.files.ImageUtils;
import com.raltenia.scanner.ui.BaseActivity;
import com.raltenia.scanner.ui.adapter.PageAdapter;

import java.util.ArrayList;
import java.util.List;

public class DocumentFragment extends BaseContentFragment implements PageAdapter.PageListener {

    /**
     * Pages from the last finished loadFolder; isAllSelected counts against this list, not against
     * the adapter's.
     */
    private List<ScanItem> loadedPages;
    private PageAdapter adapter;
    private ItemStore repository;
    private ScanItem currentFolder;
    /**
     * Reads reorderMode each time it is asked, so toggling the flag enables or disables dragging
     * without reattaching the helper.
     */
    private ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only drag directions are returned and no swipe directions, so a swipe has nothing to
            // act on and onSwiped stays empty.
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return reorderMode;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Dragging starts on long press, and only while reorder mode is on.
            return reorderMode;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            DebugLog.debug("onMove "+viewHolder.getAdapterPosition()+" "+target.getAdapterPosition());
            // The page is moved in the adapter's own list first so its data matches the move
            // notified next. The new order is only stored by saveOrder.
            adapter.getPages().add(target.getAdapterPosition(), adapter.getPages().remove(viewHolder.getAdapterPosition()));
            adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            adapter.refreshItems();
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        }
    };
    /**
     * Field initializers run in textual order, so dragCallback must stay declared above this line
     * or the helper would be built with null.
     */
    private ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);
    private boolean reorderMode = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_document, null);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        float w = getResources().getDimension(R.dimen.page_item_width);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), ImageUtils.calculateColumnCount(w)));
        adapter = new PageAdapter(getContext());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        repository = ItemStore.getInstance();

        // On first creation currentFolder is still null, so this loads nothing until openDocument
        // supplies a folder; on a recreated view it reloads the same folder.
        refresh();
        return view;
    }

    private RecyclerView recyclerView;

    @Override
    public void onSelectionChanged() {
        MainActivity activity = (MainActivity) getActivity();
        activity.updateMenuState();
    }

    @Override
    public void onPageClick(int position) {
        Intent intent = new Intent(getContext(), ViewPhotoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_target_position", position);
        // These three extra keys must match the ones ViewPhotoActivity reads; the folder is sent
        // so the viewer can show its name as the title.
        intent.putExtra("extra_parent_item", currentFolder);
        ArrayList<String> imagePathList = new ArrayList<>();
        // Paths are taken from the adapter in its current order, so a drag not yet saved is
        // already reflected in the viewer.
        for (ScanItem page : adapter.getPages()) {
            imagePathList.add(page.imageUri);
        }
        intent.putExtra("extra_image_uri_list", imagePathList);
        startActivity(intent);
    }

    /**
     * A null folder does nothing, leaving the title and pages as they were. The selectionMode
     * argument only controls thumbnail caching; the adapter always comes back out of selection
     * mode.
     */
    public void loadFolder(final ScanItem folder, final boolean selectionMode) {
        this.currentFolder = folder;
        if (currentFolder != null) {
            // The title is set from the passed-in folder before the background reload replaces
            // currentFolder.
            updateTitle();
            new AsyncTask<Void, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    // Re-reads the folder from the store so later writes such as saveOrder work on
                    // stored values rather than the caller's copy.
                    currentFolder = repository.getItem(currentFolder.getType(), currentFolder.id);
                    // Children are fetched with kind 2 and ordered by item_position, the same
                    // field saveOrder rewrites, so a saved order shows up on the next load.
                    loadedPages = repository.queryChildren(currentFolder.id, 2, "item_position");
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    adapter.setCacheThumbnails(selectionMode);
                    adapter.setSelectionMode(false);
                    adapter.setPages(loadedPages);
                }
            }.execute();
        }
    }

    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        MainActivity activity = (MainActivity) getActivity();
        activity.updateMenuState();
        adapter.setSelectionMode(selectionMode);
        if (selectionMode) {
            activity.hideFab();
        } else {
            activity.showFab();
        }
    }

    @Override
    public void openDocument(ScanItem document) {
        loadFolder(document, false);
    }

    @Override
    public void setSelectionMode(boolean savingMode) {
        adapter.setSelectionMode(savingMode);
        MainActivity activity = (MainActivity) getActivity();
        activity.updateMenuState();
    }

    /**
     * Only ends reorder mode and returns true when it did; outside reorder mode it returns false
     * and the adapter's selection mode is left alone.
     */
    @Override
    public boolean exitSelectionMode() {
        boolean handled = false;
        if (reorderMode) {
            reorderMode = false;
            adapter.setLocked(false);
            MainActivity activity = (MainActivity) getActivity();
            activity.updateMenuState();
            activity.showFab();
            handled = true;
        }
        return handled;
    }

    @Override
    public ScanItem getCurrentFolder() {
        return currentFolder;
    }

    /**
     * Does not refresh the menu or floating button; exitSelectionMode and saveOrder do that when
     * the mode is turned off.
     */
    public void setReorderMode(boolean reorderMode) {
        this.reorderMode = reorderMode;
        adapter.setLocked(this.reorderMode);
    }

    @Override
    public boolean hasSelection() {
        // Reports whether the adapter is in selection mode, not whether any page is actually
        // selected.
        return adapter.isSelectionMode();
    }

    @Override
    public void selectAll() {
        adapter.selectAll();
    }

    @Override
    public void unselectAll() {
        adapter.clearSelection();
    }

    @Override
    public List<ScanItem> getSelectedDocuments() {
        return adapter.getSelectedPages();
    }

    @Override
    public boolean isAllSelected() {
        List<ScanItem> selected = getSelectedDocuments();
        // Example: three loaded pages with three selected gives true; an empty folder with nothing
        // selected compares 0 with 0 and also gives true.
        int selectedCount = selected != null ? selected.size() : 0;
        int items = 0;
        items += loadedPages != null ? loadedPages.size() : 0;
        return selectedCount == items;
    }

    @Override
    public void refresh() {
        loadFolder(currentFolder, false);
    }

    public boolean isReorderMode() {
        return reorderMode;
    }

    public void updateTitle() {
        MainActivity activity = (MainActivity) getActivity();
        if (currentFolder == null) {
            activity.getSupportActionBar().setTitle(getString(R.string.app_name));
        } else {
            activity.getSupportActionBar().setTitle(currentFolder.name);
        }
    }

    /**
     * Runs on the thread pool rather than the serial executor used by loadFolder, so it is not
     * queued behind a pending load.
     */
    public void saveOrder() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                BaseActivity activity = (BaseActivity) getActivity();
                activity.showProgress(false, getString(R.string.applying));
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                List<ScanItem> pages = adapter.getPages();
                for (int i = 0; i < pages.size(); i++) {
                    ScanItem item = pages.get(i);
                    // Positions are stored 1-based in list order: pages A, B, C get 1, 2 and 3.
                    item.itemPosition = i + 1;
                    boolean updated = repository.updateItem(item);
                    if (!updated) {
                        // Stops at the first failed update; pages already written keep their new
                        // positions.
                        return false;
                    }
                }
                // The folder takes the first page's image as its cover and is stamped with the
                // current time before it is saved.
                currentFolder.imageUri = pages.get(0).imageUri;
                currentFolder.dateModified = System.currentTimeMillis();
                boolean updated = repository.updateItem(currentFolder);
                if (!updated) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                MainActivity activity = (MainActivity) getActivity();
                activity.hideProgress();
                if (aBoolean) {
                    activity.showToast(getString(R.string.reorder_sucess));
                } else {
                    activity.showToast(getString(R.string.error_while_reorder));
                }
                // Reorder mode is left whether or not saving succeeded; only the toast differs.
                reorderMode = false;
                adapter.setLocked(reorderMode);
                activity.updateMenuState();
                activity.showFab();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
