/*
 * Shows a web page under the shared app header, with a four-button tab bar along the bottom; the
 * page address and heading come from Global.webviewLink and Global.webviewHeading, so a caller
 * sets them before creating the fragment. onCreateView reloads language settings from the app
 * cache and applies the locale before inflating. It then sets up the header from
 * Global.isBackFunctionally, builds the tab bar and loads the page. The wallet tab writes a new
 * link and heading into Global and pushes a fresh instance of this class, which reads them back in
 * its own onCreateView. myWebViewClient keeps link clicks inside the WebView except mail and phone
 * links.
 */
package com.selsanor.vendor.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsanor.vendor.R;
import com.selsanor.vendor.SlideMenuViewController;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;

import java.util.Locale;

/**
 * Holds no state of its own beyond view references; everything that decides what is shown is read
 * from Global when the view is created.
 */
public class WebviewWithTabbarFragment extends Fragment {

    private WebView my_webview;
    private ProgressBar loadingProgressBar ;
    /**
     * Tab buttons and their labels, looked up again from fragment_webview_tabbar on every
     * onCreateView call.
     */
    private RelativeLayout btn_jobs,btn_my_wallet,btn_notifications,btn_reviews;
    private TextView lbl_jobs,lbl_my_wallet,lbl_notifications,lbl_reviews ;


    /**
     * The framework recreates fragments through this constructor, so nothing is passed in and the
     * page to show must already be in Global.
     */
    public WebviewWithTabbarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroyView() {
        // Runs whenever the view is torn down, which includes a tab click replacing this fragment
        // while it stays on the back stack.
        Global.ReleaseMemoryOnDestory();
        super.onDestroyView();
    }
    /**
     * Sets the JVM default locale and pushes a new Configuration carrying that locale into this
     * fragment's Resources, so strings and layouts resolved afterwards use the chosen language.
     */
    @SuppressWarnings("deprecation")
    private void UpdateResources(Locale mylocale) {
        Locale.setDefault(mylocale);
        Configuration config = new Configuration();
        config.locale = mylocale;
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        resources.updateConfiguration(config, metrics);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


            ///////////////////    Global Declarations   ////////////////////////////////////////////

            Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
            // Language ids are read from the cache on every view creation, so a change saved
            // elsewhere takes effect on the next visit.
            Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
            Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
            // language json string data
            if (Global.language_data.equalsIgnoreCase("")) {
                // Read only while the in-memory copy is empty, so later visits reuse the string
                // already loaded.
                Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
            }
            // current selected language json data
            if (Global.languageObj.toString().length() < 10) {
                // A string form shorter than 10 characters is taken to mean nothing usable was
                // parsed yet, and the object is rebuilt from language_data.
                Global.languageObj = Global.getLanguage(Global.language_data);
            }


            // region configuration of app language
            Locale myLocale = new Locale(Global.app_language);
            // Must run before inflate below, otherwise the layout would resolve its resources in
            // the previous language.
            UpdateResources(myLocale);
            // end of region
            View rootView = inflater.inflate(R.layout.fragment_webview_tabbar, container, false);
            // Global state written here lets shared back handling tell that a web page is on
            // screen.
            Global.controllerName = "WebviewFragment";
            Global.device_back_tag = "webview";

            // WebView Registration section


        my_webview = (WebView) rootView.findViewById(R.id.webview_browser);
        loadingProgressBar =  (ProgressBar) rootView.findViewById(R.id.progressbar_Horizontal);


        //  Heading section
        SlideMenuViewController.txt_heading.setText(Global.webviewHeading);
        // The heading text is set first, so the line update works on the current heading.
        Global.UpdateHeadingLines();
        SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
        SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
        SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);

            // In back mode the left button shows an arrow and the drawer cannot be swiped open;
            // otherwise it shows the menu icon and swiping depends on isFingerGestureEnable.
            if (Global.isBackFunctionally) {
                SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);// locked closed
                SlideMenuViewController.btn_left.setImageResource(R.drawable.back_arrow);
            } else {
                SlideMenuViewController.btn_left.setImageResource(R.drawable.button_class_menu);
                if (Global.isFingerGestureEnable) {
                    SlideMenuViewController.mDrawerLayout.setDrawerLockMode(3);// undefined, drawer follows its default lock mode
                } else {
                    SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);// locked closed
                }
            }

            // The right-side controls are hidden, so no action from a previous screen stays
            // visible over the page.
            SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
            SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
            SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
            SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
            SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);

        // The shared left button gets a new listener each time; it checks isBackFunctionally when
        // clicked, not when attached, so it follows the latest Global value.
        SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {// back or menu button
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), v);
                Global.ReleaseMemoryOnBackButton();

                if (Global.isBackFunctionally) {
                    // Back mode hands navigation to the shared back routine instead of popping the
                    // stack here.
                    Global.FragmentBackButtonClick(getActivity());
                } else {
                    SlideMenuViewController.mDrawerLayout.openDrawer(SlideMenuViewController.layout_menu);// slide menu open
                }
            }
        });

            // bottom tabbar section

        btn_jobs = (RelativeLayout) rootView.findViewById(R.id.btn_jobs);

        btn_my_wallet = (RelativeLayout) rootView.findViewById(R.id.btn_my_wallet);

        btn_notifications = (RelativeLayout) rootView.findViewById(R.id.btn_notifications);

        btn_reviews = (RelativeLayout) rootView.findViewById(R.id.btn_reviews);


        lbl_jobs = (TextView) rootView.findViewById(R.id.lbl_jobs);

        lbl_my_wallet = (TextView) rootView.findViewById(R.id.lbl_my_wallet);

        lbl_notifications = (TextView) rootView.findViewById(R.id.lbl_notifications);

        lbl_reviews = (TextView) rootView.findViewById(R.id.lbl_reviews);


        // Labels are styled through the shared helper before their text is set.
        Global.SetView(getActivity(),lbl_jobs,false);
        Global.SetView(getActivity(),lbl_my_wallet,false);
        Global.SetView(getActivity(),lbl_notifications,false);
        Global.SetView(getActivity(),lbl_reviews,false);


        // toUpperCase uses the default locale, which UpdateResources has just set to the app
        // language.
        lbl_jobs.setText(Global.keyValue(getActivity(),"jobs").toUpperCase());
        lbl_my_wallet.setText(Global.keyValue(getActivity(),"my_wallet").toUpperCase());
        lbl_notifications.setText(Global.keyValue(getActivity(), "notification").toUpperCase());
        lbl_reviews.setText(Global.keyValue(getActivity(), "reviews").toUpperCase());

        // JavaScript, DOM storage and the app cache are turned on so script-driven server pages
        // work inside the app.
        my_webview.getSettings().setJavaScriptEnabled(true);
        my_webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        my_webview.getSettings().setAllowContentAccess(true);
        my_webview.getSettings().setDomStorageEnabled(true);
        my_webview.getSettings().setAppCacheEnabled(true);
        // Routes link clicks through myWebViewClient; it does not take part in the initial loadUrl
        // below.
        my_webview.setWebViewClient(new myWebViewClient());

        my_webview.getSettings().setAllowFileAccess(true);
        // Pages loaded from file URLs may not reach other files or origins from script.
        my_webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        my_webview.getSettings().setAllowFileAccessFromFileURLs(false);
        my_webview.getSettings().setEnableSmoothTransition(true);// adds more memory store for smooth transition like animation effect
        my_webview.getSettings().setGeolocationEnabled(true);// enables location for map or any other
        my_webview.getSettings().setLoadsImagesAutomatically(true);// load images from server
        my_webview.getSettings().setLoadWithOverviewMode(true);// fit the loaded website to the screen width

        my_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        my_webview.getSettings().setDefaultTextEncodingName("utf-8");
        // Focus is requested so form fields in the page can take keyboard input without an extra
        // tap.
        my_webview.requestFocus(View.FOCUS_DOWN);
        my_webview.getSettings().setBuiltInZoomControls(false);
        my_webview.getSettings().setDisplayZoomControls(false);

        my_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        my_webview.getSettings().setSupportZoom(false);
        my_webview.getSettings().setUseWideViewPort(false);
        my_webview.requestFocusFromTouch();


        Global.ShowLog("webviewLink = " + Global.webviewLink);
        // Loading is asynchronous, so the chrome client attached just below still receives the
        // progress callbacks for this page.
        my_webview.loadUrl(Global.webviewLink);


        my_webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is hidden only at exactly 100 and shown at any other value; at 40 it
                // shows 40 percent filled.
                loadingProgressBar.setProgress(newProgress);
                if(newProgress == 100){
                    loadingProgressBar.setVisibility(View.GONE); //Make the bar disappear after URL is loaded

                }
                else {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                }

            }
        });


        btn_my_wallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), v);
                // user_id is reread from the cache at click time rather than trusted from memory.
                Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");

                // With user id 42 this gives domain_name +
                // "/driver-blanace-history.php?uid=42&android=1".
                Global.webviewLink =  WebService.domain_name + "/driver-blanace-history.php?uid=" +  Global.user_id +"&android=1";
                Global.webviewHeading = Global.keyValue(getActivity(),"balance_history");
                // The next instance then shows the back arrow and locks the drawer; nothing in
                // this file resets the flag to false.
                Global.isBackFunctionally = true;
                Global.device_back_tag = "webview";

             // A new instance of this same class reads the link and heading just written into
             // Global.
             WebviewWithTabbarFragment nextFrag = new WebviewWithTabbarFragment();
                android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
             ft.replace(R.id.content_frame, nextFrag);
             // Tagged "webview", so pressing back returns to this page.
             ft.addToBackStack(Global.device_back_tag);
             ft.commit();
            }
        });


        btn_reviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), v);
                // The other tabs push their screens under an empty back stack name and leave
                // webviewLink untouched.
                Global.device_back_tag = "";
                ReviewsFragment nextFrag = new ReviewsFragment();
                android.app.FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();
                ft.replace(R.id.content_frame, nextFrag);
                ft.addToBackStack(Global.device_back_tag);
                ft.commit();
            }
        });

        btn_jobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), v);

                Global.device_back_tag = "";
                HomeFragment nextFrag = new HomeFragment();
                FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();
                ft.replace(R.id.content_frame, nextFrag);
                ft.addToBackStack(Global.device_back_tag);
                ft.commit();
            }
        });

        btn_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(), v);
                Global.device_back_tag = "";
                NotificationsFragment nextFrag = new NotificationsFragment();
            android.app.FragmentTransaction     ft = getFragmentManager()
                        .beginTransaction();
                ft.replace(R.id.content_frame, nextFrag);
                ft.addToBackStack(Global.device_back_tag);
                ft.commit();
            }
        });


            return rootView;
        }


    private class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // mail and phone links are handed to an external app
            if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                // Mail and phone links go to whichever app handles ACTION_VIEW for that scheme;
                // without one (a tablet without a dialer) the link does nothing. The page stays.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }

            } else {
                // Any other link, http or https included, is loaded into this same WebView instead
                // of an external browser.
                webView.loadUrl(url);
            }


            // Returning true tells the WebView the URL was handled here, so it does not load the
            // link a second time.
            return true;
        }
    }

}
