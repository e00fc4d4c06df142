package com.zalroria.boomerang.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.contacts.EmailContact;
import com.zalroria.boomerang.contacts.EmailContactAutoCompleteTextView;
import com.zalroria.boomerang.contacts.EmailContactsManager;
import com.zalroria.boomerang.contacts.EmailContactsPillboxList;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the guests of an event as pills, with contact suggestions. The "recipients" argument
 * (String[], may be absent) fills the pills when the dialog opens. Done hands the guests to the
 * Listener as their addresses joined by commas, their count and the addresses, and closes.
 */
public class AddGuestDialog extends DialogFragment {

    /**
     * The pills of the last opening; callers read the chosen guests from it.
     */
    public EmailContactsPillboxList toPillboxList;
    private final Listener listener;

    public AddGuestDialog() {
        this(null);
    }

    public AddGuestDialog(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the dialog, the listener is gone, so the dialog closes.
        if (listener == null) {
            dismiss();
        }
    }

    public interface Listener {
        void setGuests(String recipients, int recipientsCount, String[] recipientsArray);
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("AddGuestDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = requireActivity().getLayoutInflater().inflate(R.layout.add_guest_layout, null);
        v.findViewById(R.id.close).setOnClickListener(v1 -> {
            Helper.hideKeyboard(requireActivity(), v1);
            dismiss();
        });

        EmailContactAutoCompleteTextView composeTo = v.findViewById(R.id.compose_to);
        FlowLayout toPillbox = v.findViewById(R.id.toPillboxList);
        toPillboxList = new EmailContactsPillboxList(composeTo, toPillbox, LayoutInflater.from(App.getContext()));
        // Extra addresses first, so suggestions work before the contacts have loaded.
        toPillboxList.init(getExtraAutocompleteAddresses());
        toPillboxList.makeAutoCompleteVisible();
        if (getArguments() != null) {
            toPillboxList.addStringRecipients(getArguments().getStringArray("recipients"));
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 0);
        } else {
            Locator.getEmailContactsManager().asynchronouslyLoadContacts();
            Locator.getEmailContactsManager().getLoadedContacts(list -> {
                list.addAll(getExtraAutocompleteAddresses());
                toPillboxList.init(list);
            });
        }

        TextView done = v.findViewById(R.id.done);
        done.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        done.setOnClickListener(v1 -> {
            Helper.hideKeyboard(requireActivity(), v1);
            // An address still typed in the field counts as a guest.
            toPillboxList.addStringRecipients(new String[]{composeTo.getText().toString()});
            List<EmailAddress> guests = toPillboxList.getEmailAddressesAsList();
            String[] addresses = new String[guests.size()];
            for (int i = 0; i < guests.size(); i++) {
                addresses[i] = guests.get(i).address;
            }
            listener.setGuests(String.join(",", addresses), addresses.length, addresses);
            dismiss();
        });

        Context themeContext = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        return new AlertDialog.Builder(themeContext).setView(v).create();
    }

    /**
     * Extra addresses not already among the contacts, so suggestions list them once.
     */
    private List<EmailContact> getExtraAutocompleteAddresses() {
        List<EmailContact> contacts = new ArrayList<>();
        EmailContactsManager manager = Locator.getEmailContactsManager();
        for (EmailAddress address : manager.getExtraAutocompleteAddresses()) {
            if (manager.getContactFromEmailAddress(address.getAddress()) == null) {
                contacts.add(new EmailContact(address.getName(), address.getAddress(), 0L, 0, null));
            }
        }
        return contacts;
    }
}
