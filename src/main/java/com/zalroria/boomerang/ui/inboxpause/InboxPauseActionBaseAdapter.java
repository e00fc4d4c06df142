package com.zalroria.boomerang.ui.inboxpause;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Base of the inbox pause schedule lists. Rows below itemList.size() show an item and have view
 * type TYPE_ITEM; a subclass that counts one row more gets a trailing "add" row of TYPE_ADD.
 */
public abstract class InboxPauseActionBaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_ADD = 0;
    public static final int TYPE_ITEM = 1;

    protected ArrayList<T> itemList = new ArrayList<>();

    @Override
    public int getItemViewType(int position) {
        return position < itemList.size() ? TYPE_ITEM : TYPE_ADD;
    }
}
