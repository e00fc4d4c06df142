package com.zalroria.boomerang.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.EditText;

import com.zalroria.boomerang.App;

/**
 * Screen size, orientation and unit helpers, read from the application's current configuration.
 */
public class ConfigUtils {

    /**
     * Smallest screen width, in dp, from which the device counts as a tablet.
     */
    private static final int TABLET_MIN_WIDTH_DP = 600;
    private static final int LARGER_TABLET_MIN_WIDTH_DP = 720;

    private static Resources getResources() {
        return App.getContext().getResources();
    }

    /**
     * Converts dp to whole pixels for this screen, rounding to the nearest pixel.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public static boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isLargerTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= LARGER_TABLET_MIN_WIDTH_DP;
    }

    public static boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Sets the padding, given in dp, on the chosen sides. The other sides keep their padding.
     */
    public static void setPadding(EditText editText, int paddingDp, boolean left, boolean top,
                                  boolean right, boolean bottom) {
        int padding = dpToPx(paddingDp);
        editText.setPadding(
                left ? padding : editText.getPaddingLeft(),
                top ? padding : editText.getPaddingTop(),
                right ? padding : editText.getPaddingRight(),
                bottom ? padding : editText.getPaddingBottom());
    }
}
