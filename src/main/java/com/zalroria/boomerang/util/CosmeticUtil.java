package com.zalroria.boomerang.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.ui.ThemeManager;
import com.google.android.material.tabs.TabLayout;

/**
 * Small look-and-feel helpers: recolouring buttons, switches, text backgrounds and tabs with the
 * theme colour, and showing or hiding optional sections with a fade.
 */
public class CosmeticUtil {

    /**
     * Tints every compound drawable (the icons beside the text) of the button.
     */
    public static void changeButtonDrawableTint(Button button, int color) {
        for (Drawable drawable : button.getCompoundDrawables()) {
            if (drawable != null) {
                // mutate() keeps the tint off other views sharing the same drawable.
                drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Recolours the outline of a button whose background is a shape; widthDp is the stroke width.
     */
    public static void changeButtonStrokeColor(Button button, int color, float widthDp) {
        setStroke(button, color, widthDp);
    }

    public static void changeTextViewStrokeColor(TextView textView, int color, float widthDp) {
        setStroke(textView, color, widthDp);
    }

    public static void changeTextViewBackgroundTintColor(TextView textView, int color) {
        textView.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * The thumb and track take the colour while the switch is on and stay grey while it is off.
     */
    public static void changeSwitchHighlightColor(Switch switchView, int color) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] {}
        };
        switchView.setThumbTintList(new ColorStateList(states, new int[] { color, Color.LTGRAY }));
        // The track is the same colour at half opacity, so the thumb stands out on it.
        int track = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
        switchView.setTrackTintList(new ColorStateList(states, new int[] { track, Color.GRAY }));
    }

    /**
     * Marks the tab at position as selected: it gets the selected background in the theme colour
     * and white text, the other tabs no background. selectedByUser is false for the first styling
     * of a screen and true when the user picked the tab, which is then tracked under the
     * category.
     */
    public static void setBackgroundForTab(int position, Resources resources, TabLayout tabLayout,
                                           boolean selectedByUser, String category) {
        int color = ThemeManager.getCurrentMultiSelectDrawerColor();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) {
                continue;
            }
            if (i == position) {
                Drawable background = ResourcesCompat.getDrawable(resources, R.drawable.bg_tab_selected, null);
                if (background != null) {
                    background = background.mutate();
                    background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
                tab.view.setBackground(background);
            } else {
                tab.view.setBackground(null);
            }
        }
        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        tabLayout.setTabTextColors(Color.DKGRAY, Color.WHITE);
        if (selectedByUser) {
            App.getTracker().sendEvent(category, "Selected tab", String.valueOf(position));
        }
    }

    /**
     * Shows a section by fading it in from transparent.
     */
    public static void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.animate()
                .translationY(0)
                .alpha(1f)
                .setListener(null);
    }

    /**
     * Fades a section out; it is set GONE only once the fade ends, so the layout collapses when
     * the section is already invisible.
     */
    public static void fadeOut(final View view) {
        view.animate()
                .translationY(0)
                .alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.GONE);
                    }
                });
    }

    private static void setStroke(View view, int color, float widthDp) {
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) background.mutate();
            float density = view.getResources().getDisplayMetrics().density;
            shape.setStroke(Math.round(widthDp * density), color);
        }
    }
}
