/*
 * Builds the main settings screen and handles account removal. Each resume inflates the layout
 * again. It fills the general settings rows from Preferences, and each row opens a dialog fragment
 * when clicked. It then adds one block of buttons for every previously signed-in address not
 * marked removed. Contact thumbnails load asynchronously onto those blocks, grayed out for
 * accounts without a token. Account settings either open directly or go through a sign-in for
 * result that onActivityResult completes, while removeAccount clears the account's stored state,
 * picks another current account and returns to the account type selector.
 */
package com.zalroria.boomerang;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalroria.boomerang.contacts.EmailContact;
import com.zalroria.boomerang.contacts.ThumbnailDownloaderTask;
import com.zalroria.boomerang.ui.AutoAdvanceSettingsDialogFragment;
import com.zalroria.boomerang.ui.FontSizeSettingsDialogFragment;
import com.zalroria.boomerang.ui.RemoveAccountConfirmation;
import com.zalroria.boomerang.ui.SwipeSettingDialogFragment;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.ui.UnifiedInboxSettingsFragment;
import com.zalroria.boomerang.unified.InboxType;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.widget.WidgetProviderFull;
import com.zalroria.boomerang.widget.WidgetProviderLauncher;

import java.util.ArrayList;
import java.util.List;

public class SettingsMainActivity extends AppCompatActivity {
    /**
     * Left padding in pixels, since setPadding takes pixels, shared by the general setting buttons
     * and the per-account buttons so their text lines up.
     */
    private int menu_indent = 60;

    /*
     * The size of the image icons.
     */
    private int avatar_width = 27;

    /**
     * Runs on every start, so the screen view is reported each time it becomes visible and the
     * window background follows whatever theme is current.
     */
    @Override
    protected void onStart() {
        super.onStart();
        App.getTracker().sendView("Main settings");
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout is inflated again on every resume, so the preference labels and the account
        // list are rebuilt from current Preferences, and account rows added on an earlier resume
        // go away with the old view tree instead of being appended twice.
        setContentView(R.layout.activity_settings_main);
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);

        TextView settings_general_header = findViewById(R.id.settings_general_header);
        Fonts.makeRegular(settings_general_header);

        // what we'll eventually display under general settings
        String current_swipe_right_pref = Preferences.getRightSwipeAction();
        // translateSwipePrefToReadable and translateAutoAdvancePrefToReadable call equals on these
        // values, so the swipe and auto-advance preferences must not be null here; the font size
        // one may be.
        String current_swipe_left_pref = Preferences.getLeftSwipeAction();
        String current_auto_advance_pref = Preferences.getAutoAdvanceAction();
        String current_font_size_pref = Preferences.getFontSize();

        // grab all of the views that display text under a setting
        TextView current_swipe_right = findViewById(R.id.current_setting_swipe_right);
        TextView current_swipe_left = findViewById(R.id.current_setting_swipe_left);
        TextView current_auto_advance = findViewById(R.id.current_setting_auto_advance);
        TextView current_font_size = findViewById(R.id.current_setting_font_size);

        // set everything to regular font weight
        Fonts.makeRegular(current_swipe_right);
        Fonts.makeRegular(current_swipe_left);
        Fonts.makeRegular(current_auto_advance);
        Fonts.makeRegular(current_font_size);

        // apply the appropriate settings
        current_swipe_right.setText(translateSwipePrefToReadable(current_swipe_right_pref));
        current_swipe_left.setText(translateSwipePrefToReadable(current_swipe_left_pref));
        current_auto_advance.setText(translateAutoAdvancePrefToReadable(current_auto_advance_pref));
        // translateFontSize returns a string resource id rather than text, so this resolves
        // through the setText(int) overload.
        current_font_size.setText(translateFontSize(current_font_size_pref));

        // setup swipe left click listener
        View.OnClickListener settings_left_swipe_listener = new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The "left" flag tells the shared dialog fragment which swipe direction it edits;
                // the right swipe listener below passes false.
                bundle.putBoolean("left", true);
                SwipeSettingDialogFragment newFrag = new SwipeSettingDialogFragment();
                newFrag.setArguments(bundle);
                newFrag.show(getSupportFragmentManager(), getString(R.string.settings_left_swipe));
                App.getTracker().sendEvent("Main settings", "Click left swipe");
            }
        };
        Button leftSwipe = findViewById(R.id.settings_general_left_swipe);
        leftSwipe.setOnClickListener(settings_left_swipe_listener);
        // The same listener goes on both the row button and the text showing its current value, so
        // tapping either opens the dialog.
        current_swipe_left.setOnClickListener(settings_left_swipe_listener);

        // setup swipe right click listener
        View.OnClickListener settings_right_swipe_listener = new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("left", false);
                SwipeSettingDialogFragment newFrag = new SwipeSettingDialogFragment();
                newFrag.setArguments(bundle);
                newFrag.show(getSupportFragmentManager(), getString(R.string.settings_right_swipe));
                App.getTracker().sendEvent("Main settings", "Click right swipe");
            }
        };
        Button rightSwipe = findViewById(R.id.settings_general_right_swipe);
        rightSwipe.setOnClickListener(settings_right_swipe_listener);
        current_swipe_right.setOnClickListener(settings_right_swipe_listener);

        // setup auto advance click listener
        View.OnClickListener settings_auto_advance_listener = new View.OnClickListener() {
            public void onClick(View v) {
                AutoAdvanceSettingsDialogFragment newFrag = new AutoAdvanceSettingsDialogFragment();
                newFrag.show(getSupportFragmentManager(), getString(R.string.auto_advance_settings));
                App.getTracker().sendEvent("Main settings", "Click auto-advance settings");
            }
        };
        // add click listener for auto advance
        Button autoAdvance = findViewById(R.id.settings_general_auto_advance);
        autoAdvance.setOnClickListener(settings_auto_advance_listener);
        current_auto_advance.setOnClickListener(settings_auto_advance_listener);

        // add click listener for main font-size setting
        View.OnClickListener settings_font_size_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontSizeSettingsDialogFragment newFrag = new FontSizeSettingsDialogFragment();
                newFrag.show(getSupportFragmentManager(), "font-size-id");
                App.getTracker().sendEvent("Main settings", "Click font-size settings");
            }
        };
        Button fontSize = findViewById(R.id.settings_general_font_size);
        fontSize.setOnClickListener(settings_font_size_listener);
        current_font_size.setOnClickListener(settings_font_size_listener);

        // setup font-weight for each main setting
        Fonts.makeRegular(leftSwipe);
        Fonts.makeRegular(rightSwipe);
        Fonts.makeRegular(autoAdvance);
        Fonts.makeRegular(fontSize);

        // Swipe rows get text offset menu_indent plus icon plus 7 px, while auto-advance and font
        // size get menu_indent plus 10 plus icon plus 17 px, so those two rows start 20 px further
        // in beyond any icon width difference.
        leftSwipe.setPadding(menu_indent, 0, 0, 0);
        rightSwipe.setPadding(menu_indent, 0, 0, 0);
        autoAdvance.setPadding(menu_indent + 10, 0, 0, 0);
        fontSize.setPadding(menu_indent + 10, 0, 0, 0);

        leftSwipe.setCompoundDrawablePadding(7);
        rightSwipe.setCompoundDrawablePadding(7);
        autoAdvance.setCompoundDrawablePadding(17);
        fontSize.setCompoundDrawablePadding(17);

        // add all of the accounts
        LinearLayout individual_accounts_layout = findViewById(R.id.view_individual_accounts);
        // Account rows start after the children the layout already holds. Each row's index doubles
        // as its view id and is handed to the removal confirmation.
        int index = individual_accounts_layout.getChildCount();
        final List<String> addresses = getAddresses();
        for (String address : addresses) {
            boolean hasToken = Preferences.hasAuthenticationToken(address);
            boolean removed = Preferences.getRemovedStatus(address);

            // Removed addresses are skipped entirely, while addresses without a token are still
            // listed, with a dimmed label and the sign-in variant of the settings button.
            if (!removed)
                addAddressButton(individual_accounts_layout, index++, address, hasToken);
        }

        // Assumes the activity theme supplies an action bar; the up arrow is shown and handled in
        // onOptionsItemSelected.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        final SpannableString actionBarTitle = new SpannableString(getString(R.string.title_activity_main_settings));
        // The span covers the whole title, from 0 to its length, so every character uses the
        // Lato-Light face.
        actionBarTitle.setSpan(new TypefaceSpan("Lato-Light"), 0, actionBarTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(actionBarTitle);

        initUnifiedInboxViews();
    }

    /**
     * The unified inbox entry only makes sense with several accounts: with one authenticated
     * account the count is 1 and the row is GONE, with two or more it is shown and opens the
     * unified inbox dialog.
     */
    private void initUnifiedInboxViews() {
        View container = findViewById(R.id.view_unified_inbox);
        int numAccounts = Preferences.getAuthenticatedAccounts().length;
        if (numAccounts > 1) {
            container.setVisibility(View.VISIBLE);
            container.setOnClickListener(v -> navigateToUnifiedInboxSettings());
        } else {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after super so it applies to the finish the back press
        // performs.
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like back, with the same slide-down animation.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns str untouched when null or shorter than num. Otherwise it keeps the first num
     * characters and adds "...": a 25-character address with num 20 becomes 23 characters, and one
     * of exactly 20 characters also gets "..." appended.
     */
    private String ellipsize(String str, int num) {
        if (str == null || str.length() < num)
            return str;
        return str.substring(0, num) + "...";
    }

    /**
     * Builds one vertical block for an address: the address label with avatar, an account settings
     * button and a remove button. The block is inserted at index and uses index as its view id.
     */
    private void addAddressButton(LinearLayout accounts_group, int index, final String address, boolean hasAuth) {
        Button addr_button = new Button(getApplicationContext());
        if (hasAuth) {
            addr_button.setText(address);
            addr_button.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            String ellipsized = ellipsize(address, 20);
            addr_button.setText(getString(R.string.settings_account_settings_no_auth, ellipsized));
            // #88FFFFFF is white at alpha 0x88, roughly half opacity, marking an account that
            // still needs sign-in; its label is shortened to 20 characters because it is wrapped
            // in a longer message.
            addr_button.setTextColor(Color.parseColor("#88FFFFFF"));
        }
        addr_button.setTextSize(14.0f);
        addr_button.setSingleLine();
        addr_button.setGravity(Gravity.LEFT);
        addr_button.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addr_button.setLayoutParams(params);
        // A color or black-and-white placeholder avatar fills the left drawable slot. Its bounds
        // later decide the size the downloaded thumbnail is scaled to.
        Drawable avatar_drawable = getResources().getDrawable(hasAuth ? R.drawable.avatar : R.drawable.avatar_bw);
        addr_button.setBackgroundResource(R.drawable.settings_border_thick);
        addr_button.setCompoundDrawablesWithIntrinsicBounds(avatar_drawable, null, null, null);
        addr_button.setCompoundDrawablePadding(20);
        // The avatar block starts further left than the other buttons: 60 - 27 - 20 = 13 px, so
        // the avatar plus its 20 px drawable padding end near menu_indent.
        addr_button.setPadding(menu_indent - avatar_width - 20, 16, 0, 8);
        Fonts.makeRegular(addr_button);

        // A thumbnail is fetched only when the address maps to a known contact with a thumbnail
        // URI. The ImageView is never added to the layout; it is only the task's target, and the
        // task moves its drawable onto the address button.
        EmailContact c = Locator.getEmailContactsManager().getContactFromEmailAddress(address);
        if (c != null) {
            String thumbnail = c.getThumbnailUri();
            ImageView thumbnailView = new ImageView(getApplicationContext());
            if (thumbnail != null) {
                Uri uri = Uri.parse(thumbnail);
                new SettingsThumbnailDownloaderTask(
                    thumbnailView, getApplicationContext(), addr_button, !hasAuth).executeParallel(uri);
            }
        }

        // The label differs by token state, but the click always goes through beginOauthFlow,
        // which decides between opening settings and signing in.
        Button settings_button = new Button(getApplicationContext());
        if (hasAuth) {
            settings_button.setText(R.string.settings_account);
        } else {
            settings_button.setText(R.string.settings_account_no_auth);
        }
        settings_button.setTextColor(Color.parseColor("#FFFFFF"));
        settings_button.setTextSize(14.0f);
        settings_button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        settings_button.setBackgroundResource(R.drawable.settings_border_thin);
        settings_button.setPadding(menu_indent, 16, 0, 16);
        settings_button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.settings), null, null, null);
        settings_button.setCompoundDrawablePadding(15);

        Button remove_account_button = new Button(getApplicationContext());
        remove_account_button.setText(getString(R.string.settings_remove_account));
        remove_account_button.setTextColor(Color.parseColor("#FFFFFF"));
        remove_account_button.setTextSize(14.0f);
        remove_account_button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Resource 0 clears the background, so the remove button has no border, unlike the two
        // buttons above it.
        remove_account_button.setBackgroundResource(0);
        remove_account_button.setPadding(menu_indent, 16, 0, 16);
        remove_account_button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.removeaccount), null, null, null);
        remove_account_button.setCompoundDrawablePadding(17);

        ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout account_layout = new LinearLayout(getApplicationContext());
        account_layout.setId(index);
        account_layout.addView(addr_button);
        account_layout.addView(settings_button, lparams);
        account_layout.addView(remove_account_button, lparams);
        account_layout.setPadding(0, 0, 0, 0);
        account_layout.setOrientation(LinearLayout.VERTICAL);

        // Inserting at index keeps rows in the order of getAddresses, ahead of any children that
        // came after the starting count.
        accounts_group.addView(account_layout, index);
        Fonts.makeRegular(settings_button);
        Fonts.makeRegular(remove_account_button);

        // open account settings (or sign-in) when they click on account settings
        settings_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                beginOauthFlow(address);
                App.getTracker().sendEvent("Main settings", "Account settings clicked");
            }
        });

        // ask for confirmation when they click on Remove Account
        remove_account_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                // The index travels as a string in the bundle, not as an int extra.
                bundle.putString("index", Integer.toString(index));
                RemoveAccountConfirmation fragment = new RemoveAccountConfirmation();
                fragment.setArguments(bundle);
                fragment.show(getSupportFragmentManager(), "Remove Account Confirmation");
                App.getTracker().sendEvent("Main settings", "Removed account clicked");
            }
        });
    }

    /**
     * Removes duplicates while keeping first-seen order: [a, b, a] gives [a, b]. contains makes
     * this quadratic in the number of addresses.
     */
    private List<String> getAddresses() {
        List<String> toReturn = new ArrayList<String>();
        for (String address: Preferences.getPreviouslySignedInAddresses()) {
            if (!toReturn.contains(address))
                toReturn.add(address);
        }
        return toReturn;
    }

    /**
     * With a token, the account settings open directly. Otherwise sign-in starts with
     * App.AUTHENTICATION_REQUEST_CODE, and its result is handled in onActivityResult.
     */
    private void beginOauthFlow(String emailAddress) {
        if (Preferences.hasAuthenticationToken(emailAddress)) {
            goToAccountSettings(emailAddress);
        } else {
            Intent authenticationScreen = new Intent(App.getContext(), AccountTypeSelectorActivity.class);
            // The account type extra is added only when Preferences knows the type for this
            // address; otherwise the selector gets just the email and the two flags.
            authenticationScreen.putExtra("force-sign-in", true);
            authenticationScreen.putExtra("only-return-result", true);
            authenticationScreen.putExtra("email", emailAddress);
            if (Preferences.hasKnownAccountType(emailAddress)) {
                authenticationScreen.putExtra("account-type", Preferences.getAccountType(emailAddress).toString());
            }
            // CLEAR_TOP with startActivityForResult; the matching result comes back through
            // onActivityResult under App.AUTHENTICATION_REQUEST_CODE.
            authenticationScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(authenticationScreen, App.AUTHENTICATION_REQUEST_CODE);
        }
    }

    /**
     * Clears the address's token, marks it removed and wipes its account preferences before any
     * widget refresh, notification change or switch of current account. Whatever the outcome, it
     * then finishes this screen and opens the account type selector.
     */
    public void removeAccount(String address) {
        Preferences.deleteAuthenticationTokenFromStorage(address);
        Preferences.saveRemovedStatus(address, true);
        Preferences.clearAccountPreferences(address);

        // update all of our widgets!
        Intent widgetIntent = new Intent(this, WidgetProviderFull.class);
        widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        // Each widget provider gets its own update broadcast, carrying the ids of every widget
        // instance currently placed for that provider, in the same form the system uses for
        // periodic updates.
        widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetManager.getAppWidgetIds(new ComponentName(this, WidgetProviderFull.class)));
        sendBroadcast(widgetIntent);
        Intent widgetIntentLauncher = new Intent(this, WidgetProviderLauncher.class);
        widgetIntentLauncher.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetIntentLauncher.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetManager.getAppWidgetIds(new ComponentName(this, WidgetProviderLauncher.class)));
        sendBroadcast(widgetIntentLauncher);

        // unsubscribe user from notifications
        Preferences.clearRegistrationId(address);
        Preferences.setNotifications(address, false);

        // Clear cached unread count for that user
        Locator.getUnreadCountTracker().deleteCachedCount(address);

        // check for other current address
        if (address.equals(Preferences.getCurrentAddress()) || Locator.isUnifiedInbox()) {
            Preferences.clearCurrentAddress();

            // check for any other logged in account
            String otherAddress = null;

            int currentBoomerangAccounts = 0;

            // Counts the accounts that remain usable (have a token, are not removed, and are not
            // this address) and remembers the first as the new current one. The address was
            // already marked removed above, so the last check is a second guard.
            for (String addr : getAddresses()) {
                if (Preferences.hasAuthenticationToken(addr) && !Preferences.getRemovedStatus(addr) && !addr.equals(address)) {
                    if (otherAddress == null) {
                        otherAddress = addr;
                    }
                    currentBoomerangAccounts++;
                }
            }

            if (otherAddress != null) {
                Preferences.saveCurrentAddress(otherAddress);
                if (Locator.isUnifiedInbox()) {
                    // Worked case: with accounts A, B and C in the unified inbox, removing A
                    // leaves B current and a count of 2, so the unified inbox stays. With only A
                    // and B the count is 1, so the unified inbox is switched off and B's inbox is
                    // shown.
                    if (currentBoomerangAccounts == 1) {
                        Preferences.setUnifiedInboxStatus(false);
                        Locator.switchToNewUser(otherAddress);
                    } else
                        Locator.switchToNewUser(InboxType.UNIFIED.name());
                } else
                    Locator.switchToNewUser(otherAddress);
            } else {
                // No usable account remains: the current address stays cleared and the unified
                // inbox is turned off.
                Preferences.setUnifiedInboxStatus(false);
            }
        }
        finish();
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
        // After a removal the user always lands on the account type selector, cleared to the top
        // of the task.
        Intent authenticationScreen = new Intent(App.getContext(), AccountTypeSelectorActivity.class);
        authenticationScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(authenticationScreen);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, or results without data, are ignored. App.AUTHENTICATION_REQUEST_CODE
        // is the sign-in started in beginOauthFlow.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case App.AUTHENTICATION_REQUEST_CODE:
                    final String emailAddress = data.getStringExtra("email");
                    // The returned address is stored for the authentication screen before its
                    // settings open; this assumes the result carries an "email" extra.
                    Preferences.saveSignedInAddressforAuthenticationScreen(emailAddress);
                    goToAccountSettings(emailAddress);
                    break;
            }
        }
    }

    /**
     * Opens the per-account settings activity for the given address, started from the application
     * context.
     */
    private void goToAccountSettings(String emailAddress) {
        Intent accountSettings = new Intent(getApplicationContext(), SettingsAccountActivity.class);
        accountSettings.putExtra("address", emailAddress);
        startActivity(accountSettings);
    }

    /**
     * Maps the stored swipe action key to display text; any key besides the three known ones shows
     * the unrecognized-setting string.
     */
    private String translateSwipePrefToReadable(String raw_action) {
        if (raw_action.equals("archive")) {
            return getString(R.string.settings_archive);
        } else if (raw_action.equals("delete")) {
            return getString(R.string.settings_delete);
        } else if (raw_action.equals("show_action_bar")) {
            return getString(R.string.settings_display_actions);
        }
        return getString(R.string.settings_unrecognized_setting);
    }

    /**
     * Same pattern for auto-advance: "newer", "older" and "list" map to labels, anything else to
     * the unrecognized-setting string.
     */
    private String translateAutoAdvancePrefToReadable(String raw_action) {
        if (raw_action.equals("newer")) {
            return getString(R.string.settings_newer);
        } else if (raw_action.equals("older")) {
            return getString(R.string.settings_older);
        } else if (raw_action.equals("list")) {
            return getString(R.string.settings_list);
        }
        return getString(R.string.settings_unrecognized_setting);
    }

    /**
     * Returns a resource id instead of a string. Comparing from the literal side means a null size
     * falls through to the unrecognized-setting id instead of throwing.
     */
    private int translateFontSize(String rawSize) {
        if ("small".equals(rawSize)) {
            return R.string.setting_font_size_small;
        } else if ("medium".equals(rawSize)) {
            return R.string.setting_font_size_medium;
        } else if ("large".equals(rawSize)) {
            return R.string.setting_font_size_large;
        } else if ("xl".equals(rawSize)) {
            return R.string.setting_font_size_xl;
        }
        return R.string.settings_unrecognized_setting;
    }

    private void navigateToUnifiedInboxSettings() {
        // A new fragment instance is shown each time the unified inbox row is clicked.
        UnifiedInboxSettingsFragment.getNewInstance().show(getSupportFragmentManager(), "unified_inbox_settings");
    }

    /**
     * Inner, non-static task, so it can reach the address button created in addAddressButton. It
     * fits the downloaded bitmap to the placeholder avatar's size and replaces that avatar,
     * optionally grayed and half transparent.
     */
    private class SettingsThumbnailDownloaderTask extends ThumbnailDownloaderTask {
        private ImageView imageView = null;
        private Button addressButton = null;
        private boolean grayScale = false;

        public SettingsThumbnailDownloaderTask(ImageView imageView, Context context, Button addressButton, boolean grayScale) {
            super(imageView, context);
            this.imageView = imageView;
            this.addressButton = addressButton;
            this.grayScale = grayScale;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // Index 0 of getCompoundDrawables is the left drawable, the placeholder avatar set
                // in addAddressButton, so the thumbnail takes the avatar's exact pixel size.
                Rect currentDrawingBounds  = addressButton.getCompoundDrawables()[0].getBounds();
                bitmap = Bitmap.createScaledBitmap(bitmap, currentDrawingBounds.width(), currentDrawingBounds.height(), true);
                // The base class receives the scaled, possibly grayscale bitmap. The drawable read
                // back from imageView is then what ends up on the button.
                super.onPostExecute(grayScale ? convertColorIntoBlackAndWhiteImage(bitmap) : bitmap);
                Drawable drawable = imageView.getDrawable();
                // Alpha 0x80 is 128 of 255, so a signed-out account's thumbnail is drawn about
                // half transparent, matching its dimmed label.
                if (grayScale)
                    drawable.setAlpha(0x80);
                addressButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }

        /**
         * Saturation 0 removes all color. The bitmap is copied as mutable ARGB_8888 and drawn onto
         * its own canvas through the filter, so the copy is turned gray in place and the original
         * bitmap is not modified.
         */
        private Bitmap convertColorIntoBlackAndWhiteImage(Bitmap originalBitmap) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);

            ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);

            Bitmap blackAndWhiteBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

            Paint paint = new Paint();
            paint.setColorFilter(colorMatrixFilter);

            Canvas canvas = new Canvas(blackAndWhiteBitmap);
            canvas.drawBitmap(blackAndWhiteBitmap, 0, 0, paint);

            return blackAndWhiteBitmap;
        }
    }
}
