/*
 * Shows an embedded web form in a full-screen WebView for users whose account type is not
 * supported, with a progress bar in the window title while it loads. The window feature is
 * requested before any content is set, and the WebView is created in code rather than from a
 * layout.
 */
package com.zalroria.boomerang;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class LoginUnsupportedActivity extends Activity {
    @Override
    protected void onStart() {
        super.onStart();
        App.getTracker().sendView("Login Unsupported Account Type");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);

        // enable a progress indicator
        requestWindowFeature(Window.FEATURE_PROGRESS);

        // requestWindowFeature above has to run before setContentView is called further down.
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // The password-saving switch is only set on Jelly Bean MR2 and older.
        if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            settings.setSavePassword(false);
        }

        settings.setSaveFormData(false);

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // show a progress bar until the page is loaded
                setProgress(progress * 100);
            }
        });

        setContentView(webView);

        webView.loadUrl("https://docs.google.com/forms/d/FORM_ID/viewform?embedded=true");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }
}
