/*
 * Lets the user set up a widget tied to one account and a short name the user types. It reads the
 * widget id from the launching intent, lists every stored account as a row with the first one
 * preselected, and waits for cancel or confirm. makeWidget checks the account and name, stores
 * them under keys ending in the widget id with is_full set to false, and starts UpdateService for
 * that widget. A canceled result is set before anything else, so every exit except a successful
 * makeWidget hands RESULT_CANCELED back to the host.
 */
package com.zalroria.boomerang.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;

public class WidgetConfigLauncher extends AppCompatActivity {

    /**
     * Set by selectAccountOption; it is null only when no account row exists.
     */
    public String selectedAddress = null;
    public boolean unreadOnly = true;

    private int widgetID;

    /**
     * The inbox-name field, read once by makeWidget.
     */
    EditText mEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setBackgroundDrawableResource(R.drawable.theme_background_blue);
        setContentView(R.layout.widget_configure_launcher);

        Fonts.makeRegular((TextView) findViewById(R.id.select_an_account));
        Fonts.makeRegular((TextView) findViewById(R.id.inbox_name_prompt));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras the id keeps its default 0, which equals INVALID_APPWIDGET_ID, so the
            // check below catches both cases.
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Returns blank if user exits activity early
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        setResult(Activity.RESULT_CANCELED, resultValue);

        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish only schedules the close; the rest of onCreate still runs.
            finish();
        }

        final LinearLayout existingAccountLayout = findViewById(R.id.existing_accounts);
        View.OnClickListener accountClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAccountOption((Button) v);
            }
        };

        boolean first = true;
        // One row per stored account; selectAccountOption and nullAllAccounts later read back the
        // address and type tags set here.
        for (String address : Preferences.getAllAccounts()) {
            AccountType accountType = Preferences.getAccountType(address);
            View row = LayoutInflater.from(this).inflate(R.layout.account_selection, null);
            Button account = row.findViewById(R.id.account_selector_option);
            Fonts.makeRegular(account);
            account.setTag(R.id.TAG_WIDGET_OPTION_ADDRESS, address);
            account.setTag(R.id.TAG_WIDGET_OPTION_ADDRESS_TYPE, accountType);
            account.setText(address);
            account.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0,
                    getAccountIcon(accountType, false),
                    0
            );
            // White with alpha 0x88 marks an unselected row; selectAccountOption switches to
            // opaque Color.WHITE.
            account.setTextColor(0x88FFFFFF);
            account.setOnClickListener(accountClick);
            account.setBackgroundResource(R.drawable.transparent_button);
            existingAccountLayout.addView(row);
            // Preselecting the first row means selectedAddress is non-null whenever any account
            // exists.
            if (first) {
                selectAccountOption(account);
                first = false;
            }
        }

        mEdit = findViewById(R.id.inbox_name);

        Button cancel = findViewById(R.id.widget_launcher_config_cancel);
        Fonts.makeRegular(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves with the canceled result from onCreate and stores nothing.
                WidgetConfigLauncher.this.finish();
            }
        });

        Button confirm = findViewById(R.id.widget_launcher_config_confirm);
        Fonts.makeRegular(confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WidgetConfigLauncher.this.makeWidget();

            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString title = new SpannableString(getString(R.string.add_widget));
        title.setSpan(new TypefaceSpan("Lato-Light"), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes like cancel, with a slide animation.
                finish();
                overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Records the row's address, dims all rows through nullAllAccounts, then brightens this one;
     * the dimming must come first or it would undo the highlight.
     */
    private void selectAccountOption(Button optionButton) {
        String address = (String) optionButton.getTag(R.id.TAG_WIDGET_OPTION_ADDRESS);
        AccountType accountType = (AccountType) optionButton.getTag(R.id.TAG_WIDGET_OPTION_ADDRESS_TYPE);
        selectedAddress = address;
        nullAllAccounts();
        optionButton.setTextColor(Color.WHITE);
        optionButton.setCompoundDrawablesWithIntrinsicBounds(
                0, 0,
                getAccountIcon(accountType, true),
                0
        );
    }

    /**
     * Resets each row to translucent text and its _bw icon. It assumes each child of
     * existing_accounts holds an account_selector_option Button, as the rows added in onCreate do.
     */
    protected void nullAllAccounts() {
        LinearLayout accountsLayout = findViewById(R.id.existing_accounts);
        for (int i = 0, count = accountsLayout.getChildCount(); i < count; ++i) {
            Button button = (Button) accountsLayout
                    .getChildAt(i)
                    .findViewById(R.id.account_selector_option);
            AccountType accountType = (AccountType) button
                    .getTag(R.id.TAG_WIDGET_OPTION_ADDRESS_TYPE);
            button.setTextColor(0x88FFFFFF);
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, getAccountIcon(accountType, false), 0);
        }
    }

    /**
     * EXCHANGE picks the Exchange icons and every other type, including null, the Gmail ones;
     * selected chooses the colored icon over the _bw variant.
     */
    private int getAccountIcon(AccountType accountType, boolean selected) {
        if (accountType == AccountType.EXCHANGE) {
            return selected ? R.drawable.exchange_login : R.drawable.exchange_login_bw;
        }
        return selected ? R.drawable.gmail_login : R.drawable.gmail_login_bw;
    }

    /**
     * Saves the widget settings and starts the UpdateService to build the widget.
     */
    public void makeWidget() {
        // Retrieve the text
        String name = mEdit.getText().toString();

        // Verify that they have selected an account and a name
        if (selectedAddress == null || name.length() <= 0) {
            // The name is taken exactly as typed, so spaces count toward its length.
            InAppNotification.showToast(R.string.widget_error_blank_config);
            return;
        }

        // Make sure we have the authentication tokens for the current user
        if (!Preferences.hasAuthenticationToken(selectedAddress)) {
            InAppNotification.showToast(R.string.widget_error_unauthenticated);
            return;
        }

        // The widget name is limited to ten characters
        if (name.length() > 10) {
            // This check comes after the token check, so a long name for an unauthenticated
            // account reports the token error first. For example, "Newsletters" (11 characters) is
            // refused and "Work" passes.
            InAppNotification.showToast(R.string.widget_error_name_length);
            return;
        }


        //Make sure the widget knows that we pressed ok
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        setResult(Activity.RESULT_OK, resultValue);

        // Let us store the account and inbox name in the shared prefs
        SharedPreferences prefs = getSharedPreferences("com.zalroria.boomerang.widget",
                Context.MODE_PRIVATE);
        // Keys end in the widget id; for example, widget 7 stores email_id_7, inbox_name_id_7 and
        // is_full_id_7 = false. No max_emails_id or unread_id key is written here. commit writes
        // synchronously, so the values exist before the service starts.
        prefs.edit()
                .putString("email_id_" + widgetID, selectedAddress)
                .putString("inbox_name_id_" + widgetID, name)
                .putBoolean("is_full_id_" + widgetID, false).commit();


        Intent svc = new Intent(this, UpdateService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        svc.setData(Uri.withAppendedPath(
                Uri.parse("WidgetConfig://widget/id/"),
                String.valueOf(widgetID)));
        startService(svc);
        // Closes with the RESULT_OK set above.
        finish();
    }

}
