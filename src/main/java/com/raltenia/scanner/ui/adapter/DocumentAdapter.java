/*
 * RecyclerView adapter that shows folders and documents as a grid or a list, with a multi-select
 * mode and greyed-out items. getItemViewType picks one of four layouts from the item type and
 * gridMode, createHolder inflates it, and bindHolder fills in text, thumbnail, check box and click
 * handlers. Selection lives in selectedItems and selectionMode. Changes reach visible rows through
 * refreshItems, whose RefreshPayload makes bindHolderWithPayloads touch only the check box and
 * alpha instead of rebinding. A long click in normal mode starts selection, and
 * setSelectionMode(false) ends it and clears the list. Events go out through the optional
 * DocumentListener.
 */
package com.raltenia.scanner.ui.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenia.scanner.R;
import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.files.ImageLoader;
import com.raltenia.scanner.files.ImageUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal") public class DocumentAdapter extends RecyclerView.Adapter {

    /**
     * Short date shown only on folder rows in grid mode.
     */
    private static final String DATE_FORMAT_GRID = "yy-MM-dd";
    private static final String DATE_FORMAT_LIST = "yyyy-MM-dd H:mm";
    /**
     * View types returned by getItemViewType and switched on in createHolder.
     */
    private static final int TYPE_FOLDER_GRID = 0;
    private static final int TYPE_DOC_GRID = 1;
    private static final int TYPE_FOLDER_LIST = 2;
    private static final int TYPE_DOC_LIST = 3;
    /**
     * Values compared with ScanItem.getType(); any type other than ITEM_DOCUMENT gets a folder
     * layout.
     */
    private static final int ITEM_FOLDER = 0;
    private static final int ITEM_DOCUMENT = 1;
    /**
     * In this mode no item is disabled and long click can start selection.
     */
    private static final int MODE_NORMAL = 0;
    // Only in this mode documents stay selectable; other non-normal modes allow folders only.
    private static final int MODE_DOCUMENTS_ENABLED = 2;
    protected DocumentListener listener;
    private Context context;
    private List<ScanItem> items;
    /**
     * Only greyed out while mode is not MODE_NORMAL.
     */
    private List<ScanItem> disabledItems;
    /**
     * setGridMode does not notify, so rows keep their old layout until a full rebind such as
     * setItems.
     */
    private boolean gridMode = true;
    private boolean selectionMode = false;
    private List<ScanItem> selectedItems = new ArrayList<>();
    private int mode = MODE_NORMAL;

    public DocumentAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        disabledItems = new ArrayList<>();
    }

    /**
     * Sends the shared payload so rows get a light state update; skipped when the list is empty,
     * since a range of zero items has nothing to notify.
     */
    private void refreshItems() {
        if (items.size() > 0) {
            notifyItemRangeChanged(0, items.size(), RefreshPayload.getInstance());
        }
    }

    public DocumentViewHolder createHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_FOLDER_GRID:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_gridview, parent, false);
                break;
            case TYPE_DOC_GRID:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_gridview, parent, false);
                break;
            case TYPE_DOC_LIST:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_listview, parent, false);
                break;
            case TYPE_FOLDER_LIST:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_listview, parent, false);
        }
        // The inflated params are this class only when the RecyclerView uses a GridLayoutManager,
        // so list rows keep the layout's own margins.
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            float width = parent.getContext().getResources().getDimension(R.dimen.thumb_width);
            lp.leftMargin = lp.rightMargin = ImageUtils.calculateMargin(width);
        }
        return new DocumentViewHolder(view);
    }

    /**
     * Does not turn on selectionMode, so check boxes appear only if selection mode is already
     * active.
     */
    public void selectAll() {
        selectedItems.clear();
        selectedItems.addAll(items);
        if (listener != null) {
            listener.onSelectionChanged();
        }
        refreshItems();
    }

    /**
     * No refresh is sent; the new mode shows on rows only when they are next bound or refreshed.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(DocumentListener listener) {
        this.listener = listener;
    }

    private boolean isDisabled(ScanItem item) {
        // && binds tighter than ||. Trace: in mode 0 nothing is disabled. In mode 2 only items in
        // disabledItems are disabled. In any other mode, for example 1, every non-folder item is
        // disabled, and a folder is disabled only if it is in disabledItems.
        return mode != MODE_NORMAL && (disabledItems.contains(item) || item.getType() != ITEM_FOLDER && mode != MODE_DOCUMENTS_ENABLED);
    }

    public void bindHolder(final DocumentViewHolder holder, int i) {
        final ScanItem item = items.get(i);
        boolean disabled = isDisabled(item);
        if (item.getType() == ITEM_DOCUMENT) {
            // Only documents load a thumbnail; the path is wrapped as a file URI for the image
            // loader.
            ImageLoader.getInstance().displayImage(holder.thumbnail, ImageDownloader.Scheme.FILE.wrap(item.imageUri), false);
        }
        holder.nameText.setText(item.name);
        // Grid folders show yy-MM-dd; list rows and grid documents show the longer format with the
        // hour.
        if (gridMode && item.getType() == ITEM_FOLDER) {
            holder.dateText.setText(ImageUtils.formatDate(item.dateModified, DATE_FORMAT_GRID));
        } else {
            holder.dateText.setText(ImageUtils.formatDate(item.dateModified, DATE_FORMAT_LIST));
        }
        // Plural strings are used only above one, so a count of 0 or 1 uses the singular string.
        if (item.childCount > 1) {
            if (item.getType() == ITEM_FOLDER) {
                holder.countText.setText(context.getString(R.string.body_items, item.childCount));
            } else {
                holder.countText.setText(context.getString(R.string.body_pages, item.childCount));
            }
        } else {
            if (item.getType() == ITEM_FOLDER) {
                holder.countText.setText(context.getString(R.string.body_item, item.childCount));
            } else {
                holder.countText.setText(context.getString(R.string.body_page, item.childCount));
            }
        }

        if (selectionMode) {
            // Reused holders must have their box reset from selectedItems, not from their previous
            // row.
            holder.selectBox.setChecked(selectedItems.contains(item));
            holder.selectFrame.setVisibility(View.VISIBLE);
        } else {
            holder.selectFrame.setVisibility(View.GONE);
        }

        if (disabled) {
            holder.itemView.setAlpha(0.5f);
            // With no click listener, taps on a disabled row do nothing.
            holder.root.setOnClickListener(null);
        } else {
            holder.itemView.setAlpha(1.0f);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (selectionMode) {
                        // The toggle starts from the box's current state, and selectedItems
                        // follows it.
                        boolean checked = !holder.selectBox.isChecked();
                        holder.selectBox.setChecked(checked);
                        if (checked) {
                            selectedItems.add(item);
                        } else {
                            if (selectedItems.contains(item)) {
                                selectedItems.remove(item);
                            }
                        }
                        // The listener only hears that the selection changed; it reads the new
                        // list with getSelectedItems.
                        if (listener != null) {
                            listener.onSelectionChanged();
                        }
                    } else {
                        if (listener != null) {
                            listener.onItemClick(item);
                        }
                    }
                }
            });
        }

        // Long-click selection is offered only in normal mode.
        if (mode == MODE_NORMAL) {
            holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    if (selectionMode) {
                        // Returning false leaves the long click unconsumed once selection is
                        // active.
                        return false;
                    } else {
                        // The pressed item becomes the first selection, and refreshItems then
                        // shows check boxes on every row. The listener gets onSelectionModeChanged
                        // but not onSelectionChanged.
                        selectionMode = true;
                        selectedItems.add(item);
                        if (listener != null) {
                            listener.onSelectionModeChanged(true);
                        }
                        refreshItems();
                        return true;
                    }
                }
            });
        }
    }

    public void bindHolderWithPayloads(final DocumentViewHolder holder, int i, List<Object> payloads) {
        // Only the first payload is checked; no payload or any other kind causes a full bind.
        if (payloads == null || payloads.isEmpty() || !(payloads.get(0) instanceof RefreshPayload)) {
            bindHolder(holder, i);
        } else {
            // Light path: no new listeners, text or thumbnail, just check state and alpha.
            holder.updateState(selectedItems.contains(items.get(i)), isDisabled(items.get(i)));
        }
    }

    /**
     * Copies the list; null clears every disabled item.
     */
    public void setDisabledItems(List<ScanItem> disabledItems) {
        this.disabledItems.clear();
        if (disabledItems != null) {
            this.disabledItems.addAll(disabledItems);
        }
        refreshItems();
    }

    /**
     * No-op when the mode is unchanged. Leaving selection clears the list, but the listener is not
     * called here.
     */
    public void setSelectionMode(boolean mode) {
        if (selectionMode == mode) {
            // Do Nothings
        } else {
            selectionMode = mode;
            if (!mode) {
                selectedItems.clear();
            }
            refreshItems();
        }
    }

    /**
     * Keeps selection mode on and only empties the list.
     */
    public void clearSelection() {
        selectedItems.clear();
        if (listener != null) {
            listener.onSelectionChanged();
        }
        refreshItems();
    }

    /**
     * Copies the list, with null giving an empty adapter. selectedItems is not touched, so earlier
     * selections stay in it.
     */
    public void setItems(List<ScanItem> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns a copy in the order items were selected, so callers cannot change the adapter's
     * list.
     */
    public List<ScanItem> getSelectedItems() {
        List<ScanItem> rs = new ArrayList<>();
        if (selectedItems != null) {
            rs.addAll(selectedItems);
        }
        return rs;
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override public int getItemViewType(int position) {
        // Example: a document in grid mode maps to TYPE_DOC_GRID (1); a folder in list mode maps
        // to TYPE_FOLDER_LIST (2).
        if (items.get(position).getType() == ITEM_DOCUMENT) {
            return gridMode ? TYPE_DOC_GRID : TYPE_DOC_LIST;
        } else {
            return gridMode ? TYPE_FOLDER_GRID : TYPE_FOLDER_LIST;
        }
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DocumentViewHolder) holder, position);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHolderWithPayloads((DocumentViewHolder) holder, position, payloads);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface DocumentListener {
        void onSelectionModeChanged(boolean newMode);

        void onSelectionChanged();

        void onItemClick(ScanItem item);
    }

    /**
     * Holder shared by all four layouts; each layout must provide the same view ids.
     */
    @SuppressWarnings("FeatureEnvy") public class DocumentViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView thumbnail;
        TextView nameText, dateText, countText;
        CheckBox selectBox;
        View selectFrame;

        DocumentViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.rootView);
            thumbnail = itemView.findViewById(R.id.imgItem);
            nameText = itemView.findViewById(R.id.tvItemName);
            dateText = itemView.findViewById(R.id.tvItemDate);
            countText = itemView.findViewById(R.id.tvItemChildCount);
            selectBox = itemView.findViewById(R.id.cbSelect);
            selectFrame = itemView.findViewById(R.id.cbFrame);
        }

        /**
         * Reads the adapter's current selectionMode, and unchecks the box when selection is off,
         * so leaving selection clears every visible row.
         */
        void updateState(boolean checked, boolean disabled) {
            if (selectionMode) {
                selectBox.setChecked(checked);
                selectFrame.setVisibility(View.VISIBLE);
            } else {
                selectBox.setChecked(false);
                selectFrame.setVisibility(View.GONE);
            }
            if (disabled) {
                itemView.setAlpha(0.5f);
            } else {
                itemView.setAlpha(1.0f);
            }
        }
    }
}
