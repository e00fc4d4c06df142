package com.zalroria.boomerang.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Fades a list row out while folding its height up to nothing, so the rows below move up into
 * its place. It changes the view's alpha and layout height themselves; a recycled row is reset by
 * EmailItemBuilder.recycleView.
 */
public class FadeUpAnimation extends Animation {
    private final View view;
    private final int startHeight;

    public FadeUpAnimation(View view) {
        this.view = view;
        this.startHeight = view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float remaining = 1f - interpolatedTime;
        view.setAlpha(remaining);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = Math.round(startHeight * remaining);
            view.setLayoutParams(params);
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
