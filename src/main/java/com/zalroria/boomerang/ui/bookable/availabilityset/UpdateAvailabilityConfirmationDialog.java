/*
 * Shows the set's name in both the message and the update button, then turns the user's answer
 * into one of two listener calls, or closes on Cancel with no call. The name is read from the
 * arguments in onCreate, before initUI formats it into the text, so it is kept when the fragment
 * is recreated, while the listener is not.
 */
package com.zalroria.boomerang.ui.bookable.availabilityset;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.UpdateAvailabilityActionListener;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;

/**
 * Asks whether edited times update the availability set they came from, which changes every link
 * on that set, or are saved as a new set.
 */
public class UpdateAvailabilityConfirmationDialog extends BaseDialogFragment {

    /**
     * Null after the system recreates the dialog, so both action buttons check it before calling.
     */
    private UpdateAvailabilityActionListener listener;
    /**
     * Defaults to empty so the string formats never receive null.
     */
    private String availabilityName = "";
    private TextView tvMessage;
    private Button btnUpdate;
    private Button btnCreateNew;
    private Button btnCancel;

    /**
     * The name travels in the arguments; the listener only in a field.
     */
    public static UpdateAvailabilityConfirmationDialog newInstance(String availabilityName, UpdateAvailabilityActionListener listener) {
        UpdateAvailabilityConfirmationDialog dialog = new UpdateAvailabilityConfirmationDialog();
        Bundle args = new Bundle();
        args.putString("availability_name", availabilityName);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFullScreen = false;
        if (getArguments() != null) {
            // A missing key or a null name stored by newInstance both come back as the empty
            // default.
            availabilityName = getArguments().getString("availability_name", "");
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.dialog_update_availability;
    }

    @Override
    protected void initUI() {
        tvMessage = view.findViewById(R.id.tvUpdateAvailabilityMessage);
        btnUpdate = view.findViewById(R.id.btnUpdateAvailability);
        btnCreateNew = view.findViewById(R.id.btnCreateNewAvailability);
        btnCancel = view.findViewById(R.id.btnCancelUpdateAvailability);
        // The same name fills the message and the update button's label.
        tvMessage.setText(getString(R.string.update_availability_message, availabilityName));
        btnUpdate.setText(getString(R.string.update_availability, availabilityName));
        int color = ThemeManager.getCurrentMultiSelectDrawerColor();
        btnUpdate.setBackgroundColor(color);
        btnCreateNew.setBackgroundColor(color);
    }

    @Override
    protected void registerUiEvents() {
        btnCancel.setOnClickListener(v -> dismiss());
        btnUpdate.setOnClickListener(v -> {
            // The dialog is dismissed first in both actions; with no listener the tap simply
            // closes it.
            dismiss();
            if (listener != null) {
                listener.onSelectedUpdate();
            }
        });
        btnCreateNew.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onSelectedCreateNew();
            }
        });
    }
}
