/*
 * Builds a dialog for editing the mobile signature stored for the account address passed in the
 * fragment arguments. The stored signature is loaded into a text field; Save trims it, stores it
 * through Preferences, shows it in the host activity's current signature view, pops a toast and
 * logs an analytics event, while Cancel only closes the dialog and logs. A screen view is reported
 * each time the fragment starts.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;

// The dialog that lets users change their mobile signatures
public class MobileSignatureDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("Mobile Signature Dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must carry an "address" entry; it keys both the read of the current
        // signature and the save.
        final String address = getArguments().getString("address");
        View dialog_view = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_signature, null);
        final EditText signatureText = dialog_view.findViewById(R.id.settings_signature_text);
        Fonts.makeRegular(signatureText);
        signatureText.setText(Preferences.getMobileSignature(address));
        // If the stored text equals the default signature, all of it is selected so typing
        // replaces it; a custom signature instead gets the cursor placed at its end.
        if(Preferences.getMobileSignature(address).equals(getString(R.string.settings_default_signature))) {
            signatureText.setSelection(0, signatureText.getText().length());
        } else {
            signatureText.setSelection(signatureText.getText().length());
        }

        // The builder gets the activity wrapped in the dialog theme from ThemeManager, so the
        // dialog takes that theme rather than the activity's.
        final ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(dialog_view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Trimming means input of only spaces or newlines is stored as an empty
                        // string.
                        String newSignature = signatureText.getText().toString().trim();
                        // The stored value keeps its line breaks, but the preview in the host
                        // activity turns each carriage return or line feed into a space, so "Line
                        // one\nLine two" shows as "Line one Line two"; the activity must contain
                        // that view.
                        Preferences.saveMobileSignature(address, newSignature);
                        ((TextView)getActivity().findViewById(R.id.current_mobile_signature)).setText(newSignature.replaceAll("(\\r|\\n)"," "));
                        String message = getString(R.string.settings_signature_saved);
                        Toast.makeText(getActivity().getApplicationContext(),
                                message,
                                Toast.LENGTH_SHORT)
                                .show();
                        App.getTracker().sendEvent("Account settings", "Saved signature change");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        App.getTracker().sendEvent("Account settings", "Cancelled signature change");
                    }
                });
        final TextView title = dialog_view.findViewById(R.id.signature_title);
        Fonts.makeLight(title);

        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        return alertDialog;
    }
}
