/*
 * Abstract fragment base that lets callers treat different content screens alike: opening an item,
 * switching and leaving selection mode, selecting or clearing all items, reading the selected
 * items and current folder, and reloading. DocumentFragment and RootFolderFragment each implement
 * every method.
 */
package com.raltenia.scanner.ui.main;

import android.support.v4.app.Fragment;

import com.raltenia.scanner.data.ScanItem;

import java.util.List;

public abstract class BaseContentFragment extends Fragment {

    public abstract void openDocument(ScanItem document);

    public abstract void setSelectionMode(boolean savingMode);

    public abstract boolean exitSelectionMode();

    public abstract ScanItem getCurrentFolder();

    public abstract boolean hasSelection();

    public abstract void selectAll();

    public abstract void unselectAll();

    public abstract List<ScanItem> getSelectedDocuments();

    public abstract boolean isAllSelected();

    public abstract void refresh();

}
