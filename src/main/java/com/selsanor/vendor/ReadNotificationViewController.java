/*
 * Opens the app from a notification and routes it to a screen. onCreate sets shared flags in
 * Global, copies the job id and controller extras into Global, then posts message 1 to
 * RoutingHandler so routing runs after creation. The handler restarts LocationMonitoringService,
 * then routes by the cached user_id and Global.device_back_tag: with no user it goes to the
 * splash; with an empty tag it shows JobsFragment here; with a tag starting "job" it hands off to
 * Global.ManageNotificationController; otherwise it opens the slide menu. Errors fall back to the
 * splash or the menu, chosen by the stored user.
 */
package com.selsanor.vendor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.LocationMonitoringService;
import com.selsanor.vendor.fragments.JobsFragment;

public class ReadNotificationViewController extends Activity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes a first back press so the user cannot leave mid-routing; held-key repeats
		// (repeat count above 0) go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_notification);
		Global.isFromNotification = true;
		Global.gotoHome = true;

		// get value from extra
		try {
			if (getIntent().getExtras() != null) {
				// Skips empty keys and any key containing "null" in any case, e.g. "Nullable".
				for (String key : getIntent().getExtras().keySet()) {
					if (!key.equalsIgnoreCase("")
							&& !key.toLowerCase().contains("null")) {
						try {
							// Bundle.getString returns null for a non-String extra, so the
							// equalsIgnoreCase below throws and the inner catch drops that key.
							String value = getIntent().getExtras().getString(
									key);
							Global.ShowLog("notification-key = " + key
									+ ", value = " + value);
							// Matching is by substring, so "data.job_id" counts; a key containing
							// both "job_id" and "controller" fills only the job id.
							if (key.contains("job_id")
									&& !value.equalsIgnoreCase("")) {
								Global.notification_job_id = value;
							} else if (key.contains("controller")
									&& !value.equalsIgnoreCase("")) {
								Global.notification_controller = value;
							}
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
			Global.ShowLog("notification-main-error = " + e.getMessage());
		}

		// Routing goes through the handler so it runs on the main looper after onCreate returns,
		// once the content view exists.
		Message msg = new Message();
		msg.what = 1;
		RoutingHandler.sendMessage(msg);
	}

	public Handler RoutingHandler = new Handler() {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					// is_run is cleared before the start request; the routing below runs even if
					// this block fell back to the splash.
					LocationMonitoringService.is_run = false;
					Intent i = new Intent(ReadNotificationViewController.this,
							LocationMonitoringService.class);
					startService(i);
				} catch (Exception e) {
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(ReadNotificationViewController.this,
							SplashViewController.class);
					startActivity(intent);
					finish();
					if (Global.isAnimatedSwitching)
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
				}

				try {
					// back_tag has value or not
					Global.ShowLog("notification-device_back_tag = "
							+ Global.device_back_tag);

					// get user_id
					Global.user_id = Global.ReadFileFromAppCache(
							ReadNotificationViewController.this, "user_id");
					// A cached empty string or the literal text "null" both mean no logged-in
					// user.
					if (Global.user_id.equalsIgnoreCase("")
							|| Global.user_id.equalsIgnoreCase("null")) {
						// open invalid user
						Global.isFromNotification = false;
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClass(ReadNotificationViewController.this,
								SplashViewController.class);
						startActivity(intent);
						finish();
						if (Global.isAnimatedSwitching)
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);

					} else {
						Global.isFromNotification = true;

						// back_tag is empty or not
						if (Global.device_back_tag.equalsIgnoreCase("")) {
							Global.device_back_tag = "";
							try {
								// go to first page
								FragmentManager fmanager = getFragmentManager();
								FragmentTransaction transaction = fmanager
										.beginTransaction();
								transaction.replace(R.id.content_frame,
										new JobsFragment());

								transaction.addToBackStack(Global.device_back_tag);
								transaction.commit();
								// Run now, so a screen that cannot show here falls to the menu below.
								fmanager.executePendingTransactions();
							} catch (Exception e) {
								Global.ShowLog("notification-inner-error = "
										+ e.getMessage());
								// exception
								Global.initIndex = 0;
								Global.clickedMenuIndex = 0;
								Intent intent = new Intent();
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setClass(
										ReadNotificationViewController.this,
										SlideMenuViewController.class);
								startActivity(intent);
								finish();
							}

							if (Global.isAnimatedSwitching)
								overridePendingTransition(
										android.R.anim.fade_in,
										android.R.anim.fade_out);

						} else {
							// check back_tag page with identifier
							if (Global.device_back_tag.startsWith("job")) {
								Global.ManageNotificationController(ReadNotificationViewController.this);
								finish();
							} else {
								// fall back to the menu
								Global.initIndex = 0;
								Global.clickedMenuIndex = 0;
								Intent intent = new Intent();
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setClass(
										ReadNotificationViewController.this,
										SlideMenuViewController.class);
								startActivity(intent);
								finish();
								if (Global.isAnimatedSwitching)
									overridePendingTransition(
											android.R.anim.fade_in,
											android.R.anim.fade_out);
							}
						}
					}
				} catch (Exception e) {
					Global.ShowLog("notification-outer-error = "
							+ e.getMessage());
					// exception
					// get user_id
					Global.user_id = Global.ReadFileFromAppCache(
							ReadNotificationViewController.this, "user_id");
					if (Global.user_id.equalsIgnoreCase("")
							|| Global.user_id.equalsIgnoreCase("null")) {
						// open invalid user
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClass(ReadNotificationViewController.this,
								SplashViewController.class);
						startActivity(intent);
						finish();

					} else {
						Global.isFromNotification = true;
						Global.initIndex = 0;
						Global.clickedMenuIndex = 0;
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClass(ReadNotificationViewController.this,
								SlideMenuViewController.class);
						startActivity(intent);
						finish();
					}
					if (Global.isAnimatedSwitching)
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
				}

				// Only message 1 reaches the base handler; any other what value is ignored.
				super.handleMessage(msg);
			}
		}
	};
}
