package com.zalroria.boomerang.ui;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.unified.InboxType;
import com.zalroria.boomerang.util.Preferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The colour themes a user picks per account in SettingsThemeActivity (the unified inbox has one
 * of its own, saved under InboxType.UNIFIED.name()). Preferences keeps the theme's name, such as
 * "blue"; every resource of a theme is found by a name built from it:
 * <ul>
 * <li>colors theme_NAME_primary (bars, buttons, the unread mark), theme_NAME_dark,
 * theme_NAME_background (window), theme_NAME_item_background, theme_NAME_item_selected,
 * theme_NAME_item_text_read, theme_NAME_item_text_unread, theme_NAME_divider,
 * theme_NAME_touch_highlight and theme_NAME_search_tag;</li>
 * <li>styles BoomerangActivityTheme_NAME and BoomerangDialogTheme_NAME;</li>
 * <li>the thumbnail drawable and the name string theme_thumbnail_NAME.</li>
 * </ul>
 * "Current" means the theme of the current account, or of the unified inbox while it is shown.
 */
public class ThemeManager {

    /**
     * The names a theme can be saved under. An unknown saved name reads as the default.
     */
    private static final List<String> THEMES = Arrays.asList(
            "blue", "dark", "teal", "purple", "neutral", "wood", "stone", "leaf");
    private static final String DEFAULT_THEME = "blue";
    private static final String THUMBNAIL_PREFIX = "theme_thumbnail_";

    /**
     * Resource ids by "type/name", since every row of the list asks for them again.
     */
    private static final Map<String, Integer> resourceIds = new HashMap<String, Integer>();

    private static String getTheme(String address) {
        String theme = Preferences.getTheme(address);
        return THEMES.contains(theme) ? theme : DEFAULT_THEME;
    }

    private static String getCurrentTheme() {
        return getTheme(Locator.isUnifiedInbox() ? InboxType.UNIFIED.name() : Preferences.getCurrentAddress());
    }

    private static synchronized int getResourceId(String type, String name) {
        String key = type + "/" + name;
        Integer id = resourceIds.get(key);
        if (id == null) {
            Context context = App.getContext();
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
            resourceIds.put(key, id);
        }
        return id;
    }

    private static int getColorId(String theme, String part) {
        return getResourceId("color", "theme_" + theme + "_" + part);
    }

    private static int getColor(String theme, String part) {
        return ContextCompat.getColor(App.getContext(), getColorId(theme, part));
    }

    /**
     * The window background of the account's theme.
     */
    public static int getBackground(String address) {
        return getColorId(getTheme(address), "background");
    }

    public static int getCurrentBackground() {
        return getColorId(getCurrentTheme(), "background");
    }

    /**
     * The thumbnail of the account's theme, as shown in the settings.
     */
    public static int getBackgroundPreviewResId(String address) {
        return getResourceId("drawable", THUMBNAIL_PREFIX + getTheme(address));
    }

    /**
     * The string naming the account's theme; SettingsThemeActivity identifies themes by it.
     */
    public static int getBackgroundStringId(String address) {
        return getResourceId("string", THUMBNAIL_PREFIX + getTheme(address));
    }

    /**
     * The name saved in Preferences for the theme named by the string (theme_thumbnail_NAME).
     */
    public static String stringIdToPreferenceString(int stringId) {
        String name = App.getContext().getResources().getResourceEntryName(stringId);
        return name.substring(THUMBNAIL_PREFIX.length());
    }

    /**
     * The window background of the theme named by the string.
     */
    public static int stringIdToBackgroundId(int stringId) {
        return getColorId(stringIdToPreferenceString(stringId), "background");
    }

    /**
     * The activity theme of the scheduling and compose screens, in the current colours.
     */
    public static int getBoomerangActivityTheme() {
        return getResourceId("style", "BoomerangActivityTheme_" + getCurrentTheme());
    }

    /**
     * The theme for alert dialogs, used through a ContextThemeWrapper.
     */
    public static int getDialogTheme() {
        return getResourceId("style", "BoomerangDialogTheme_" + getCurrentTheme());
    }

    /**
     * The main colour of the current theme: the multi-select bar, headers, switches and buttons.
     */
    public static int getCurrentMultiSelectDrawerColor() {
        return getColor(getCurrentTheme(), "primary");
    }

    public static int getMultiSelectDrawerColor(String address) {
        return getColor(getTheme(address), "primary");
    }

    /**
     * A darker shade of the main colour.
     */
    public static int getDarkColor() {
        return getColor(getCurrentTheme(), "dark");
    }

    /**
     * The background resource of the send later button, the main colour.
     */
    public static int getCurrentSendLaterResId() {
        return getColorId(getCurrentTheme(), "primary");
    }

    /**
     * The colour of a row while a finger is down on it.
     */
    public static int getCurrentTouchHighlightColor() {
        return getColor(getCurrentTheme(), "touch_highlight");
    }

    public static int getSearchTagHighlightColor() {
        return getColor(getCurrentTheme(), "search_tag");
    }

    public static int getEmailItemDivider() {
        return getColor(getCurrentTheme(), "divider");
    }

    public static int getEmailItemBackgroundColor(boolean selected) {
        return getColor(getCurrentTheme(), selected ? "item_selected" : "item_background");
    }

    public static int getEmailItemBackgroundColor(boolean selected, String address) {
        return getColor(getTheme(address), selected ? "item_selected" : "item_background");
    }

    /**
     * Unread rows are drawn in a stronger colour than read ones.
     */
    public static int getEmailItemTextColor(boolean unread) {
        return getColor(getCurrentTheme(), unread ? "item_text_unread" : "item_text_read");
    }

    public static int getEmailItemTextColor(boolean unread, String address) {
        return getColor(getTheme(address), unread ? "item_text_unread" : "item_text_read");
    }

    /**
     * The mark at the edge of a row: the main colour when unread, nothing when read.
     */
    public static int getEmailItemUnReadIndicator(boolean unread) {
        return unread ? getColorId(getCurrentTheme(), "primary") : R.drawable.transparent;
    }

    public static int getEmailItemUnReadIndicator(boolean unread, String address) {
        return unread ? getColorId(getTheme(address), "primary") : R.drawable.transparent;
    }
}
