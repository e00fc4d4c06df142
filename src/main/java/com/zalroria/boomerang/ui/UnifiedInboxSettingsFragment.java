/*
 * Settings screen for the unified inbox: a switch turns it on or off, and while it is on a theme
 * selector with a preview leads to the theme settings screen for the unified inbox. onViewCreated
 * records whether the unified inbox was the selected type on opening. onResume reloads the switch,
 * preview and background from stored settings and re-tints the controls. The switch listener saves
 * each toggle to Preferences at once, but the selected inbox type is only chosen in onDestroy, by
 * comparing the final switch state with the state recorded on opening.
 */
package com.zalroria.boomerang.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.SettingsThemeActivity;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.unified.InboxType;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;

public class UnifiedInboxSettingsFragment extends BaseDialogFragment {
    private HeaderView headerView;
    private TextView tvEnableUnifiedInbox;
    private Switch switchUnifiedInbox;
    private Button btnUnifiedInbox;
    private ImageView preview;
    private boolean isAllInboxesEnabled = false; //whether the unified inbox was the selected inbox type when opened
    private LinearLayout viewThemeSelector;
    private Button btnUnifiedInboxTheme;

    public static UnifiedInboxSettingsFragment getNewInstance() {
        return new UnifiedInboxSettingsFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read after super.onViewCreated and before any toggle, so onDestroy can tell whether the
        // unified inbox was already selected before this screen changed anything.
        isAllInboxesEnabled = Locator.isUnifiedInbox();
    }

    @Override
    protected void initUI() {
        headerView = view.findViewById(R.id.nav_bar);
        preview = view.findViewById(R.id.settings_unified_inbox_theme_preview);
        tvEnableUnifiedInbox = view.findViewById(R.id.tvEnableUnifiedInbox);
        switchUnifiedInbox = view.findViewById(R.id.settings_unified_switch);
        btnUnifiedInbox = view.findViewById(R.id.btn_settings_account_unified_inbox);
        viewThemeSelector = view.findViewById(R.id.viewThemeSelector);
        btnUnifiedInboxTheme = view.findViewById(R.id.settings_unified_inbox_theme);
        // The background is set here and again in onResume, so coming back from the theme screen
        // shows a newly chosen background.
        view.findViewById(R.id.rootView).setBackgroundResource(ThemeManager.getCurrentBackground());
        headerView.setTextColor(Color.WHITE);
        headerView.setBackButtonTintColor(Color.WHITE);

    }

    /**
     * Runs on each return to the screen, including after SettingsThemeActivity closes, so the
     * preview, background, switch and tints reflect any theme change made there.
     */
    @Override
    public void onResume() {
        super.onResume();
        preview.setImageResource(ThemeManager.getBackgroundPreviewResId(InboxType.UNIFIED.name()));
        view.findViewById(R.id.rootView).setBackgroundResource(ThemeManager.getCurrentBackground());
        // setChecked fires the change listener only when the state actually differs; if the
        // listener is already set, it rewrites the same value to Preferences and updates the
        // visibility of the prompt and theme selector.
        switchUnifiedInbox.setChecked(Preferences.getUnifiedInboxStatus());
        applyTheme();
    }

    /**
     * mutate gives each drawable its own state, so the colour filter does not spread to other
     * views that share the same drawable resource.
     */
    private void applyTheme() {
        headerView.setBackgroundColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        // Only the first non-null compound drawable is tinted, and it is put back as the left
        // drawable with the other three positions cleared; setCompoundDrawables keeps the
        // drawable's existing bounds.
        for (Drawable drawable : btnUnifiedInbox.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(ThemeManager.getCurrentMultiSelectDrawerColor(), PorterDuff.Mode.SRC_IN);
                btnUnifiedInbox.setCompoundDrawables(drawable, null, null, null);
                break;
            }
        }
        for (Drawable drawable : btnUnifiedInboxTheme.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(ThemeManager.getCurrentMultiSelectDrawerColor(), PorterDuff.Mode.SRC_IN);
                btnUnifiedInboxTheme.setCompoundDrawables(drawable, null, null, null);
                break;
            }
        }
        CosmeticUtil.changeSwitchHighlightColor(switchUnifiedInbox, ThemeManager.getCurrentMultiSelectDrawerColor());
    }

    /**
     * Called from the switch listener, so it runs on user toggles and on any setChecked call that
     * changes the state.
     */
    private void onUnifiedInboxEnabled(boolean bolEnabled) {
        if (bolEnabled) { //All inboxes enabled
            tvEnableUnifiedInbox.setVisibility(View.GONE);
            viewThemeSelector.setVisibility(View.VISIBLE);
        } else { //All inboxes disabled
            tvEnableUnifiedInbox.setVisibility(View.VISIBLE);
            viewThemeSelector.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On, with unified recorded at opening, re-selects UNIFIED; off selects INDIVIDUAL and
        // clears the all-inboxes flag; on but not recorded at opening changes nothing, so turning
        // it on here does not switch the current inbox.
        if (switchUnifiedInbox.isChecked()) { //Unified Inbox Enabled
            if (isAllInboxesEnabled) {
                Locator.setSelectedInboxType(InboxType.UNIFIED);
            }
        } else { //Unified Inbox Disabled
            Locator.setSelectedInboxType(InboxType.INDIVIDUAL);
            Preferences.setAllInboxesSelectionStatus(false);
        }
    }

    @Override
    protected void registerUiEvents() {
        headerView.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                dismiss();
            }

            @Override
            public void onClickedDone() {

            }
        });

        // One listener serves both the theme button and the preview image; the extra named address
        // carries the inbox type name UNIFIED, the same key onResume uses to look up the preview.
        View.OnClickListener unifiedInboxThemeListener = view -> {
            Intent settingsIntent = new Intent(requireContext().getApplicationContext(), SettingsThemeActivity.class);
            settingsIntent.putExtra("address", InboxType.UNIFIED.name());
            startActivity(settingsIntent);
            App.getTracker().sendEvent("Unified inbox settings", "Clicked theme settings");
        };

        // Same id as btnUnifiedInboxTheme, so this is the same view looked up again.
        Button btnThemeSettings = view.findViewById(R.id.settings_unified_inbox_theme);
        btnThemeSettings.setOnClickListener(unifiedInboxThemeListener);
        preview.setOnClickListener(unifiedInboxThemeListener);
        Fonts.makeRegular(btnThemeSettings);

        // Each toggle is saved immediately, while the selected inbox type waits for onDestroy.
        switchUnifiedInbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Preferences.setUnifiedInboxStatus(isChecked);
            onUnifiedInboxEnabled(isChecked);
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_unified_inbox_settings;
    }
}
