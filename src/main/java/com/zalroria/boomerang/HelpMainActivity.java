/*
 * Help hub with two buttons. The FAQ button opens FaqWebViewActivity, and the tutorial button
 * starts FtueActivity. Up and back both close the screen with the slide-down animation that
 * mirrors the slide-up used on entry.
 */
package com.zalroria.boomerang;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.Fonts;

public class HelpMainActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        App.getTracker().sendView("Main Help");
        // As in the other themed screens, the background is reapplied on every start.
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);

        setContentView(R.layout.activity_help_main);

        Button tutorialButton = findViewById(R.id.help_view_tutorial);
        Fonts.makeRegular(tutorialButton);

        View.OnClickListener viewWebHelp =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No URL extra is set, so FaqWebViewActivity falls back to its default help page.
                Intent intent = new Intent(getApplicationContext(), FaqWebViewActivity.class);
                startActivity(intent);
                App.getTracker().sendEvent("Help Page", "Click FAQ");
            }
        };

        Button faqButton = findViewById(R.id.help_faq_button);
        faqButton.setOnClickListener(viewWebHelp);
        Fonts.makeRegular(faqButton);

        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FtueActivity.class);
                // FLAG_ACTIVITY_NO_HISTORY keeps the tutorial out of the back stack once the user
                // navigates away from it, so back from a later screen does not return to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                App.getTracker().sendEvent("Help Page", "Click Tutorial");
            }
        });

        // The padding is given in pixels, so the gap between each button's icon and label is 7 px
        // at any screen density.
        faqButton.setCompoundDrawablePadding(7);
        tutorialButton.setCompoundDrawablePadding(7);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString spannableString = new SpannableString(getString(R.string.title_activity_help));
        spannableString.setSpan(new TypefaceSpan("Lato-Light"), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(spannableString);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Calling overridePendingTransition right after finish replaces the default
                // closing animation with the slide-down pair.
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
