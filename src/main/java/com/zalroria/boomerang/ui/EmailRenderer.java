/*
 * Shows an email in a WebView with JavaScript, wide viewport and pinch zoom on, and attaches a
 * session cookie for the account's web service during setup. Touches are passed to a
 * ScaleGestureDetector. When a pinch starts, the content height at scale 1 is frozen; during the
 * pinch, the view's layout height follows that height times the current scale. When the pinch
 * ends, the height returns to WRAP_CONTENT unless the scale is above 2.4. onSizeChanged passes
 * size changes on only during a pinch or before the first one.
 */
package com.zalroria.boomerang.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

/**
 * {@link WebView} that renders an email and keeps its height in step with pinch zoom.
 */
public class EmailRenderer extends WebView {
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Unscaled height frozen at the first pinch; -1 means not yet frozen, and nothing here resets
     * it, so later pinches reuse the first value.
     */
    private int height = -1;
    private boolean atInitialZoomScale = true;

    public EmailRenderer(Context context) {
        this(context, null);
    }

    public EmailRenderer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    public EmailRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs before mScaleDetector is assigned; the touch listener reads that field only when a
        // touch arrives, after construction has finished.
        applySettings();

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // freeze the dimensions of the attached view to the zoom scale
                EmailRenderer.this.atInitialZoomScale = false;
                // Example: a 900 px view at scale 1.5 freezes 600, which onScale turns into 1200
                // px at scale 2.0.
                if (EmailRenderer.this.height <= -1) {
                    // IF the height isn't already frozen, set the value up
                    EmailRenderer.this.height = Math
                            .round(EmailRenderer.this.getHeight() / EmailRenderer.this.getScale());
                }

                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                ViewGroup.LayoutParams params = EmailRenderer.this.getLayoutParams();
                params.height = Math.round(EmailRenderer.this.height * EmailRenderer.this.getScale());
                EmailRenderer.this.setLayoutParams(params);

                // Pins the vertical scroll to the top, since the view itself now grows with the
                // content.
                EmailRenderer.this.scrollTo(EmailRenderer.this.getScrollX(), 0);

                // Returning false tells the detector the event was not handled, so it keeps
                // accumulating movement from the pinch start.
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Above 2.4, the scaled height stays fixed instead of returning to natural layout.
                if (EmailRenderer.this.getScale() > 2.4) {
                    return;
                }
                // free up the dimensions and let the webview layout naturally
                ViewGroup.LayoutParams params = EmailRenderer.this.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                EmailRenderer.this.setLayoutParams(params);
            }
        });

    }

    public void applySettings() {
        WebSettings settings = this.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // zoom controls
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        // Keeps scripts loaded from file URLs from reaching other origins or other files.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        // Only a density of exactly 480 dpi on API 16 or later starts at 150 percent; all others
        // start at 100.
        boolean isHighDensity = (16 <= Build.VERSION.SDK_INT
                && this.getResources().getDisplayMetrics().densityDpi == 480);

        this.setInitialScale(isHighDensity ? 150 : 100);
        disableZoomIfNeeded();

        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EmailRenderer.this.mScaleDetector.onTouchEvent(event);

                // only check pinch events here for multi touches
                if (EmailRenderer.this.mScaleDetector.isInProgress() && event.getPointerCount() > 1) {
                    // Asks the grandparent to stop intercepting, so a scrolling container does not
                    // take over the pinch; this needs at least two ancestors. Returning false lets
                    // the WebView handle the touch as well.
                    EmailRenderer.this.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }

        });

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks the message as handled once it is logged with its line and
                // source.
                Log.d("EmailRenderer",
                        consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // The stored token is keyed by the current account's email address and sent as a sessionid
        // cookie to one of two hosts, chosen by account type.
        String sessionid = Preferences
                .getAuthenticationToken(Locator.getStorageFacade().getEmailAddress().getAddress());

        cookieManager.setCookie(Locator.getStorageFacade().getAccountType() == AccountType.GMAIL ?
                "https://service-a.example" : "https://service-b.example",
                "sessionid=" + sessionid + ";");

    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // After a pinch, size changes are not passed to WebView, so the layout height set by the
        // scale listener stays in force.
        if (mScaleDetector.isInProgress() || this.atInitialZoomScale) {
            super.onSizeChanged(w, h, ow, oh);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void disableZoomIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Hides the on-screen zoom buttons while pinch zoom stays enabled.
            this.getSettings().setDisplayZoomControls(false);
        }
    }
}
