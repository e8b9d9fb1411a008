/*
 * Loads Global.webviewLink in a WebView after switching the app's resources to the language cached
 * under "app_language", and shows Global.webviewHeading above it. A horizontal progress bar
 * follows the page load and hides once it reaches 100. The hardware back key and the on-screen
 * back button both finish the screen, with a fade when Global.isAnimatedSwitching is set. Only the
 * button calls Global.ReleaseMemoryOnBackButton first, while Global.ReleaseMemoryOnDestory runs
 * whenever the activity is destroyed.
 */
package com.selsanor.vendor;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsanor.vendor.custom.Global;

import java.util.Locale;

/**
 * Shows Global.webviewLink under the heading Global.webviewHeading, with a back button that closes
 * the screen.
 */
public class WebViewViewController extends Activity {

    private ImageView btn_back;
    private TextView txt_heading;
    private WebView my_webview;
    private ProgressBar loadingProgressBar;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a press is acted on, and repeats from a held key go to super.
        // Returning true consumes the key so the default back handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            if (Global.isAnimatedSwitching) {
                // This is called after finish() so that the fade applies to this activity's
                // closing transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets both the JVM default locale and the Resources configuration, so strings and layouts
     * resolved afterwards use that language.
     */
    private void UpdateResources(Locale locale) {
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    public void onDestroy() {
        Global.ReleaseMemoryOnDestory();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.app_language = Global.ReadFileFromAppCache(WebViewViewController.this, "app_language");
        // This must run before setContentView, or the layout would inflate with the previous
        // language's strings.
        UpdateResources(new Locale(Global.app_language));
        setContentView(R.layout.activity_web_view);
        Global.controllerName = "WebViewViewController";

        btn_back = (ImageView) findViewById(R.id.btn_back);
        txt_heading = (TextView) findViewById(R.id.txt_heading);
        my_webview = (WebView) findViewById(R.id.webview_browser);
        loadingProgressBar = (ProgressBar) findViewById(R.id.progressbar_Horizontal);

        Global.SetView(WebViewViewController.this, txt_heading, true);
        txt_heading.setText(Global.webviewHeading);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.ReleaseMemoryOnBackButton();
                finish();
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        my_webview.getSettings().setJavaScriptEnabled(true);
        // Links open in this view, not in a browser.
        my_webview.setWebViewClient(new WebViewClient());
        my_webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                loadingProgressBar.setProgress(progress);
                // Progress runs from 0 to 100. The bar hides at 100 and shows again when a later
                // load, such as a followed link, reports less.
                loadingProgressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
            }
        });

        Global.ShowLog("webviewLink = " + Global.webviewLink);
        // The address is read only once, here, so Global.webviewLink must be set before this
        // activity starts.
        my_webview.loadUrl(Global.webviewLink);
    }
}
