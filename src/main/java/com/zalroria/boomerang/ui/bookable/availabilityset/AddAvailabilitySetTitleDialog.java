package com.zalroria.boomerang.ui.bookable.availabilityset;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.NewAvailabilityTitleAddListener;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.util.InAppNotification;

/**
 * Asks for the name of a new availability set. An empty name is refused with a message; a name
 * goes to the listener and the dialog closes.
 */
public class AddAvailabilitySetTitleDialog extends BaseDialogFragment {

    private final NewAvailabilityTitleAddListener listener;
    private EditText etTitle;
    private Button btnSave;
    private Button btnCancel;

    public AddAvailabilitySetTitleDialog() {
        this(null);
    }

    /**
     * The listener is held only in this field.
     */
    public AddAvailabilitySetTitleDialog(NewAvailabilityTitleAddListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the dialog, the listener is gone, so the dialog closes.
        if (listener == null) {
            dismiss();
        }
        isFullScreen = false;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.dialog_add_availability_title;
    }

    @Override
    protected void initUI() {
        etTitle = view.findViewById(R.id.etAvailabilityTitle);
        btnSave = view.findViewById(R.id.btnSaveAvailability);
        btnCancel = view.findViewById(R.id.btnCancelAvailability);
        btnSave.setBackgroundColor(ThemeManager.getCurrentMultiSelectDrawerColor());
    }

    @Override
    protected void registerUiEvents() {
        btnCancel.setOnClickListener(v -> dismiss());
        btnSave.setOnClickListener(v -> {
            String title = etTitle.getText().toString().trim();
            if (title.isEmpty()) {
                InAppNotification.showToast(getString(R.string.please_enter_availability_name));
                return;
            }
            listener.onTitleAdded(title);
            dismiss();
        });
    }
}
