package com.zalroria.boomerang.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.zalroria.boomerang.util.Fonts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for an EmailContactAutoCompleteTextView: the contacts whose name, a word of the
 * name, or address starts with the entered text, in the order of the given list. Each row is the
 * given layout, showing the name (the address when the name is empty) in android.R.id.text1 and
 * the address in android.R.id.text2.
 */
public class EmailContactArrayAdapter extends ArrayAdapter<EmailContact> {

    private final int resource;
    private final LayoutInflater inflater;
    /** Every contact; the adapter's own items are the current matches. */
    private final List<EmailContact> allContacts;
    private final Filter filter = new ContactFilter();
    private String lastEnteredText = "";

    /**
     * The list is copied, so it may be shared with other adapters.
     */
    public EmailContactArrayAdapter(Context context, int resource, List<EmailContact> contacts) {
        super(context, resource, new ArrayList<EmailContact>());
        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
        this.allContacts = new ArrayList<>(contacts);
    }

    /**
     * The text the shown suggestions were matched against, as entered (untrimmed).
     */
    public String getLastEnteredText() {
        return lastEnteredText;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(resource, parent, false);
        }
        EmailContact contact = getItem(position);
        TextView name = row.findViewById(android.R.id.text1);
        TextView address = row.findViewById(android.R.id.text2);
        Fonts.makeRegular(name);
        Fonts.makeRegular(address);
        name.setText(TextUtils.isEmpty(contact.getName()) ? contact.getAddress() : contact.getName());
        address.setText(contact.getAddress());
        return row;
    }

    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<EmailContact> matches = new ArrayList<>();
            String prefix = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
            if (prefix.length() > 0) {
                for (EmailContact contact : allContacts) {
                    if (matches(contact, prefix)) {
                        matches.add(contact);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        private boolean matches(EmailContact contact, String prefix) {
            if (contact.getAddress().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                return true;
            }
            String name = contact.getName().toLowerCase(Locale.ROOT);
            if (name.startsWith(prefix)) {
                return true;
            }
            for (String word : name.split("\\s+")) {
                if (word.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs on the UI thread, so lastEnteredText always belongs to the suggestions on screen.
         */
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            lastEnteredText = constraint == null ? "" : constraint.toString();
            setNotifyOnChange(false);
            clear();
            addAll((List<EmailContact>) results.values);
            notifyDataSetChanged();
        }
    }
}
