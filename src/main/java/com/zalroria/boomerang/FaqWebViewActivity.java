/*
 * Shows a help or FAQ page in a full-screen WebView with JavaScript enabled, and the window's
 * progress bar follows page loading. The page is the URL from the intent extra, or a help page
 * under the base address from Network.server when the extra is absent.
 */
package com.zalroria.boomerang;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalroria.boomerang.network.Network;

public class FaqWebViewActivity extends Activity {

    /**
     * Intent extra key for the page to load; when the extra is absent, the service's help page is
     * shown.
     */
    public static String URL = "URL";

    @Override
    protected void onStart() {
        super.onStart();
        App.getTracker().sendView("FAQ Webview");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
        // Window features must be requested before setContentView is called, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        final Activity activity = this;
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100, while the window progress bar runs from
                // 0 to 10000, so a report of 45 becomes 4500.
                activity.setProgress(progress * 100);
            }
        });
        setContentView(webView);

        String url = getIntent().getStringExtra(URL);
        if (url == null) {
            webView.loadUrl(Network.server("https://www.mailapp.example") + "/android/help.html");
        }
        else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }
}
