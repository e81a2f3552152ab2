/*
 * RecyclerView adapter for a document's pages, each shown as a thumbnail with a two-digit page
 * number, with the same multi-select pattern as the folder list. Selection lives in selectedPages
 * and selectionMode. Changes call refreshItems, whose RefreshPayload makes bindHolderWithPayloads
 * update only the check box and page number. While locked is set, clicks and long clicks do
 * nothing. getPages exposes the live list, so a caller can reorder it in place and then refresh to
 * renumber rows by position.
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

@SuppressWarnings("FieldCanBeLocal") public class PageAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<ScanItem> pages;
    private ImageLoader loader;
    protected PageListener listener;
    private boolean selectionMode = false;
    private List<ScanItem> selectedPages = new ArrayList<>();
    /**
     * Passed to the image loader on every full bind; a change applies only to rows bound
     * afterwards.
     */
    private boolean cacheThumbnails = true;
    /**
     * Read inside the click handlers when a click happens, so a change works at once without
     * rebinding.
     */
    private boolean locked = false;

    public PageAdapter(Context context) {
        this.context = context;
        pages = new ArrayList<>();
        loader = ImageLoader.getInstance();
    }

    public PageViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page, parent, false);

        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            float width = parent.getContext().getResources().getDimension(R.dimen.page_item_width);
            lp.leftMargin = lp.rightMargin = ImageUtils.calculateMargin(width);
        }
        return new PageViewHolder(view);
    }

    public List<ScanItem> getPages() {
        // Returns the internal list, not a copy; changes made through it are seen by getItemCount
        // and binding without a notify call.
        return pages;
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    public void bindHolder(final PageViewHolder holder, final int i) {
        final ScanItem item = pages.get(i);
        loader.displayImage(holder.thumbnail, ImageDownloader.Scheme.FILE.wrap(item.imageUri), cacheThumbnails);
        // Number comes from the bound position; position 0 shows as page 1, formatted by
        // number_2_digits.
        holder.pageNumber.setText(context.getString(R.string.number_2_digits, i + 1));
        if (selectionMode) {
            holder.selectBox.setChecked(selectedPages.contains(item));
            holder.selectFrame.setVisibility(View.VISIBLE);
        } else {
            holder.selectFrame.setVisibility(View.GONE);
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Checked before anything else, so a locked adapter neither toggles selection nor
                // reports page clicks.
                if (locked) {
                    return;
                }
                if (selectionMode) {
                    // The toggle starts from the box's shown state, and selectedPages follows it.
                    boolean checked = !holder.selectBox.isChecked();
                    holder.selectBox.setChecked(checked);
                    if (checked) {
                        selectedPages.add(item);
                    } else {
                        if (selectedPages.contains(item)) {
                            selectedPages.remove(item);
                        }
                    }
                    if (listener != null) {
                        listener.onSelectionChanged();
                    }
                } else {
                    if (listener != null) {
                        // Reports the row's current position, which a drag may have changed
                        // since it was bound.
                        listener.onPageClick(holder.getAdapterPosition());
                    }
                }
            }
        });

        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // Returns false, leaving the event unconsumed, when locked or already selecting.
                if (locked || selectionMode) {
                    return false;
                } else {
                    // The pressed page becomes the first selection, then refreshItems shows check
                    // boxes on every row; the listener is told the mode changed but not
                    // onSelectionChanged.
                    selectedPages.add(item);
                    selectionMode = true;
                    if (listener != null) {
                        listener.onSelectionModeChanged(true);
                    }
                    refreshItems();
                    return true;
                }
            }
        });
    }

    public void bindHolderWithPayloads(final PageViewHolder holder, int i, List<Object> payloads) {
        // Only the first payload is checked; no payload or any other kind falls back to a full
        // bind.
        if (payloads == null || payloads.isEmpty() || !(payloads.get(0) instanceof RefreshPayload)) {
            bindHolder(holder, i);
        } else {
            // Passes the current position i, so a payload refresh after pages move renumbers rows
            // without reloading thumbnails or listeners.
            holder.updateState(i, selectedPages.contains(pages.get(i)));
        }
    }

    /**
     * Copies the list, with null giving an empty adapter. selectedPages is kept as it was.
     */
    public void setPages(List<ScanItem> pages) {
        this.pages.clear();
        if (pages != null) {
            this.pages.addAll(pages);
        }
        notifyDataSetChanged();
    }

    public void setCacheThumbnails(boolean cacheThumbnails) {
        this.cacheThumbnails = cacheThumbnails;
    }

    public void selectAll() {
        selectedPages.clear();
        selectedPages.addAll(pages);
        if (listener != null) {
            listener.onSelectionChanged();
        }
        refreshItems();
    }

    /**
     * No-op when unchanged. Turning selection off clears the list; the listener is not called
     * here.
     */
    public void setSelectionMode(boolean mode) {
        if (selectionMode == mode) {
            // Do Nothings
        } else {
            selectionMode = mode;
            if (!mode) {
                selectedPages.clear();
            }
            refreshItems();
        }
    }

    /**
     * Keeps selection mode on and only empties the list.
     */
    public void clearSelection() {
        selectedPages.clear();
        if (listener != null) {
            listener.onSelectionChanged();
        }
        refreshItems();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        refreshItems();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns a copy in selection order, not in page order.
     */
    public List<ScanItem> getSelectedPages() {
        List<ScanItem> rs = new ArrayList<>();
        if (selectedPages != null) {
            rs.addAll(selectedPages);
        }
        return rs;
    }

    /**
     * Public so outside code can trigger the light refresh; nothing is sent when there are no
     * pages.
     */
    public void refreshItems() {
        if (pages.size() > 0) {
            notifyItemRangeChanged(0, pages.size(), RefreshPayload.getInstance());
        }
    }

    @Override public int getItemCount() {
        return pages.size();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PageViewHolder) holder, position);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHolderWithPayloads((PageViewHolder) holder, position, payloads);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface PageListener {
        void onSelectionModeChanged(boolean newMode);

        void onSelectionChanged();

        void onPageClick(int position);
    }

    class PageViewHolder extends RecyclerView.ViewHolder {
        View root, selectFrame;
        ImageView thumbnail;
        TextView pageNumber;
        CheckBox selectBox;

        PageViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.rootView);
            thumbnail = itemView.findViewById(R.id.imgItem);
            selectBox = itemView.findViewById(R.id.cbSelect);
            pageNumber = itemView.findViewById(R.id.tvPageNumber);
            selectFrame = itemView.findViewById(R.id.cbFrame);
        }

        /**
         * Reads the adapter's current selectionMode; with selection off, the box is also unchecked
         * so recycled rows show no old state.
         */
        void updateState(int position, boolean checked) {
            if (selectionMode) {
                selectBox.setChecked(checked);
                selectFrame.setVisibility(View.VISIBLE);
            } else {
                selectBox.setChecked(false);
                selectFrame.setVisibility(View.GONE);
            }

            pageNumber.setText(context.getString(R.string.number_2_digits, position + 1));
        }
    }
}
