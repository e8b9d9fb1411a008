/*
 * A dialog that shows a loading animation: a transparent web view, filled with a local asset page,
 * inside the centred layout from the dialog's progress layout. All views are built in onCreate, so
 * they only exist once the dialog has been created, which happens on first show. The stored
 * context is used to build the web view. Only the themed constructor removes the title bar.
 */
package com.selsanor.vendor.custom.animations;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.selsanor.vendor.R;

public class ProgressLoaderViewController extends Dialog {

    private Context mActivity;
    private GifWebView webView;
    private RelativeLayout layout;

    public ProgressLoaderViewController(Context context) {
        super(context);
        this.mActivity = context;
    }

    public ProgressLoaderViewController(Context context, int theme) {
        super(context, theme);
        // A window feature must be requested before any content is set, and here that is done
        // before onCreate runs setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_loader);
        layout = (RelativeLayout) findViewById(R.id.progress_loader);
        layout.setGravity(Gravity.CENTER);
        setTitle(" ");
        getWindow().setBackgroundDrawableResource(R.drawable.alert_dialog_full_screen_shade);
        // Darkens whatever is behind the dialog by 20%.
        getWindow().setDimAmount(0.2f);
        // The page starts loading at once in the GifWebView constructor, so the settings below are
        // applied after loading has begun.
        webView = new GifWebView(mActivity, "file:///android_asset/loader.html");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Zoom is disabled and the wide viewport is off, so the page is laid out at the web view's
        // own width and cannot be zoomed.
        webView.getSettings().setUseWideViewPort(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        layout.addView(webView);
    }
}
