/*
 * Shows the About screen: a credits text with tappable links, a Lato-Light action-bar title, and
 * the installed version name read from the package manager. Every fifth tap on the version line
 * opens a confirmation dialog. On Yes, that dialog clears the local email database through the
 * storage facade and shows a toast. The open, back and up actions each set slide animations, so
 * leaving the screen reverses the entry transition.
 */
package com.zalroria.boomerang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;

public class AboutActivity extends AppCompatActivity {

    /**
     * Counts taps on the version line for the life of this activity instance. The count is not
     * saved, so recreating the activity resets it to zero.
     */
    private int numberOfTimesVersionNumberClicked = 0;
    /**
     * The check uses the remainder rather than resetting the counter, so the dialog appears on
     * taps 5, 10, 15 and so on.
     */
    private final int whenToDeleteData = 5;

    @Override
    protected void onStart() {
        super.onStart();
        // Set on every start rather than only at creation, so the window uses whichever theme
        // background is current each time the screen comes back.
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
        App.getTracker().sendView("About");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
        setContentView(R.layout.activity_about);
        
        TextView zalroria = findViewById(R.id.about_zalroria_text);
        // LinkMovementMethod makes the links inside this text respond to taps.
        zalroria.setMovementMethod(LinkMovementMethod.getInstance());
        Fonts.makeRegular(zalroria);

        final SpannableString s = new SpannableString(getString(R.string.about_boomerang));
        // The span covers the whole string, so the full title is drawn in Lato-Light.
        s.setSpan(new TypefaceSpan("Lato-Light"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(s);

        TextView versionNumberTextView = findViewById(R.id.version_number);

        // Stays "unknown" if the package lookup fails, because the exception is caught and
        // ignored.
        String versionName = "unknown";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        
        versionNumberTextView.setText("Version: "+versionName);

        // hidden feature for testing database wiping
        versionNumberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberOfTimesVersionNumberClicked++;
                // Triggers on every multiple of whenToDeleteData, so declining the dialog lets it
                // come back after five more taps.
                if (numberOfTimesVersionNumberClicked % whenToDeleteData == 0) {

                    int dialogTheme = ThemeManager.getDialogTheme();
                    ContextThemeWrapper context = new ContextThemeWrapper(AboutActivity.this, dialogTheme);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Because the dialog is not cancelable, back presses and outside taps do not
                    // close it; the user must answer Yes or No. No does nothing beyond closing the
                    // dialog.
                    builder.setMessage("Are you sure you want to clear the local email database?")
                           .setCancelable(false)
                           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                               public void onClick(final DialogInterface dialog, final int id) {
                                   Locator.getStorageFacade().clearLocalStorageForInternalTesting();
                                   InAppNotification.showToast("The local email database has been cleared.");
                               }
                           })
                           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                               public void onClick(final DialogInterface dialog, final int id) {}
                           })
                           .show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so this pair replaces the default exit transition with the reverse
        // slide.
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button finishes this activity rather than navigating to a parent, and
                // uses the same exit animation as back.
                finish();
                overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
