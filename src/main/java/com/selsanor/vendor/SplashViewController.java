package com.selsanor.vendor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Startup screen. It seeds language defaults, asks for location permission, fetches the alerts
 * JSON, downloads the language file only when its date changed, checks the app version, then
 * routes by stored user.
 */
public class SplashViewController extends Activity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is consumed so startup cannot be left halfway; repeated key events
		// reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Global memory is released before the framework tears the activity down.
		Global.ReleaseMemoryOnDestory();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ----------------------------------------------
		// auto hide keyboard while start of app
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// ----------------------------------------------
		// (1) get device width and height
		// (2) for consolidate the screen size for all devices
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Global.deviceHeight = dm.heightPixels;
		Global.deviceWidth = dm.widthPixels;
	}

	// change language
	private void UpdateResources(Locale locale) {
		// get font
		Global.ChangeAppFontFromLanguage();

		// set language
		Locale.setDefault(locale);
		// Sets both the JVM default locale and the resource configuration, so later string and
		// layout lookups use app_language. The font is switched first.
		Configuration config = new Configuration();
		config.locale = locale;

		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();

		resources.updateConfiguration(config, dm);
	}

	private WebService mWebService;
	private WebService.myCallback mCallback, mCallbackFile;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// app language is null or not
		Global.app_language = Global.ReadFileFromAppCache(this, "app_language");
		// Missing or literal "null" values get defaults ("en", "2", "2"). These are also written
		// back to the cache, so the next launch reads them.
		if (Global.app_language.equalsIgnoreCase("")
				|| Global.app_language.equalsIgnoreCase("null")) {
			Global.StoreFileToAppCache(this, "en", "app_language");
			Global.app_language = "en";
		}

		// language id is null or not
		Global.language_id = Global.ReadFileFromAppCache(this, "language_id");
		if (Global.language_id.equalsIgnoreCase("")
				|| Global.language_id.equalsIgnoreCase("null")) {
			Global.StoreFileToAppCache(this, "2", "language_id");
			Global.language_id = "2";
		}

		// default language id is null or not
		Global.default_language_id = Global.ReadFileFromAppCache(this,
				"default_language_id");
		if (Global.default_language_id.equalsIgnoreCase("")
				|| Global.default_language_id.equalsIgnoreCase("null")) {
			Global.StoreFileToAppCache(this, "2", "default_language_id");
			Global.default_language_id = "2";
		}

		Global.ShowLog("app_language = " + Global.app_language);

		Global.language_data = Global.ReadFileFromAppCache(this,
				"language_data");

		// <----------update languageObj from languagedata---------->
		Global.languageObj = Global.getLanguage(Global.language_data);

		// <-----------set language------------>
		UpdateResources(new Locale(Global.app_language));

		setContentView(R.layout.activity_splash);
		Global.controllerName = "SplashViewController";

		// <------------allow the screen to turn off-------->
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// <------------hide progress bar------------->
		progressBar = (ProgressBar) findViewById(R.id.progressBar3);
		progressBar.setVisibility(View.INVISIBLE);

		// <-------------for alert data-------------->
		mCallback = new WebService.myCallback() {
			// "response" and "message" are required. On success every listed data key must exist.
			// A missing key or a failed request shows the network error, and nothing after it runs.
			@Override
			public void onServiceResponse(String response) {
				try {

					JSONObject json = new JSONObject(response);
					WebService.response = json.getString("response");
					WebService.message = json.getString("message");
					if (WebService.response.equalsIgnoreCase("success")) {
						JSONObject jsonData = json.getJSONObject("data");

						// get_alerts_json
						Global.StoreFileToAppCache(SplashViewController.this,
								jsonData.toString(), "get_alerts_json");

						// start_end_time
						Global.StoreFileToAppCache(SplashViewController.this,
								jsonData.getString("start_end_time"),
								"start_end_time");

						// contact_info
						Global.StoreFileToAppCache(SplashViewController.this,
								jsonData.getString("contact_info"),
								"contact_info");

						// version_info
						Global.StoreFileToAppCache(SplashViewController.this,
								jsonData.getString("version_info"),
								"version_info");

						// auto_sms_text
						Global.StoreFileToAppCache(SplashViewController.this,
								jsonData.getString("auto_sms_text"),
								"auto_sms_text");

						// intervals
						Global.StoreFileToAppCache(SplashViewController.this,
								jsonData.getString("intervals"), "intervals");

						// The interval parse has its own catch, so a bad intervals value does not
						// stop the alert-file step below.
						try {
							String temp = jsonData.getString("intervals");
							Global.ShowLog("temp = " + temp);

							JSONObject obj = new JSONObject(temp);
							int location_update_interval = obj
									.getInt("location_update_interval");
							Global.ShowLog("location_update_interval = "
									+ location_update_interval);
							// The server gives seconds, which are cached as milliseconds in
							// decimal text, e.g. 30 becomes "30000".
							int time_in_milli_seconds = location_update_interval * 1000;
							Global.ShowLog("time_in_milli_seconds = "
									+ time_in_milli_seconds);

							// Store to cache
							Global.StoreFileToAppCache(
									SplashViewController.this,
									"" + time_in_milli_seconds,
									"location_update_interval");
						} catch (Exception e) {
							Global.ShowLog("intervals-error = " + e.getMessage());
						}

						// alert_file_modified
						DownloadAlertFile(jsonData);

					} else {
						Global.ServiceResponseError(SplashViewController.this);
					}
				} catch (Exception e) {
					Global.NetworkError(SplashViewController.this);
				}
			}
		};

		// <-----------for load language file----------->
		mCallbackFile = new WebService.myCallback() {
			// The language file response is parsed, and languageObj is rebuilt before the version
			// check is triggered. Only a parsed file stores its date; a failed one keeps the cached
			// language data and goes on to the version check.
			@Override
			public void onServiceResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);

					// write file to app cache
					Global.StoreFileToAppCache(SplashViewController.this,
							json.getString("alerts"), "language_data");

					// get language data
					Global.language_data = json.getString("alerts");

					// store modified date
					Global.StoreFileToAppCache(SplashViewController.this,
							new JSONObject(Global.ReadFileFromAppCache(SplashViewController.this, "get_alerts_json"))
									.getString("alert_file_modified"), "alert_file_modified");

					// <-----------update languageObj from languagedata------>
					Global.languageObj = Global.getLanguage(Global.language_data);

					// <------------continue to version check-------------->
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Message msg = new Message();
							msg.what = 1;
							// The version check starts 30 ms after the language data is in place.
							ResponseHandler.sendMessage(msg);
						}
					}, 30);

				} catch (Exception e) {
					ResponseHandler.sendEmptyMessage(1);
				}
			}
		};

		// <------------check for permission---------->
		CheckPermission();
	}

	/**
	 * Compares the server date string with the cached one, ignoring case. An empty cache counts as
	 * changed. The new date is stored once the download is parsed. With no connectivity nothing is
	 * posted and the flow stops here. A missing key shows the network error.
	 */
	public void DownloadAlertFile(JSONObject jsonData) {
		Global.ShowLog("DownloadAlertFile");
		try {
			// alert file modified
			String alert_file_modified = jsonData
					.getString("alert_file_modified");

			// locally stored modified date
			String locale_alert_file_modified = Global.ReadFileFromAppCache(
					SplashViewController.this, "alert_file_modified");

			Global.ShowLog("alert_file_modified = " + alert_file_modified);
			Global.ShowLog("locale_alert_file_modified = "
					+ locale_alert_file_modified);

			// The dates are equal, so the cached language data is kept and the flow skips straight
			// to the version check.
			if (!locale_alert_file_modified.equalsIgnoreCase(alert_file_modified)) {
				// get file name
				String fileLink = jsonData.getString("alert_file");
				Global.ShowLog("fileLink = " + fileLink);

				if (Global.CheckInternetConnectivity(SplashViewController.this)) {
					mWebService = new WebService(SplashViewController.this,
							fileLink, mCallbackFile, true, progressBar);
				}

			} else {
				// continue to
				Message msg = new Message();
				msg.what = 1;
				ResponseHandler.sendMessage(msg);

			}

		} catch (Exception e) {
			Global.NetworkError(SplashViewController.this);
		}
	}

	public Handler ResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reads version_info cached by the alerts callback. An unparsable or missing value is
			// only logged and routing does not happen.
			if (msg.what == 1) {
				// get version info from json
				String version_info = Global.ReadFileFromAppCache(
						SplashViewController.this, "version_info");
				try {
					JSONObject json = new JSONObject(version_info);
					Global.ShowLog("version_info = " + json.toString());

					final String driver_android_force_update = json
							.getString("driver_android_force_update");
					int driver_android_version = json
							.getInt("driver_android_version");

					String app_update_message_android = Global.keyValue(
							SplashViewController.this,
							"app_update_message_makin_android");
					Global.ShowLog("app_update_message_makin_android = "
							+ app_update_message_android);
					// An empty update message skips the version comparison entirely and continues
					// to the app.
					if (app_update_message_android.equalsIgnoreCase("")) {
						// continue to app
						Message runMsg = new Message();
						runMsg.what = 1;
						ResponseHandlerRun.sendMessage(runMsg);

					} else {
						PackageInfo pInfo = getPackageManager().getPackageInfo(
								getPackageName(), 0);
						final int verCode = pInfo.versionCode;
						String verName = pInfo.versionName;

						Global.ShowLog("verCode = " + verCode + " , verName = "
								+ verName);
						// An installed versionCode equal to or above the server value counts as
						// current.
						if (verCode >= driver_android_version) {
							// app is up to date, continue to app
							Message runMsg = new Message();
							runMsg.what = 1;
							ResponseHandlerRun.sendMessage(runMsg);
						} else {
							// When force_update is "1", the dialog has only the store button and
							// cannot be cancelled, so the user cannot continue to the app from it.
							if (driver_android_force_update
									.equalsIgnoreCase("1")) {
								// show message for update
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(
										SplashViewController.this,
										Global.dialog_theme);
								alertDialog.setCancelable(false);
								alertDialog.setMessage(app_update_message_android);
								alertDialog.setPositiveButton(
										Global.keyValue(
												SplashViewController.this,
												"alert_ok"),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												JumpToPlayStore();
											}
										});
								alertDialog.show();

							} else {
								// ask for skip or update
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(
										SplashViewController.this,
										Global.dialog_theme);
								alertDialog.setCancelable(false);
								alertDialog.setMessage(app_update_message_android);
								alertDialog.setPositiveButton(
										Global.keyValue(
												SplashViewController.this,
												"alert_ok"),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												JumpToPlayStore();
											}
										});
								alertDialog.setNegativeButton(
										Global.keyValue(
												SplashViewController.this,
												"cancel"),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												// continue to app
												Message msg = new Message();
												msg.what = 1;
												ResponseHandlerRun
														.sendMessage(msg);
											}
										});
								alertDialog.show();
							}
						}
					}
				} catch (Exception e) {
					Global.ShowLog("ResponseHandler-error = " + e.getMessage());
				}

				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Routes 10 ms after the post. It reapplies the locale, resets the shared navigation state,
	 * then opens language selection when there is no stored user, or the menu otherwise.
	 */
	public Handler ResponseHandlerRun = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						// language setting after change
						UpdateResources(new Locale(Global.app_language));

						// **************** for exception out ******************
						Global.initIndex = 0;
						Global.clickedMenuIndex = 0;
						Global.isFromNotification = false;
						Global.isOpenChat = false;

						// get user from app cache
						Global.user_id = Global.ReadFileFromAppCache(
								SplashViewController.this, "user_id");

						// no stored user
						if (Global.user_id.equalsIgnoreCase("")
								|| Global.user_id.equalsIgnoreCase("null")) {
							// move to language selection
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(SplashViewController.this,
									LanguageSelectionViewController.class);
							startActivity(intent);

						} else {
							// user exists
							// move to menu
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(SplashViewController.this,
									SlideMenuViewController.class);
							startActivity(intent);
						}
						// finish current controller
						finish();
						if (Global.isAnimatedSwitching)
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);
					}
				}, 10);

				super.handleMessage(msg);
			}
		}
	};

	// go to play store
	public void JumpToPlayStore() {
		// Tries the market: scheme first and falls back to the Play Store web page when no app
		// handles it.
		final String appPackageName = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ appPackageName)));
		}
	}

	// <------------for check permission--------------->
	public void CheckPermission() {
		try {
			// Runtime permissions apply from API 23. Older devices go straight on, as does any
			// exception during the check.
			if (Build.VERSION.SDK_INT > 22) {
				if (!checkIfAlreadyhavePermission()) {
					requestForSpecificPermission();
				} else {
					ActivityCode();
				}
			} else {
				ActivityCode();
			}
		} catch (Exception e) {
			ActivityCode();
		}
	}

	private boolean checkIfAlreadyhavePermission() {
		// Only fine location decides whether the request dialog is shown.
		int result = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION);
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	private void requestForSpecificPermission() {
		ActivityCompat
				.requestPermissions(
						this,
						new String[] {
								Manifest.permission.LOCATION_HARDWARE,
								Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.INSTALL_LOCATION_PROVIDER,
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE,
								Manifest.permission.ACCESS_NOTIFICATION_POLICY,
								Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE },
						101);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// 101 matches the request code in requestForSpecificPermission. A grant or a denial goes
		// on: the start does not need the location.
		case 101:
			ActivityCode();
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	// functionality of the controller
	public void ActivityCode() {
		// show clickable banner
		Global.StoreFileToAppCache(SplashViewController.this, "1",
				"show_banner");

		// get alerts json()
		if (Global.CheckInternetConnectivity(SplashViewController.this)) {
			try {
				JSONObject json = new JSONObject();
				json.put("action", "get_alerts_json");
				json.put("language_id", Global.language_id);
				json.put("default_language_id", Global.default_language_id);
				json.put("user_id", Global.user_id);
				mWebService = new WebService(SplashViewController.this,
						json.toString(), mCallback, true, progressBar);
			} catch (Exception e) {
			}
		}

	}
}
