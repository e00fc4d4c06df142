package com.zalroria.boomerang.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * The recipient field beside an EmailContactsPillboxList. Picking a suggestion writes
 * "Autocompleted: " and the contact's address into the field; the pillbox list's text watcher
 * sees that marker and leaves the text alone, because its item click listener makes the pillbox
 * and clears the field right after.
 */
public class EmailContactAutoCompleteTextView extends MultiAutoCompleteTextView {

    static final String AUTOCOMPLETED_MARKER = "Autocompleted: ";

    public EmailContactAutoCompleteTextView(Context context) {
        super(context);
    }

    public EmailContactAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailContactAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        return AUTOCOMPLETED_MARKER + ((EmailContact) selectedItem).getAddress();
    }
}
