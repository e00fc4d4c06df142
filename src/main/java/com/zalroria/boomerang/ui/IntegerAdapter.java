/*
 * Shows a list of the numbers 1 to size (500 by default) in a RecyclerView, drawing the selected
 * row in black and the rest in grey. The selection is kept as a zero-based position while the
 * listener receives the one-based number, so tapping position 4 shows and reports 5. Tapping a
 * row, setSelection and setSize each redraw the whole list through notifyDataSetChanged.
 */
package com.zalroria.boomerang.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;

public class IntegerAdapter extends  RecyclerView.Adapter<IntegerAdapter.IntegerViewHolder> {

    private final Listener listener;
    /**
     * Zero-based, so the default highlights the row showing 1.
     */
    private int lastSelectedPosition = 0;
    private int size = 500;

    public IntegerAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Takes a zero-based position; a caller holding a displayed number must subtract one first.
     */
    public void setSelection(int selection)
    {
        lastSelectedPosition = selection;
        notifyDataSetChanged();
    }

    public void setSize(int size)
    {
        this.size = size;
        notifyDataSetChanged();
    }

    public int getLastSelectedPosition()
    {
        return lastSelectedPosition;
    }

    @Override
    public IntegerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IntegerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.integer_adapter_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(IntegerViewHolder viewHolder, int position) {
        // The position is captured once here so the click handler reports the row it was bound
        // for.
        final int pos = viewHolder.getAdapterPosition();
        String text = ""+(pos+1);
        viewHolder.tvTitle.setText(text);
        viewHolder.tvTitle.setOnClickListener(view -> {
            // The selection is stored before notifying so the rebind paints the tapped row black
            // and the old one grey.
            lastSelectedPosition = pos;
            listener.setResult(pos+1);
            notifyDataSetChanged();
        });
        // Both branches set a colour because holders are recycled; without the else a reused view
        // would keep a stale black.
        if(lastSelectedPosition == pos)
        {
            viewHolder.tvTitle.setTextColor( viewHolder.itemView.getContext().getResources().getColor(R.color.black,
                    viewHolder.itemView.getContext().getTheme()));
        }
        else {
            viewHolder.tvTitle.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.time_text_grey,
                    viewHolder.itemView.getContext().getTheme()));
        }

    }

    @Override
    public int getItemCount() {
        return size;
    }

    protected static class IntegerViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;


        public IntegerViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }

    public interface Listener {
        /**
         * Receives the one-based number shown on the tapped row.
         */
        void setResult(int counts);
    }
}
