/*
 * Shows the folders and documents inside the current folder as two lists, with an ad banner above
 * them, and lets the user open items, move up a level, search documents by name and select items
 * in both lists. loadFolder fetches the current item, its child folders and documents sorted by
 * the saved preference, and every document under id 0 for search, all on a background task, then
 * fills both DocumentAdapters on the main thread. Folders open in place by reloading; documents
 * are handed to MainActivity. exitSelectionMode moves to the parent folder, and refresh reloads
 * whatever folder is current, starting from type 0, id 0 when none is set.
 */
package com.raltenia.scanner.ui.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltenia.scanner.R;
import com.raltenia.scanner.data.ItemStore;
import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.files.DebugLog;
import com.raltenia.scanner.files.ImageUtils;
import com.raltenia.scanner.files.Preferences;
import com.raltenia.scanner.ui.adapter.DocumentAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

public class RootFolderFragment extends BaseContentFragment implements DocumentAdapter.DocumentListener {

    private RecyclerView folderRecyclerView;
    private RecyclerView documentRecyclerView;
    /**
     * Null when the current item's type is not 0, in which case the folder list is emptied.
     */
    private List<ScanItem> folders;
    private List<ScanItem> documents;
    private ScanItem currentFolder;
    private DocumentAdapter folderAdapter;
    private DocumentAdapter documentAdapter;
    /**
     * Every document returned by listAllChildren(0L); search filters this list, so results are not
     * limited to the current folder.
     */
    private List<ScanItem> allDocuments;
    private ItemStore repository;
    private Preferences preferences;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_root_folder, null);
        NativeExpressAdView adView = view.findViewById(R.id.adView);
        // When ImageUtils.hasToken() returns true the ad view is hidden; otherwise an ad is
        // requested and the view is only made visible once one loads.
        if(ImageUtils.hasToken()){
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }
        // Neither list gets a layout manager here; setGridLayout supplies one, and RecyclerView
        // lays out no items until it has one.
        folderRecyclerView = view.findViewById(R.id.recyclerViewFolder);
        documentRecyclerView = view.findViewById(R.id.recyclerViewDoc);
        folderRecyclerView.setNestedScrollingEnabled(false);
        documentRecyclerView.setNestedScrollingEnabled(false);
        repository = ItemStore.getInstance();
        documentAdapter = new DocumentAdapter(getContext());
        documentAdapter.setListener(this);
        preferences = Preferences.getInstance();
        folderAdapter = new DocumentAdapter(getContext());
        folderAdapter.setListener(this);
        folderRecyclerView.setAdapter(folderAdapter);
        documentRecyclerView.setAdapter(documentAdapter);
        refresh();
        return view;
    }

    @Override
    public void onSelectionChanged() {
        MainActivity activity = (MainActivity) getActivity();
        activity.updateMenuState();
    }

    public void loadFolder(final int type, final long id) {
        // The sort key is read on the calling thread before the task starts and is used for both
        // child queries.
        final String sortBy = preferences.getSortBy();
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // These fields are written on the background thread and read in onPostExecute,
                // which runs after doInBackground finishes.
                currentFolder = repository.getItem(type, id);
                if (type == 0) {
                    folders = repository.queryChildren(id, 0, sortBy);
                } else {
                    folders = null;
                }
                documents = repository.queryChildren(id, 1, sortBy);
                allDocuments = repository.listAllChildren(0L);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                updateTitle();
                // Both adapters leave selection mode before new items arrive, so no selection
                // carries over to another folder.
                folderAdapter.setSelectionMode(false);
                documentAdapter.setSelectionMode(false);
                folderAdapter.setItems(folders);
                documentAdapter.setItems(documents);
            }
        }.execute();
    }

    @Override
    public void onItemClick(ScanItem item) {
        // Clicks are ignored unless the host is MainActivity. Items of type 1 go to the activity's
        // openDocument; any other item becomes currentFolder immediately and is loaded in place.
        if(getActivity() instanceof MainActivity) {
            if (item.getType() == 1) {
                ((MainActivity) getActivity()).openDocument(item);
            } else {
                this.currentFolder = item;
                loadFolder(currentFolder.getType(), currentFolder.id);
            }
        }
    }

    /**
     * Requires a finished loadFolder, since allDocuments is only set there.
     */
    public void search(String query){
        // An empty or whitespace-only query restores the current folder's own lists.
        if(TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim())){
            documentAdapter.setItems(documents);
            folderAdapter.setItems(folders);
        } else {
            List<ScanItem> list = new ArrayList<>();
            List<ScanItem> folderList = new ArrayList<>();
            for (ScanItem scanItem : allDocuments) {
                // Matching is a case-insensitive substring test on the name: the query "Inv"
                // matches "invoice 2" because both sides are lowercased first.
                if(scanItem.name.toLowerCase().contains(query.toLowerCase())){
                    list.add(scanItem);
                }
            }
            documentAdapter.setItems(list);
            // Folders are hidden while search results are shown.
            folderAdapter.setItems(null);
        }
    }

    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        MainActivity activity = (MainActivity) getActivity();
        activity.updateMenuState();
        documentAdapter.setSelectionMode(selectionMode);
        folderAdapter.setSelectionMode(selectionMode);
        if (selectionMode) {
            activity.hideFab();
        } else {
            activity.showFab();
        }
    }

    @Override
    public void openDocument(ScanItem document) {
        loadFolder(document.getType(), document.id);
    }

    @Override
    public void setSelectionMode(boolean savingMode) {
        folderAdapter.setSelectionMode(savingMode);
        documentAdapter.setSelectionMode(savingMode);
        MainActivity activity = (MainActivity) getActivity();
        activity.updateMenuState();
    }

    /**
     * Acts as navigation up: anywhere other than type 0, id 0 it loads the parent as a type 0
     * folder and returns true; at that root it returns false.
     */
    @Override
    public boolean exitSelectionMode() {
        boolean handled = false;
        if (currentFolder != null && (currentFolder.getType() != 0 || currentFolder.id != 0)) {
            DebugLog.debug("item.id " + currentFolder.id);
            DebugLog.debug("item.parentId " + currentFolder.parentId);
            loadFolder(0, currentFolder.parentId);
            handled = true;
        }

        return handled;
    }

    @Override
    public ScanItem getCurrentFolder() {
        return currentFolder;
    }

    public void setGridLayout(boolean gridLayout) {
        if (gridLayout) {
            // Both lists use the same column count, derived from thumb_width.
            float w = getResources().getDimension(R.dimen.thumb_width);
            folderRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), ImageUtils.calculateColumnCount(w)));
            documentRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), ImageUtils.calculateColumnCount(w)));
        } else {
            folderRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            documentRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        folderAdapter.setGridMode(gridLayout);
        documentAdapter.setGridMode(gridLayout);
    }

    @Override
    public boolean hasSelection() {
        return documentAdapter.isSelectionMode() || folderAdapter.isSelectionMode();
    }

    @Override
    public void selectAll() {
        folderAdapter.selectAll();
        documentAdapter.selectAll();
    }

    @Override
    public void unselectAll() {
        folderAdapter.clearSelection();
        documentAdapter.clearSelection();
    }

    /**
     * Folders are listed before documents in the returned list.
     */
    @Override
    public List<ScanItem> getSelectedDocuments() {
        List<ScanItem> selectedItems = new ArrayList<>();
        selectedItems.addAll(folderAdapter.getSelectedItems());
        selectedItems.addAll(documentAdapter.getSelectedItems());
        return selectedItems;
    }

    @Override
    public boolean isAllSelected() {
        List<ScanItem> selected = getSelectedDocuments();
        int selectedCount = selected != null ? selected.size() : 0;
        int items = 0;
        // Example: 2 folders and 3 documents loaded with 5 items selected gives true.
        items += folders != null ? folders.size() : 0;
        items += documents != null ? documents.size() : 0;
        return selectedCount == items;
    }

    @Override
    public void refresh() {
        if(currentFolder == null){
            loadFolder(0, 0L);
        } else {
            loadFolder(currentFolder.getType(), currentFolder.id);
        }
    }

    /**
     * Returns 0 when the current item's type is not 0 and no folders were loaded.
     */
    public int getFolderCount() {
        return folders == null ? 0 : folders.size();
    }

    public void updateTitle() {
        MainActivity activity = (MainActivity) getActivity();
        // The root, type 0 with id 0, shows the app name instead of a folder name.
        if (currentFolder == null || (currentFolder.getType() == 0 && currentFolder.id == 0)) {
            activity.getSupportActionBar().setTitle(getString(R.string.app_name));
        } else {
            activity.getSupportActionBar().setTitle(currentFolder.name);
        }
    }

    /**
     * True only when no folder is selected and more than one document is: two documents gives
     * true, one document gives false, and any selected folder gives false.
     */
    public boolean shouldShowDocumentsOnly(){
        if(folderAdapter.getSelectedItems() == null || folderAdapter.getSelectedItems().isEmpty()){
            return documentAdapter.getSelectedItems().size() > 1;
        }
        return false;
    }
}
