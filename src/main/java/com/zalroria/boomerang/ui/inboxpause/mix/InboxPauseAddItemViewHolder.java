/*
 * Builds the trailing "add" row for three inbox pause lists. Each public constructor takes one of
 * three listener types and turns its onClickedAddItem into a Runnable. It then passes that
 * Runnable to the shared private constructor, which sets up the row's text and color.
 */
package com.zalroria.boomerang.ui.inboxpause.mix;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.inboxpause.BatchedDeliveryRvListener;
import com.zalroria.boomerang.callbacks.inboxpause.FocusTimeListener;
import com.zalroria.boomerang.callbacks.inboxpause.WorkHourTimingListener;
import com.zalroria.boomerang.ui.ThemeManager;

/**
 * The trailing "add" row of the inbox pause lists (layout_rv_inbox_pause_add_item): its text is
 * textResId and a tap asks the list's listener for a new item.
 */
public class InboxPauseAddItemViewHolder extends RecyclerView.ViewHolder {

    public InboxPauseAddItemViewHolder(@NonNull View itemView, WorkHourTimingListener listener, @StringRes int textResId) {
        // The method reference is evaluated here, so a null listener throws when the holder is
        // built rather than at the first tap.
        this(itemView, textResId, listener::onClickedAddItem);
    }

    public InboxPauseAddItemViewHolder(@NonNull View itemView, FocusTimeListener listener, @StringRes int textResId) {
        this(itemView, textResId, listener::onClickedAddItem);
    }

    public InboxPauseAddItemViewHolder(@NonNull View itemView, BatchedDeliveryRvListener listener, @StringRes int textResId) {
        this(itemView, textResId, listener::onClickedAddItem);
    }

    /**
     * All three public constructors end here; only the Runnable differs between them.
     */
    private InboxPauseAddItemViewHolder(View itemView, int textResId, Runnable onAdd) {
        super(itemView);
        TextView tvAddItem = itemView.findViewById(R.id.tvAddItem);
        tvAddItem.setText(textResId);
        // The color is read once, when the holder is created, and a recycled holder keeps it.
        tvAddItem.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        // The listener sits on the whole row view, not just the text, so a tap anywhere on the row
        // counts.
        itemView.setOnClickListener(v -> onAdd.run());
    }
}
