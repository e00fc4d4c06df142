package com.zalroria.boomerang.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.zalroria.boomerang.util.Fonts;

/**
 * Draws the spanned text in one of the app's own fonts, e.g. new TypefaceSpan("Lato-Light") for
 * the action bar titles. The name is the font's asset name, as in Fonts.getFont.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public TypefaceSpan(String fontName) {
        this.typeface = Fonts.getFont(fontName);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        paint.setTypeface(typeface);
        // Subpixel positioning keeps the custom font's spacing even.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
