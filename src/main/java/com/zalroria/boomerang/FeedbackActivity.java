/*
 * Asks the user to rate the app with two choices. "Loved it" opens the app's store listing through
 * a market: URI. "Needs work" opens ComposeEmailActivity with a feedback address, a subject and
 * the user's stats already filled in. Both choices save the answer to Preferences, finish this
 * screen and record the choice as custom dimension 1 in the tracker. Up and back only close the
 * screen with a slide-down animation and save nothing.
 */
package com.zalroria.boomerang;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;

public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
        App.getTracker().sendView("Feedback");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
        setContentView(R.layout.activity_feedback);

        TextView tv = findViewById(R.id.feedback_instructions);
        Button lovedIt = findViewById(R.id.feedback_option_lovedit);
        Button needsWork = findViewById(R.id.feedback_option_needswork);
        Fonts.makeRegular(tv);
        Fonts.makeRegular(lovedIt);
        Fonts.makeRegular(needsWork);

        lovedIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no installed app handles the market: URI, startActivity throws
                // ActivityNotFoundException. The user then sees a toast and the exception is sent
                // to the tracker.
                Uri uri = Uri.parse("market://details?id=com.zalroria.boomerang");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException ex) {
                    InAppNotification.showToast(R.string.error_launch_play_store);
                    App.getTracker().sendException(ex.getMessage(), ex, false);
                }
                // Saving, finishing and tracking run whether or not the store opened.
                Preferences.saveFeedbackResponse("love-it");
                finish();
                overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
                App.getTracker().sendEvent("Feedback", "Clicked love it");
                App.getTracker().setCustomDimension(1, "love_it");
            }
        });
        needsWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ComposeEmailActivity.class);
                // The extras are keyed by full string names, and ComposeEmailActivity has to read
                // these same keys and the draft type "new" for the draft to be prefilled.
                intent.putExtra("com.zalroria.boomerang.ComposeEmailActivity.DraftType", "new");
                intent.putExtra("com.zalroria.boomerang.ComposeEmailActivity.TO", "feedback@mailapp.example");
                intent.putExtra("com.zalroria.boomerang.ComposeEmailActivity.SUBJECT", getString(R.string.feedback_email_subject));
                // The body holds two empty lines followed by the text from App.userStatsToString.
                intent.putExtra("com.zalroria.boomerang.ComposeEmailActivity.BODY", "\n\n" + App.userStatsToString());
                // The compose screen is started before this one finishes, so the user lands on the
                // draft, not on the screen below this one.
                startActivity(intent);
                Preferences.saveFeedbackResponse("needs-work");
                finish();
                App.getTracker().sendEvent("Feedback", "Clicked needs work");
                App.getTracker().setCustomDimension(1, "needs_work");
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString spannableString = new SpannableString(getString(R.string.title_activity_feedback));
        spannableString.setSpan(new TypefaceSpan("Lato-Light"), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(spannableString);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes without recording any answer and uses the reverse slide animation.
                finish();
                overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }
}
