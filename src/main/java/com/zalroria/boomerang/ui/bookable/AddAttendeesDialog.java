/*
 * Dialog for picking meeting guests by email: it seeds a pillbox list with the recipients from its
 * arguments, offers autocomplete from extra addresses and, when contact permission is held, from
 * loaded device contacts, and on Done hands the chosen addresses to a listener. getNewInstance
 * stores the recipients in the arguments, onCreate reads them back, and initUI builds the pillbox
 * list from them. The Done handler first commits any text still in the input field as one more
 * recipient, then builds a comma-joined address string, a count and a list of contact objects for
 * the listener.
 */
package com.zalroria.boomerang.ui.bookable;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.contacts.EmailContact;
import com.zalroria.boomerang.contacts.EmailContactAutoCompleteTextView;
import com.zalroria.boomerang.contacts.EmailContactsManager;
import com.zalroria.boomerang.contacts.EmailContactsPillboxList;
import com.zalroria.boomerang.models.BookableEmailContact;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.ui.FlowLayout;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class AddAttendeesDialog extends BaseDialogFragment {
    /**
     * Read from the arguments in onCreate; stays null when no arguments were set, in which case
     * initUI adds no starting pills.
     */
    private ArrayList<BookableEmailContact> recipients;
    /**
     * Created in initUI and re-initialised by populateAutocomplete once contacts load; the Done
     * handler reads the picked addresses from it.
     */
    public EmailContactsPillboxList toPillboxList;
    /**
     * Set only through the one-argument constructor; the no-argument constructor leaves it null,
     * which onCreate takes as the signal to dismiss.
     */
    private final Listener listener;

    public AddAttendeesDialog() {
        this(null);
    }

    public AddAttendeesDialog(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void setGuests(String guests, int numOfGuest, ArrayList<BookableEmailContact> bookableEmailContacts);
    }

    /**
     * The recipients go into the argument bundle under "recipients", which onCreate reads back;
     * the listener is held only in the field, not in the bundle.
     */
    public static AddAttendeesDialog getNewInstance(ArrayList<BookableEmailContact> bookableEmailContacts, final Listener listener) {
        AddAttendeesDialog fragment = new AddAttendeesDialog(listener);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("recipients", bookableEmailContacts);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the dialog, the listener is gone, so the dialog closes.
        if (listener == null) {
            dismiss();
        }
        if (getArguments() != null) {
            recipients = getArguments().getParcelableArrayList("recipients");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("Add Attendees Dialog");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void registerUiEvents() {
    }

    @Override
    protected void initUI() {

        ImageView back = view.findViewById(R.id.close);
        // Hides the soft keyboard opened for the input field before the dialog goes away.
        back.setOnClickListener(v -> {
            Helper.hideKeyboard(requireActivity(), v);
            dismiss();
        });
        LayoutInflater inflater = LayoutInflater.from(App.getContext());
        EmailContactAutoCompleteTextView composeTo = view.findViewById(R.id.compose_to);
        FlowLayout toPillbox = view.findViewById(R.id.toPillboxList);
        toPillboxList = new EmailContactsPillboxList(composeTo, toPillbox, inflater);
        // The list is first set up with only the extra addresses so autocomplete works at once;
        // populateAutocomplete later re-inits it with device contacts added.
        List<EmailContact> extraAutocompleteContacts = getExtraAutocompleteAddresses();
        toPillboxList.init(extraAutocompleteContacts);
        toPillboxList.makeAutoCompleteVisible();

        if (recipients != null) {
            String[] emails = getEmailRecipients();
            toPillboxList.addStringRecipients(emails);
        }
        // Without READ_CONTACTS granted, the dialog asks for it and does not load device contacts
        // here, so autocomplete keeps just the extra addresses from the earlier init.
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 0);
        } else {
            populateAutocomplete();
        }

        TextView done = view.findViewById(R.id.done);
        done.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        done.setOnClickListener(v -> {
            Helper.hideKeyboard(requireActivity(), view);

            // Commits text still typed in the field as a recipient, so an address typed but not
            // yet turned into a pill is not lost.
            toPillboxList.addStringRecipients(new String[]{composeTo.getText().toString()});
            ArrayList<BookableEmailContact> bookableEmailContacts = new ArrayList<>();
            StringBuilder strGuest = new StringBuilder();
            if (toPillboxList.getEmailAddressesAsList().size() > 1) {
                for (int i = 0; i < toPillboxList.getEmailAddressesAsList().size(); i++) {
                    bookableEmailContacts.add(new BookableEmailContact(((EmailAddress) toPillboxList.getEmailAddressesAsList().get(i)).address, ((EmailAddress) toPillboxList.getEmailAddressesAsList().get(i)).getName()));
                    if (i != 0) {
                        strGuest.append(",");
                    }
                    strGuest.append(((EmailAddress) toPillboxList.getEmailAddressesAsList().get(i)).address);
                }
            } else if (toPillboxList.getEmailAddressesAsList().size() == 1) {
                bookableEmailContacts.add(new BookableEmailContact(((EmailAddress) toPillboxList.getEmailAddressesAsList().get(0)).address, ((EmailAddress) toPillboxList.getEmailAddressesAsList().get(0)).getName()));
                strGuest.append(((EmailAddress) toPillboxList.getEmailAddressesAsList().get(0)).address);
            }
            listener.setGuests(strGuest.toString(), toPillboxList.getEmailAddressesAsList().size(), bookableEmailContacts);
            dismiss();
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.add_guest_layout;
    }

    private String[] getEmailRecipients() {
        String[] recArray = new String[recipients.size()];
        int i = 0;
        for (BookableEmailContact recipient : recipients) {
            if (recipient.displayName == null || recipient.displayName.isEmpty()) {
                recArray[i++] = recipient.email;
            } else {
                recArray[i++] = recipient.displayName + "<" + recipient.email + ">";
            }
        }
        return recArray;
    }

    /**
     * Keeps only extra addresses that the contacts manager does not already resolve to a contact,
     * so autocomplete does not list a known contact twice; each is wrapped with 0L, 0 and null for
     * the other EmailContact arguments.
     */
    private List<EmailContact> getExtraAutocompleteAddresses() {
        List<EmailContact> ret = new ArrayList<EmailContact>();
        EmailContactsManager manager = Locator.getEmailContactsManager();
        for (EmailAddress address : manager.getExtraAutocompleteAddresses()) {
            if (manager.getContactFromEmailAddress(address.getAddress()) == null) {
                ret.add(new EmailContact(address.getName(), address.getAddress(),
                        0L, 0, null));
            }
        }
        return ret;
    }

    /**
     * Starts the asynchronous contact load, then in the callback appends the extra addresses to
     * the loaded list and re-inits the pillbox list with the combined set.
     */
    private void populateAutocomplete() {
        Locator.getEmailContactsManager().asynchronouslyLoadContacts();
        Locator.getEmailContactsManager().getLoadedContacts(list -> {
            list.addAll(getExtraAutocompleteAddresses());
            toPillboxList.init(list);
        });
    }
}
