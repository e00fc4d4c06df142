/*
 * Loads Typefaces by name from the fonts folder in assets and caches them, so the four make…
 * helpers reuse one Typeface per font.
 */
package com.zalroria.boomerang.util;

import android.graphics.Typeface;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.zalroria.boomerang.App;

public class Fonts {

    /**
     * Holds up to 12 fonts keyed by asset path; an evicted font is loaded from assets again on its
     * next request.
     */
    private static LruCache<String, Typeface> typefaces = new LruCache<>(12);

    public static Typeface getFont(final String name) {
        final String path = String.format("fonts/%s.ttf", name);

        Typeface face = typefaces.get(path);

        if (face == null) {
            face = Typeface.createFromAsset(App.getContext().getAssets(), path);

            typefaces.put(path, face);
        }

        return face;
    }

    public static void makeRegular(TextView textView) {
        textView.setTypeface(Fonts.getFont("Lato-Regular"));
    }

    public static void makeBold(TextView textView) {
        textView.setTypeface(Fonts.getFont("Lato-Bold"));
    }

    public static void makeBlack(TextView textView) {
        textView.setTypeface(Fonts.getFont("Lato-Black"));
    }

    public static void makeLight(TextView textView) {
        textView.setTypeface(Fonts.getFont("Lato-Light"));
    }
}
