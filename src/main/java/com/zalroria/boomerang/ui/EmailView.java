/*
 * A WebView for showing email HTML, with JavaScript and caching off and a 100% starting scale.
 * Pinch zooming resizes the view's own layout height instead of scrolling inside it. At the first
 * pinch it caches the unscaled height, sets the layout height to that height times the current
 * scale during the gesture, and then returns to WRAP_CONTENT unless the scale ends above 2.4. Size
 * changes are ignored once a zoom has happened, except while a pinch is in progress, so platform
 * relayouts do not undo the resized height.
 */
package com.zalroria.boomerang.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Email web view with initial zoom level set to 100% and pinch-to-zoom that resizes the view height.
 * Call resetCachedHeight() after the content changes so the height is measured again on the next zoom.
 */
public class EmailView extends WebView {
    /**
     * Unscaled content height in pixels; -1 means it is measured again on the next pinch.
     */
    private int height = -1;
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Cleared by the first pinch and never set back to true, so after any zoom only in-gesture
     * size changes reach the superclass.
     */
    private boolean atInitialZoomScale = true;

    public EmailView(final Context context) {
        this(context, null);
    }

    public EmailView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmailView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applySettings();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void resetCachedHeight() {
        this.height = -1;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void applySettings() {
        final WebSettings settings = getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(false);
        WebSettings.LayoutAlgorithm otherLayout = WebSettings.LayoutAlgorithm.NORMAL;
        settings.setLayoutAlgorithm(otherLayout);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(true);
        // Built-in zoom is needed for pinch support; the on-screen buttons are hidden separately
        // in disableZoomIfNeeded.
        settings.setBuiltInZoomControls(true);
        setInitialScale(100);
        disableZoomIfNeeded();
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                mScaleDetector.onTouchEvent(event);
                // During a two-finger pinch the grandparent, assumed to be a scrolling container
                // two levels up, is told not to take the touch stream. Returning false lets the
                // WebView still handle the event itself.
                if (mScaleDetector.isInProgress() && event.getPointerCount() > 1) {
                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
    }

    @Override
    protected void onSizeChanged(final int w, final int h,
                                 final int oldw, final int oldh) {
        // Outside a pinch after zooming, the superclass is not told about the new size, so the
        // height set in onScale stands.
        if (mScaleDetector.isInProgress() || atInitialZoomScale) {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @TargetApi(11)
    private void disableZoomIfNeeded() {
        if (Build.VERSION.SDK_INT >= 11) {
            // from API 11 on, hide the on-screen zoom controls
            getSettings().setDisplayZoomControls(false);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            atInitialZoomScale = false;
            if (EmailView.this.height <= -1) {
                // Divides out the current scale to get the 100% height. For example, 1500 px at
                // scale 1.5 gives 1000.
                EmailView.this.height = Math.round(EmailView.this.getHeight() / EmailView.this.getScale());
            }
            return true;
        }

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            final android.view.ViewGroup.LayoutParams p = EmailView.this.getLayoutParams();
            // With a cached 1000 and a scale of 2.0, the layout height becomes 2000.
            p.height = Math.round(EmailView.this.height * EmailView.this.getScale());
            EmailView.this.setLayoutParams(p);

            // Vertical scroll is pinned to 0 because the taller view is scrolled by its container
            // rather than internally.
            EmailView.this.scrollTo(EmailView.this.getScrollX(), 0);
            return false;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            // At 2.4 or below the view wraps its content again; above it, for example at 3.0, the
            // explicit height is kept.
            if (!(EmailView.this.getScale() > 2.4)) {
                final android.view.ViewGroup.LayoutParams p = EmailView.this.getLayoutParams();
                p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                EmailView.this.setLayoutParams(p);
            }
        }
    }
}
