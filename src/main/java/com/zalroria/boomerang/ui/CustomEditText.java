package com.zalroria.boomerang.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that reports every cursor or selection move, which a plain EditText keeps to itself.
 * SearchView uses it to offer suggestions for the tag under the cursor.
 */
public class CustomEditText extends AppCompatEditText {

    public interface SelectionChangeListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    private SelectionChangeListener selectionChangeListener;

    public CustomEditText(@NonNull Context context) {
        super(context);
    }

    public CustomEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSelectionChangeListener(SelectionChangeListener selectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener;
    }

    /**
     * TextView calls this from its own constructor too, before the listener can be set.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectionChanged(selStart, selEnd);
        }
    }
}
