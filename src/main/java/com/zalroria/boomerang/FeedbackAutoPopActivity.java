/*
 * Shows a popup that asks the user to rate the app, with four choices. Each button first reports
 * its choice through sendFeedbackDetailsToServer and then acts: open the store listing, open a
 * prefilled feedback email, postpone, or opt out. The first, second and fourth choices save a
 * response in Preferences. "Ask later" and the back button save the current time as the
 * delayed-feedback time instead. The server request is made only for Gmail-type accounts, and its
 * outcome is only sent to the tracker.
 */
package com.zalroria.boomerang;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.JsonObject;

import java.util.Date;

/**
 * Display popup dialog for user to provide feedback and direct them to Google Play or ComposeEmailActivity
 */
public class FeedbackAutoPopActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
        App.getTracker().sendView("Feedback auto-pop");
    }

    @Override
    public void onBackPressed() {
        // Leaving by back is treated like "ask later": the current time in milliseconds is saved,
        // and no response is saved.
        Preferences.saveUserDelayedFeedbackTime((new Date()).getTime());
        App.getTracker().sendEvent("Feedback auto-pop", "Clicked back button");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_auto_pop);

        TextView title = findViewById(R.id.feedback_title);
        TextView instructions = findViewById(R.id.feedback_instructions);
        Button lovedIt = findViewById(R.id.feedback_option_lovedit);
        Button needsWork = findViewById(R.id.feedback_option_needswork);
        Button askLater = findViewById(R.id.feedback_option_asklater);
        Button dontAsk = findViewById(R.id.feedback_option_dontask);
        Fonts.makeLight(title);
        Fonts.makeRegular(instructions);
        Fonts.makeRegular(lovedIt);
        Fonts.makeRegular(needsWork);
        Fonts.makeRegular(askLater);
        Fonts.makeRegular(dontAsk);

        lovedIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server report goes out before startActivity, so it is attempted even when
                // the store cannot be opened.
                sendFeedbackDetailsToServer("love_it");

                Uri uri = Uri.parse("market://details?id=com.zalroria.boomerang");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException ex) {
                    // A missing store app only produces a toast and a tracker report; the response
                    // is still saved and the popup still closes.
                    InAppNotification.showToast(R.string.error_launch_play_store);
                    App.getTracker().sendException(ex.getMessage(), ex, false);
                }
                // The server receives underscore names such as "love_it", while the saved
                // preference uses hyphenated names such as "love-it". These are two separate sets
                // of values.
                Preferences.saveFeedbackResponse("love-it");
                finish();
                App.getTracker().sendEvent("Feedback auto-pop", "Clicked love it");
                App.getTracker().setCustomDimension(1, "love_it");
            }
        });

        needsWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The compose intent below carries the same extras as the ones built in
                // FeedbackActivity.
                sendFeedbackDetailsToServer("needs_work");

                Intent intent = new Intent(getApplicationContext(), ComposeEmailActivity.class);
                intent.putExtra("com.zalroria.boomerang.ComposeEmailActivity.DraftType", "new");
                intent.putExtra("com.zalroria.boomerang.ComposeEmailActivity.TO", "feedback@mailapp.example");
                intent.putExtra("com.zalroria.boomerang.ComposeEmailActivity.SUBJECT", getString(R.string.feedback_email_subject));
                intent.putExtra("com.zalroria.boomerang.ComposeEmailActivity.BODY", "\n\n" + App.userStatsToString());
                startActivity(intent);
                Preferences.saveFeedbackResponse("needs-work");
                finish();
                App.getTracker().sendEvent("Feedback auto-pop", "Clicked needs work");
                App.getTracker().setCustomDimension(1, "needs_work");
            }
        });

        askLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackDetailsToServer("ask_later");

                // No response is saved here, only the current time, the same as pressing back.
                Preferences.saveUserDelayedFeedbackTime((new Date()).getTime());
                finish();
                App.getTracker().sendEvent("Feedback auto-pop", "Clicked ask later");
            }
        });

        dontAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackDetailsToServer("never_show_again");

                // "never-show-again" is saved as the response itself, in the same preference that
                // holds "love-it" and "needs-work".
                Preferences.saveFeedbackResponse("never-show-again");
                finish();
                App.getTracker().sendEvent("Feedback auto-pop", "Clicked never show again");
            }
        });


    }

    private void sendFeedbackDetailsToServer(String choice) {
        // The address comes from the storage facade, not from Preferences.getCurrentAddress. Its
        // token and account type are the credentials the Network object uses.
        String address = Locator.getStorageFacade().getEmailAddress().getAddress();
        String authToken = Preferences.getAuthenticationToken(address);
        AccountType accountType = Preferences.getAccountType(address);
        Network network = new Network(authToken, accountType);

        // Other account types send no request and log no event.
        if (accountType == AccountType.GMAIL) {
            // The callers pass fixed names made of letters and underscores, and these go into the
            // query string as they are.
            String url = "/android/feedback?feedback_choice=" + choice;

            App.getTracker().sendEvent("Feedback auto-pop", "Send popup feedback to server");
            network.sendRequest(url, new JsonResponse() {
                @Override
                protected void onSuccess(JsonObject response) {
                    App.getTracker().sendEvent("Feedback auto-pop" , "request to server successful");
                }

                @Override
                protected void onError(Exception ex) {
                    // A failure is only recorded as a tracker event whose action is the
                    // exception's text. The user is not told, and nothing is retried.
                    App.getTracker().sendEvent("Feedback auto-pop" , ex.toString());
                }
            });
        }
    }
}
