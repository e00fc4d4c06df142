package com.zalroria.boomerang.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.MessageSearchTag;
import com.zalroria.boomerang.util.ConfigUtils;
import com.zalroria.boomerang.util.EmailSearchTag;

import java.util.List;

/**
 * The row of tag chips above the search suggestions. Tapping a chip flips it and reports the new
 * state; the chips the query holds are set again from the query after each change.
 */
public class MessageSearchTagAdapter extends RecyclerView.Adapter<MessageSearchTagAdapter.TagViewHolder> {

    public interface Listener {
        void onTagSelection(boolean isSelected, EmailSearchTag emailSearchTag);
    }

    private final List<MessageSearchTag> tags;
    private final Listener listener;

    public MessageSearchTagAdapter(List<MessageSearchTag> tags, Listener listener) {
        this.tags = tags;
        this.listener = listener;
    }

    public void desellectAllTags() {
        for (MessageSearchTag tag : tags) {
            tag.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Marks the chip of this tag; a tag without a chip changes nothing.
     */
    public void onSelectedTag(EmailSearchTag emailSearchTag) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).getSearchTag() == emailSearchTag) {
                tags.get(i).setSelected(true);
                notifyItemChanged(i);
            }
        }
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_search_tag, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        MessageSearchTag tag = tags.get(position);
        holder.tvTag.setText(tag.getTitle());

        // The chips sit on the theme colour: a selected chip is white with text in the theme
        // colour, the others are outlined in white.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ConfigUtils.dpToPx(16));
        if (tag.isSelected()) {
            background.setColor(Color.WHITE);
            holder.tvTag.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        } else {
            background.setColor(Color.TRANSPARENT);
            background.setStroke(ConfigUtils.dpToPx(1), Color.WHITE);
            holder.tvTag.setTextColor(Color.WHITE);
        }
        holder.tvTag.setBackground(background);

        holder.itemView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            MessageSearchTag clicked = tags.get(adapterPosition);
            clicked.setSelected(!clicked.isSelected());
            notifyItemChanged(adapterPosition);
            listener.onTagSelection(clicked.isSelected(), clicked.getSearchTag());
        });
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTag;

        TagViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTag = itemView.findViewById(R.id.tvTag);
        }
    }
}
