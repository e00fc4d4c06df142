/*
 * Lets the user set up a widget that lists one account's inbox. It reads the widget id the host
 * passed in, lists every stored account as a tappable row with the first one preselected, and
 * offers a message-count spinner and an unread-only switch. The chosen values live in the public
 * fields until the confirm button calls makeWidget, which checks them, stores them in the shared
 * widget preferences under keys ending in the widget id, and starts UpdateService for that id. A
 * canceled result is set first, so leaving by cancel, the up button or back gives the host
 * RESULT_CANCELED; only a successful makeWidget replaces it with RESULT_OK.
 */
package com.zalroria.boomerang.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.ConfigUtils;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;

public class WidgetConfigFull extends AppCompatActivity {

    /**
     * Address of the highlighted row, set by selectAccountOption; it stays null when there are no
     * accounts, and makeWidget rejects that.
     */
    public String selectedAddress = null;
    public String bigSelect = null;
    /**
     * Rows per widget; it starts at 5 to match spinner index 0 and is overwritten by the spinner
     * listener.
     */
    public int selectedNumber = 5;
    public boolean unreadOnly = false;

    private int widgetID;

    /**
     * Spinner labels; the switch in onItemSelected maps each index to the same number, so the two
     * must change together.
     */
    private static final String[] items = {
            "5",
            "10",
            "15",
            "30",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setBackgroundDrawableResource(R.drawable.theme_background_blue);
        setContentView(R.layout.widget_configure_full);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras the field keeps its default 0, the same value as
            // INVALID_APPWIDGET_ID, so the check below catches both cases.
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Fonts.makeRegular((TextView) findViewById(R.id.select_an_account));
        Fonts.makeRegular((TextView) findViewById(R.id.settings));
        Fonts.makeRegular((TextView) findViewById(R.id.widget_max_email_prompt));
        Fonts.makeRegular((TextView) findViewById(R.id.widget_display_unread_prompt));

        Intent resultValue = new Intent();

        // Returns blank if user exits activity early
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
                // Every row shares this listener; the clicked view is the account Button, which
                // carries its address and type as tags.
                selectAccountOption((Button) v);
            }
        };

        boolean first = true;
        for (String address : Preferences.getAllAccounts()) {
            AccountType accountType = Preferences.getAccountType(address);
            // Each account gets its own inflated row; nullAllAccounts later expects every child of
            // existing_accounts to contain an account_selector_option button.
            View row = LayoutInflater.from(this).inflate(R.layout.account_selection, null);
            Button account = row.findViewById(R.id.account_selector_option);
            Fonts.makeRegular(account);
            // These tags are the only link from a row back to its account; selectAccountOption and
            // nullAllAccounts read them.
            account.setTag(R.id.TAG_WIDGET_OPTION_ADDRESS, address);
            account.setTag(R.id.TAG_WIDGET_OPTION_ADDRESS_TYPE, accountType);
            account.setText(address);
            account.setCompoundDrawablesWithIntrinsicBounds(0, 0, getAccountIcon(accountType, false), 0);
            // White with alpha 0x88 marks an unselected row; selectAccountOption switches to
            // opaque Color.WHITE.
            account.setTextColor(0x88FFFFFF);
            account.setOnClickListener(accountClick);
            account.setBackgroundResource(R.drawable.transparent_button);
            existingAccountLayout.addView(row);
            // Preselecting the first account means selectedAddress is set whenever at least one
            // account exists.
            if (first) {
                selectAccountOption(account);
                first = false;
            }
        }

        Spinner spinner = findViewById(R.id.max_email_spinner);
        Drawable background = spinner.getPopupBackground();
        // Tints the dropdown popup's background with the locDisclosureBtnNo color before putting
        // it back on the spinner.
        background.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.locDisclosureBtnNo)));
        spinner.setPopupBackgroundDrawable(background);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.widget_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.widget_spinner_dropdown);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Index-to-count mapping for items: 0 gives 5, 1 gives 10, 2 gives 15, 3 gives 30;
                // any other index leaves selectedNumber unchanged.
                switch (pos) {
                    case 0:
                        selectedNumber = 5;
                        break;
                    case 1:
                        selectedNumber = 10;
                        break;

                    case 2:
                        selectedNumber = 15;
                        break;
                    case 3:
                        selectedNumber = 30;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Tablets start at index 2 (15 rows) and other devices at index 0 (5 rows); the listener
        // sets selectedNumber from that index once the spinner reports the selection.
        spinner.setSelection(ConfigUtils.isTablet() ? 2 : 0);

        CompoundButton unreadSwitch = findViewById(R.id.display_unread_switch);
        unreadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                unreadOnly = isChecked;
            }
        });
        // Starts unchecked, matching unreadOnly's initial false.
        unreadSwitch.setChecked(false);

        Button cancel = findViewById(R.id.widget_full_config_cancel);
        Fonts.makeRegular(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with the canceled result set in onCreate, so no settings are stored.
                WidgetConfigFull.this.finish();
            }
        });

        Button confirm = findViewById(R.id.widget_full_config_confirm);
        Fonts.makeRegular(confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WidgetConfigFull.this.makeWidget();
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
                // The up button closes like cancel, with a slide animation, and leaves the
                // canceled result in place.
                finish();
                overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Makes the given row the only highlighted one. It records the row's address, dims every row,
     * then brightens this one and swaps in the colored icon; the dimming comes first so it does
     * not reset the brightened row.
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
     * Returns every row to the unselected look: translucent text and the _bw icon for its account
     * type. Each child is cast to a row holding an account_selector_option Button, which holds as
     * long as rows are added only by onCreate's loop.
     */
    private void nullAllAccounts() {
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
     * Saves the widget settings and starts the UpdateService to build the widget.
     */
    public void makeWidget() {

        // With no account rows nothing was ever selected; a toast is shown and the activity stays
        // open with its canceled result.
        if (selectedAddress == null) {
            InAppNotification.showToast(R.string.widget_error_blank_config);
            return;
        }

        // An account without a stored authentication token is refused the same way.
        if (!Preferences.hasAuthenticationToken(selectedAddress)) {
            InAppNotification.showToast(R.string.widget_error_unauthenticated);
            return;
        }

        // Make sure the widget knows that we pressed ok
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        setResult(Activity.RESULT_OK, resultValue);

        // Store the account, max email count and unread setting in the shared prefs
        SharedPreferences prefs = getSharedPreferences("com.zalroria.boomerang.widget",
                Context.MODE_PRIVATE);
        // Keys carry the widget id, so several widgets keep separate settings. For example, widget
        // 42 gets email_id_42, max_emails_id_42, unread_id_42 and is_full_id_42 = true. commit
        // writes synchronously, so the values are stored before the service is started.
        prefs.edit()
                .putString("email_id_" + widgetID, selectedAddress)
                .putInt("max_emails_id_" + widgetID, selectedNumber)
                .putBoolean("unread_id_" + widgetID, unreadOnly)
                .putBoolean("is_full_id_" + widgetID, true)
                .commit();

        Intent svc = new Intent(this, UpdateService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        svc.setData(Uri.withAppendedPath(
                Uri.parse("WidgetConfig://widget/id/"), String
                        .valueOf(widgetID)));
        startService(svc);
        finish();
    }

    /**
     * EXCHANGE accounts get the Exchange icons and every other type, null included, gets the Gmail
     * icons; selected picks the colored icon, otherwise the _bw variant.
     */
    private int getAccountIcon(AccountType accountType, boolean selected) {
        if (accountType == AccountType.EXCHANGE) {
            return selected ? R.drawable.exchange_login : R.drawable.exchange_login_bw;
        }
        return selected ? R.drawable.gmail_login : R.drawable.gmail_login_bw;
    }

}
