/*
 * Lets the user choose which folder archived mail goes to for the current account, either through
 * a folder-picker dialog or by taking the default folder. The choose button passes the current
 * address to ArchiveFolderDialogFragment, which reports back through onFinishArchiveDialog. The
 * default button writes the default folder to Preferences itself. Every way out, including
 * confirming the leave prompt, finishes with RESULT_OK and the launching intent, so the caller
 * gets the same result code whatever happened here.
 */
package com.zalroria.boomerang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentManager;

import com.zalroria.boomerang.ui.ArchiveFolderDialogFragment;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;

/**
 * Displays activity to user via which the user simply chooses the archive folder.
 */
public class ExchangeArchiveFolder extends AppCompatActivity implements ArchiveFolderDialogFragment.ArchiveFolderDialogListener {

    @Override
    protected void onStart() {
        super.onStart();
        // The background is taken from ThemeManager on each start, not only at creation, so it is
        // reapplied whenever the activity becomes visible again.
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
        App.getTracker().sendView("Exchange Archive");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
        setContentView(R.layout.activity_exchange_archive_folder);
        SpannableString spannableString = new SpannableString(getString(R.string.title_activity_exchange_archive_folder));
        // The span runs from index 0 to the string's length, so the whole action bar title gets
        // the one typeface.
        spannableString.setSpan(new TypefaceSpan("Lato-Light"), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView archiveInstruction = findViewById(R.id.archiveInstruction);
        TextView archiveDescription = findViewById(R.id.archiveDescription);

        Fonts.makeRegular(archiveInstruction);
        Fonts.makeRegular(archiveDescription);

        ActionBar actionBar = getSupportActionBar();
        // The home icon is hidden but Up is enabled; tapping it reaches onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(spannableString);

        //Choose archive folder button
        Button leisureFolderButton = findViewById(R.id.exchangeArchiveChooseButton);
        leisureFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read when the button is clicked and handed to the dialog as its
                // "address" argument, so the dialog works on whichever account is current at that
                // moment.
                String address = Preferences.getCurrentAddress();
                Bundle args = new Bundle();
                args.putString("address", address);
                FragmentManager fragmentManager = getSupportFragmentManager();
                ArchiveFolderDialogFragment alertDialog = new ArchiveFolderDialogFragment();
                alertDialog.setArguments(args);
                // The localized archive-folder string doubles as the fragment's tag in the
                // fragment manager.
                alertDialog.show(fragmentManager, getString(R.string.settings_archive_folder));
                App.getTracker().sendEvent("Exchange Archive", "Change archive folder");
            }
        });
        Fonts.makeRegular(leisureFolderButton);

        //Choose Default Button
        Button chooseDefaultButton = findViewById(R.id.exchangeArchiveChooseDefaultButton);
        chooseDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On this path the choice is saved here, before the activity closes; with the
                // dialog, nothing is written by this activity.
                Preferences.saveArchiveFolder(Preferences.getCurrentAddress(), Preferences.DEFAULT_EXCHANGE_ARCHIVED_FOLDER);
                setResult(RESULT_OK, getIntent());
                finish();
                // Called after finish so the slide-down replaces the default closing animation.
                overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                App.getTracker().sendEvent("Exchange Archive", "Choose default archive");
            }
        });
        Fonts.makeRegular(chooseDefaultButton);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen at once; the user has to confirm in showCancelDialog.
        showCancelDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showCancelDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The dialog calls this when it is done. The address it passes is not used here; the activity
     * only returns RESULT_OK to its caller.
     */
    @Override
    public void onFinishArchiveDialog(String address) {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private void showCancelDialog() {
        // The builder gets a context wrapped in the current dialog theme so the prompt matches it.
        // There is only a positive button, and the dialog is cancelable, so tapping outside or
        // pressing back dismisses it and leaves this screen open.
        new AlertDialog.Builder(new ContextThemeWrapper(ExchangeArchiveFolder.this, ThemeManager.getDialogTheme()))
                .setMessage(R.string.exchange_archive_button_exit)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                })
                .show();
    }
}
