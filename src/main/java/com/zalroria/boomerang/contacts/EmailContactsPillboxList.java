/*
 * Manages an email recipient field where each accepted address becomes a removable pillbox view
 * inside a FlowLayout, beside an autocomplete text field. init wires the adapter and the
 * listeners, and typed text is turned into pillboxes on a trigger character, on Enter, on focus
 * loss or on a dropdown pick. The FlowLayout's children are the single record of recipients: each
 * pillbox carries its EmailContact and the raw input text as view tags, and
 * getEmailAddressesAsList reads them back. Recipients added before init are queued in pendingAdds
 * and replayed at the end of init.
 */
package com.zalroria.boomerang.contacts;

import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.ui.FlowLayout;
import com.zalroria.boomerang.util.Fonts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class EmailContactsPillboxList {

    private EmailContactAutoCompleteTextView autoComplete;
    private FlowLayout pillboxLayout;
    private LayoutInflater mInflater;
    /**
     * Stays false until init has wired the field; while false, addStringRecipients queues instead
     * of building views.
     */
    private boolean isInitd = false;
    /**
     * Holds recipients given before init. It is set to null after init replays them and is not
     * read again, because isInitd stays true.
     */
    private List<String> pendingAdds = new LinkedList<String>();

    /**
     * Only stores the views. No listener or adapter exists until init is called.
     */
    public EmailContactsPillboxList(EmailContactAutoCompleteTextView autoComplete, FlowLayout pillboxLayout, LayoutInflater mInflater) {
        this.autoComplete = autoComplete;
        this.pillboxLayout = pillboxLayout;
        this.mInflater = mInflater;
    }

    public void init(List<EmailContact> contactList) {
        final EmailContactArrayAdapter adapter = new EmailContactArrayAdapter(autoComplete.getContext(), R.layout.contacts_autocomplete, contactList);
        autoComplete.setAdapter(adapter);
        autoComplete.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Bails out when no adapter view is supplied, so the item cast below has a source.
                if (parent == null)
                    return;
                EmailContact contact = (EmailContact) parent.getItemAtPosition(position);
                // A contact whose address already has a pillbox is skipped, but the field is still
                // cleared below.
                if (!isContactAlreadyExist(contact)) {
                    // The raw text typed before the pick becomes the pillbox's user-input tag,
                    // which is restored when the pillbox is tapped.
                    String autoCompleteText = adapter.getLastEnteredText();
                    View pillbox = contactToPillbox(contact, autoCompleteText);
                    pillboxLayout.addView(pillbox);
                }
                autoComplete.setText("");
            }
        });

        autoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String autoCompleteText = autoComplete.getText().toString();
                boolean hasTriggerCharacter = autoCompleteText.endsWith(" ") || autoCompleteText.endsWith(";") || autoCompleteText.endsWith(",") || autoCompleteText.endsWith("\n");
                boolean containsInsertedStuff = autoCompleteText.contains("Autocompleted: ");
                // Text containing the marker "Autocompleted: " is never converted here; it only
                // refilters the dropdown.
                if (hasTriggerCharacter && !containsInsertedStuff) {
                    // A successful conversion calls setText(""), which re-enters this watcher with
                    // empty text and takes the filter branch.
                    createPillboxFromManualInput();
                } else {
                    adapter.getFilter().filter(s);
                }
            }
        });

        autoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the leftover text is converted, and the field is hidden only if
                // nothing remains; makeAutoCompleteVisible undoes this.
                if (!hasFocus) {
                    createPillboxFromManualInput();
                    String autoCompleteText = autoComplete.getText().toString().trim();
                    if (autoCompleteText.length() == 0) {
                        pillboxLayout.removePadding();
                        autoComplete.setVisibility(View.GONE);
                    }
                }
            }
        });

        autoComplete.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    createPillboxFromManualInput();
                    // Returning true consumes Enter, so no newline reaches the field.
                    return true;
                }
                else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DEL) && autoComplete.getText().toString().length() == 0) {
                        // Backspace removes the last pillbox only when the field is already empty,
                        // so normal deletion of typed characters is unaffected.
                        deleteLastPillbox();
                        return true;
                }
                return false;
            }
        });

        // turn any text already in the field into pillboxes
        createPillboxFromManualInput();

        // process pending adds
        isInitd = true;
        // The conversion just above ran while isInitd was still false, so its entries went into
        // pendingAdds; setting the flag first makes this call build them instead of requeueing.
        addStringRecipients(pendingAdds);
        pendingAdds = null;
    }

    /**
     * Linear scan over the current pillboxes, rebuilt on every call.
     */
    private boolean isContactAlreadyExist(EmailContact contact) {
        List<EmailAddress> emails = getEmailAddressesAsList();
        for (EmailAddress email : emails) {
            if (contact.getAddress().equals(email.email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when there are no pillboxes. The cast expects each child to be the pillbox
     * layout's root view.
     */
    private void deleteLastPillbox() {
        int childCount = pillboxLayout.getChildCount();
        if (childCount > 0) {
            RelativeLayout pillbox = (RelativeLayout)pillboxLayout.getChildAt(childCount -1);
            pillboxLayout.removeView(pillbox);
        }
    }

    public void makeAutoCompleteVisible() {
        pillboxLayout.addPadding();
        autoComplete.setVisibility(View.VISIBLE);
    }

    /**
     * Returns a new list in child order, which is insertion order. Every child must carry the
     * contact tag, or getAddress fails on null.
     */
    public List<EmailAddress> getEmailAddressesAsList() {
        List<EmailAddress> emails = new ArrayList<EmailAddress>();
        int childCount = pillboxLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View pillbox = pillboxLayout.getChildAt(i);
            EmailContact contact = (EmailContact) pillbox.getTag(R.id.TAG_PILLBOX_CONTACT_DATA);
            emails.add(new EmailAddress(contact.getAddress(), contact.getName()));
        }
        return emails;
    }

    /**
     * A null array is ignored. Otherwise the array is wrapped as a list and handled by the list
     * overload.
     */
    public void addStringRecipients(String[] sendTo) {
        if (sendTo == null)
            return;
        List<String> recipients = Arrays.asList(sendTo);
        addStringRecipients(recipients);
    }

    /**
     * Null entries and entries with no extractable address are skipped. An entry is a duplicate
     * when an existing address equals it. Known contacts are reused; unknown ones get a new
     * EmailContact with the typed name. The field is cleared only when a pillbox is added.
     */
    public void addStringRecipients(List<String> sendTo) {
        // See the existing comment for the per-entry rules.
        if (sendTo  == null)
            return;

        if (!isInitd) {
            // Entries are queued and built later by init.
            pendingAdds.addAll(sendTo);
            return;
        }

        EmailContactsManager contactsManager = Locator.getEmailContactsManager();
        String contactName;
        String emailString;
        for (String contact : sendTo) {
            if (contact == null) {
                continue;
            }
            contactName = EmailAddress.extractName(contact);
            emailString = EmailAddress.extractEmailAddress(contact);
            if (emailString != null) {
                boolean isDupe = false;
                List<EmailAddress> emails = getEmailAddressesAsList();
                for (EmailAddress email : emails) {
                    if (email.address.equals(emailString)) {
                        isDupe = true;
                        break;
                    }
                }

                if (!isDupe) {
                    // A known contact is reused; an unknown address gets a fresh EmailContact
                    // built from the extracted name.
                    EmailContact emailContact = contactsManager.getContactFromEmailAddress(emailString);
                    if (emailContact == null) {
                        emailContact = new EmailContact(contactName, emailString, 0, 0, null);
                    }
                    // The unsplit entry, leading whitespace included, is kept as the pillbox's
                    // user-input text.
                    View pillbox = contactToPillbox(emailContact, contact);
                    pillboxLayout.addView(pillbox);
                    autoComplete.setText("");
                }
            }
        }
    }

    public void createPillboxFromManualInput() {
        String autoCompleteText = autoComplete.getText().toString();
        String[] entries = autoCompleteText.split(";|,");
        addStringRecipients(entries);
    }

    private View contactToPillbox(final EmailContact contact, String userInputtedEmail) {
        // Inflated with no parent; layout params come from the FlowLayout when it is added.
        final View pillbox = mInflater.inflate(R.layout.email_pillbox_layout, null);
        ImageView thumbnail = pillbox.findViewById(R.id.pillboxThumbnail);
        TextView name = pillbox.findViewById(R.id.pillboxName);
        ImageButton btn = pillbox.findViewById(R.id.pillboxDelete);
        Fonts.makeRegular(name);

        // Removes the pillbox from its current parent, so the recipient drops out of
        // getEmailAddressesAsList.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FlowLayout) pillbox.getParent()).removeView(pillbox);
            }
        });
        // The label shows the name, or the address when the name is null or empty.
        if (TextUtils.isEmpty(contact.getName())) {
            name.setText(contact.getAddress());
        } else {
            name.setText(contact.getName());
        }
        String thumbnailUri = contact.getThumbnailUri();
        if (thumbnailUri != null) {
            Uri u = Uri.parse(thumbnailUri);
            // The thumbnail loads off the UI thread and is set into this pillbox's ImageView when
            // done.
            new ThumbnailDownloaderTask(thumbnail, autoComplete.getContext()).executeParallel(u);
        }

        // Tapping the label moves the recipient back into the field for editing and removes the
        // pillbox.
        pillbox.findViewById(R.id.pillboxNameContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userInputText = (String) pillbox.getTag(R.id.TAG_PILLBOX_USER_INPUTTED_TEXT);
                // Raw text with a comma would be split into several entries on the next
                // conversion, so only the address is restored.
                if (userInputText.indexOf(",") >= 0) {
                    EmailContact contact = (EmailContact) pillbox.getTag(R.id.TAG_PILLBOX_CONTACT_DATA);
                    autoComplete.setText(contact.getAddress());
                } else {
                    autoComplete.setText(userInputText);
                }

                autoComplete.showDropDown();
                // Moves the cursor to the end of the restored text.
                autoComplete.setSelection(autoComplete.getText().length());
                ((FlowLayout) pillbox.getParent()).removeView(pillbox);
            }
        });

        // Both tags are read by getEmailAddressesAsList and by the tap handler above.
        pillbox.setTag(R.id.TAG_PILLBOX_CONTACT_DATA, contact);
        pillbox.setTag(R.id.TAG_PILLBOX_USER_INPUTTED_TEXT, userInputtedEmail);
        return pillbox;
    }

    /**
     * Returns text not yet turned into pillboxes.
     */
    public String getAutoCompleteText() {
        return autoComplete.getText().toString();
    }
}
