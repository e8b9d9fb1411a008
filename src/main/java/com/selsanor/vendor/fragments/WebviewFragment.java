/*
 * Shows the page at Global.webviewLink inside the app, under the shared header, with the title
 * taken from Global.webviewHeading. The caller sets both values before switching to this fragment.
 * Global.isBackFunctionally decides whether the left header button acts as a back arrow with the
 * drawer locked, or as the menu button. Link clicks go through myWebViewClient, so pages stay
 * inside this view, and a WebChromeClient drives the horizontal loading bar.
 */
package com.selsanor.vendor.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selsanor.vendor.R;
import com.selsanor.vendor.SlideMenuViewController;
import com.selsanor.vendor.custom.Global;

import java.util.Locale;

public class WebviewFragment extends Fragment {

	/**
	 * Created from the layout in onCreateView and used there only.
	 */
	private WebView my_webview;
	private ProgressBar loadingProgressBar;

	@Override
	public void onDestroyView() {
		Global.ReleaseMemoryOnDestory();
		super.onDestroyView();
	}

	/**
	 * Same as ReviewsFragment's version except that it does not change the app font.
	 */
	private void UpdateResources(Locale locale) {
		Locale.setDefault(locale);
		Configuration configuration = new Configuration();
		configuration.locale = locale;
		Resources resources = getResources();
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// ****************** Read saved languageObj *****************//
		Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
		
		Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
		Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
		if (Global.language_data.equalsIgnoreCase("")) {
			Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
		}
		// As in ReviewsFragment, a serialization under 10 characters is treated as not loaded.
		if (Global.languageObj.toString().length() < 10) {
			Global.languageObj = Global.getLanguage(Global.language_data);
		}

		UpdateResources(new Locale(Global.app_language));

		// Assign inflater reference
		View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
		Global.controllerName = "WebviewFragment";

		// Set to "webview" whatever the caller set, so back handling treats this screen as a web
		// page.
		Global.device_back_tag = "webview";
		my_webview = (WebView) rootView.findViewById(R.id.webview_browser);
		loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_Horizontal);

		// *************** slide menu controller ************//
		SlideMenuViewController.txt_heading.setText(Global.webviewHeading);
		Global.UpdateHeadingLines();
		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);

		// Back mode locks the drawer closed; in menu mode the gesture setting decides whether the
		// drawer can be swiped.
		if (Global.isBackFunctionally) {
			SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			SlideMenuViewController.btn_left.setImageResource(R.drawable.back_arrow);
		} else {
			SlideMenuViewController.btn_left.setImageResource(R.drawable.button_class_menu);
			if (Global.isFingerGestureEnable) {
				// 3: undefined lock mode
				SlideMenuViewController.mDrawerLayout.setDrawerLockMode(3);
			} else {
				SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}
		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);

		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Global.HideKeyBoard(getActivity(), view);
				// Runs before either branch, so memory is released whether the button goes back or
				// opens the menu.
				Global.ReleaseMemoryOnBackButton();
				if (Global.isBackFunctionally) {

					Global.FragmentBackButtonClick(getActivity());
				} else {
					SlideMenuViewController.mDrawerLayout.openDrawer(SlideMenuViewController.layout_menu);
				}
			}
		});
		// ***************************************************//

		my_webview.getSettings().setJavaScriptEnabled(true);

		my_webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		my_webview.getSettings().setAllowContentAccess(true);
		my_webview.getSettings().setDomStorageEnabled(true);
		my_webview.getSettings().setAppCacheEnabled(true);
		// Set before loadUrl below, so links followed from the first page go through the custom
		// client.
		my_webview.setWebViewClient(new myWebViewClient());

		my_webview.getSettings().setAllowFileAccess(true);

		my_webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		my_webview.getSettings().setAllowFileAccessFromFileURLs(false);

		my_webview.getSettings().setEnableSmoothTransition(true);

		my_webview.getSettings().setGeolocationEnabled(true);
		my_webview.getSettings().setLoadsImagesAutomatically(true);

		my_webview.getSettings().setLoadWithOverviewMode(true);

		my_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		my_webview.getSettings().setDefaultTextEncodingName("utf-8");
		my_webview.requestFocus(View.FOCUS_DOWN);

		my_webview.getSettings().setBuiltInZoomControls(false);

		my_webview.getSettings().setDisplayZoomControls(false);

		my_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		my_webview.getSettings().setSupportZoom(false);
		my_webview.getSettings().setUseWideViewPort(false);
		my_webview.requestFocusFromTouch();

		Global.ShowLog("webviewLink = " + Global.webviewLink);
		// Loads whatever URL the caller last stored in Global.webviewLink.
		my_webview.loadUrl(Global.webviewLink);

		my_webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);

				loadingProgressBar.setProgress(progress);
				// Progress runs from 0 to 100; at 40 the bar shows 40% and stays visible, and only
				// at 100 is it removed from the layout.
				if (progress == 100) {
					loadingProgressBar.setVisibility(View.GONE);
				} else {
					loadingProgressBar.setVisibility(View.VISIBLE);
				}
			}

		});

		return rootView;

	}

	/**
	 * Keeps navigation inside this fragment instead of handing links to an outside browser.
	 */
	private class myWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// mailto: and tel: go to the system as ACTION_VIEW. Returning true keeps them out of
			// this view, so the page stays as it is; without an app for the scheme (a tablet
			// without telephony) the link does nothing.
			if (url.startsWith("mailto:") || (url.startsWith("tel:"))) {
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(in);
				} catch (ActivityNotFoundException e) {
				}
			} else if ("file".equalsIgnoreCase(Uri.parse(url).getScheme())) {
				// Returning false lets the WebView load file URLs itself under the file-access
				// settings above.
				return false;
			} else {
				// Any other URL is loaded into this same view, and the return of true below stops
				// the WebView from handling it a second time.
				view.loadUrl(url);
			}
			return true;
		}

	}
}
