/*
 * Binds MetaData items, whose isItemSelected flags hold the selection shown on screen.
 * selectedItems mirrors those flags as setSelectedItem confirms them. A tap only flips the flag
 * and calls the listener, and the listener is expected to call setSelectedItem to update the list
 * and redraw. The footer is simply the last element of items: its view type comes from its
 * position, and its visibility comes from hasFooter.
 */
package com.zalroria.boomerang.ui.meta;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.meta.MetaData;
import com.zalroria.boomerang.ui.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of an option picker. A tap marks the item chosen (with multiple selection it toggles
 * it) and reports it; the picker then confirms it with setSelectedItem, which in single selection
 * clears the others. A chosen item shows a check and its selected value. The last item is not a
 * choice but the picker's footer: its name is an example text, shown under the list when the
 * picker has a footer and hidden otherwise.
 */
public class MetaRecyclerAdapter extends RecyclerView.Adapter<MetaRecyclerAdapter.MetaViewHolder> {

    /**
     * These are view types for getItemViewType: 0 for a choice, 1 for the footer.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    public interface OnItemSelectedListener {
        void onItemSelected(MetaData item, int position);
    }

    /**
     * The caller's list is kept by reference and includes the footer element.
     */
    private final ArrayList<MetaData> items;
    private final OnItemSelectedListener listener;
    private final boolean isMultiSelectionEnabled;
    /**
     * The order of this list is the order of confirmations. In multiple selection, re-confirming
     * an item moves it to the end: confirming A, then B, then A again gives [B, A].
     */
    private final List<MetaData> selectedItems = new ArrayList<>();
    /**
     * The footer starts hidden until setHasFooter(true) is called.
     */
    private boolean hasFooter = false;

    public MetaRecyclerAdapter(ArrayList<MetaData> items, OnItemSelectedListener listener, boolean isMultiSelectionEnabled) {
        this.items = items;
        this.listener = listener;
        this.isMultiSelectionEnabled = isMultiSelectionEnabled;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
        // Every row is rebound, which is what reapplies the footer's visibility.
        notifyDataSetChanged();
    }

    public List<MetaData> getSelectedItems() {
        // This is the live list, so the caller sees later selections through it.
        return selectedItems;
    }

    /**
     * Records the item as chosen or not, after its own flag.
     */
    public void setSelectedItem(MetaData item, int position) {
        // In single selection, every other flagged item is unflagged and redrawn, so its check
        // disappears, and the list is then emptied.
        if (!isMultiSelectionEnabled) {
            for (int i = 0; i < items.size(); i++) {
                if (i != position && items.get(i).isItemSelected()) {
                    items.get(i).setIsItemSelected(false);
                    notifyItemChanged(i);
                }
            }
            selectedItems.clear();
        } else {
            // In multiple selection the item is removed first, so it is never listed twice and
            // drops out when its flag was cleared.
            selectedItems.remove(item);
        }
        if (item.isItemSelected()) {
            selectedItems.add(item);
        }
        // The confirmed row is redrawn so that its check and value match its flag.
        notifyItemChanged(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer. With 5 items, position 4 is the footer; with a
        // single item, that item is the footer.
        return position == items.size() - 1 ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public MetaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == TYPE_FOOTER
                ? R.layout.item_meta_footer : R.layout.item_meta_data, parent, false);
        return new MetaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MetaViewHolder holder, int position) {
        MetaData item = items.get(position);
        // The name is set before the footer check, because the footer shows its name as the
        // example text.
        holder.tvItemName.setText(item.getItemName());
        if (getItemViewType(position) == TYPE_FOOTER) {
            // The footer returns early: it gets no check, no value and no click handler.
            holder.itemView.setVisibility(hasFooter ? View.VISIBLE : View.GONE);
            return;
        }
        // The value appears only for a chosen item whose value is not null and not empty.
        boolean hasValue = item.isItemSelected() && item.getSelectedValue() != null && !item.getSelectedValue().isEmpty();
        holder.tvSelectedValue.setVisibility(hasValue ? View.VISIBLE : View.GONE);
        holder.tvSelectedValue.setText(item.getSelectedValue());
        holder.tvSelectedValue.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        // INVISIBLE keeps the check's space, so the row layout does not shift when the check
        // appears.
        holder.imvCheck.setVisibility(item.isItemSelected() ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, so the item is the one at this row now, not the
            // one bound earlier.
            int current = holder.getAdapterPosition();
            MetaData clicked = items.get(current);
            // In single selection a tap always sets true, so tapping a chosen item keeps it
            // chosen. In multiple selection the tap flips the flag: true becomes false.
            clicked.setIsItemSelected(!isMultiSelectionEnabled || !clicked.isItemSelected());
            listener.onItemSelected(clicked, current);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * One holder class serves both layouts; for the footer, only tvItemName is used.
     */
    static class MetaViewHolder extends RecyclerView.ViewHolder {
        final TextView tvItemName;
        final TextView tvSelectedValue;
        final ImageView imvCheck;

        MetaViewHolder(View itemView) {
            super(itemView);
            tvItemName = itemView.findViewById(R.id.tvItemName);
            tvSelectedValue = itemView.findViewById(R.id.tvSelectedValue);
            imvCheck = itemView.findViewById(R.id.imvCheck);
        }
    }
}
