/*
 * Shows the logged-in vendor's completed-job reviews in a pull-to-refresh list, with a bottom tab
 * bar that switches to other screens. onCreateView first reloads the saved language settings from
 * the app cache and applies the locale, then sets up the shared header in SlideMenuViewController.
 * It builds mCallback before calling reloadReviews, because the request is handed that callback
 * when it is created. reloadReviews posts a "get_vendor_detail" request through WebService, and
 * the callback rebuilds Global.reviews from the reply and binds a new ReviewsAdapter. A swipe
 * gesture reaches onRefresh, which runs the same request again.
 */
package com.selsanor.vendor.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsanor.vendor.R;
import com.selsanor.vendor.SlideMenuViewController;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;
import com.selsanor.vendor.custom.adapter.ReviewsAdapter;
import com.selsanor.vendor.custom.array.ReviewsArray;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Handles the reply for both the first load and every swipe refresh, so it must be assigned
	 * before reloadReviews is first called.
	 */
	private WebService.myCallback mCallback;
	/**
	 * Replaced by a new WebService instance on each reload; nothing else in this class reads it.
	 */
	private WebService mWebService;

	private ListView myList;
	private SwipeRefreshLayout swipeRefreshLayout;

	private RelativeLayout btn_jobs, btn_my_wallet, btn_notifications, btn_reviews;
	private TextView lbl_jobs, lbl_my_wallet, lbl_notifications, lbl_reviews;

	@Override
	public void onDestroyView() {
		Global.ReleaseMemoryOnDestory();
		super.onDestroyView();
	}

	/**
	 * Changes the app font, then makes the locale both the JVM default and the resources
	 * configuration, so later string and resource lookups use the saved language.
	 */
	private void UpdateResources(Locale locale) {
		Global.ChangeAppFontFromLanguage();
		Locale.setDefault(locale);
		Configuration configuration = new Configuration();
		configuration.locale = locale;
		Resources resources = getResources();
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// *************** Read saved languageObj *************************** //
		Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
		Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
		Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
		
		// Reads language_data from the cache only when the in-memory copy is empty, so an already
		// loaded copy takes priority.
		if (Global.language_data.equalsIgnoreCase("")) {
			Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
		}
		
		// A serialization shorter than 10 characters, such as "{}" (2 characters), counts as not
		// loaded, and the object is rebuilt from language_data.
		if (Global.languageObj.toString().length() < 10) {
			Global.languageObj = Global.getLanguage(Global.language_data);
		}
		// Must come after app_language is read above, or the previous language would be applied.
		UpdateResources(new Locale(Global.app_language));
		// ****************************************************************** //
		
		// Assign inflater reference
		View rootView = inflater.inflate(R.layout.fragment_reviews, container, false);

		// Marks this as a top-level screen; WebviewFragment reads isBackFunctionally to choose
		// between a back arrow and the menu button.
		Global.controllerName = "ReviewsFragment";
		Global.isBackFunctionally = false;
		Global.device_back_tag = "";

		// *************** slide menu controller ************//
		SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "reviews"));
		Global.UpdateHeadingLines();
		SlideMenuViewController.txt_heading.setVisibility(TextView.VISIBLE);
		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);

		// This only controls swipe-opening of the drawer; the menu button set below opens it in
		// either mode.
		if (Global.isFingerGestureEnable) {
			SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);

		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left.setImageResource(R.drawable.button_class_menu);
		SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SlideMenuViewController.mDrawerLayout.openDrawer(SlideMenuViewController.layout_menu);
			}
		});
		// ***************************************************//

		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
		// Pull-to-refresh calls onRefresh in this class.
		swipeRefreshLayout.setOnRefreshListener(this);

		myList = (ListView) rootView.findViewById(R.id.list_reviews);
		myList.setCacheColorHint(Color.TRANSPARENT);
		myList.setDivider(null);
		myList.setDividerHeight(0);
		// Rows are display-only; tapping one does nothing.
		myList.setOnItemClickListener(null);

		btn_jobs = (RelativeLayout) rootView.findViewById(R.id.btn_jobs);
		btn_my_wallet = (RelativeLayout) rootView.findViewById(R.id.btn_my_wallet);
		btn_notifications = (RelativeLayout) rootView.findViewById(R.id.btn_notifications);
		btn_reviews = (RelativeLayout) rootView.findViewById(R.id.btn_reviews);

		lbl_jobs = (TextView) rootView.findViewById(R.id.lbl_jobs);
		lbl_my_wallet = (TextView) rootView.findViewById(R.id.lbl_my_wallet);
		lbl_notifications = (TextView) rootView.findViewById(R.id.lbl_notifications);
		lbl_reviews = (TextView) rootView.findViewById(R.id.lbl_reviews);

		Global.SetView(getActivity(), lbl_jobs, false);
		Global.SetView(getActivity(), lbl_my_wallet, false);
		Global.SetView(getActivity(), lbl_notifications, false);
		Global.SetView(getActivity(), lbl_reviews, false);

		// Tab labels are localized through keyValue and shown upper-case.
		lbl_jobs.setText(Global.keyValue(getActivity(), "jobs").toUpperCase());
		lbl_my_wallet.setText(Global.keyValue(getActivity(), "my_wallet").toUpperCase());
		lbl_notifications.setText(Global.keyValue(getActivity(), "notification").toUpperCase());
		lbl_reviews.setText(Global.keyValue(getActivity(), "reviews").toUpperCase());

		// *************** set flag form notifications ****************//
		Global.isFromNotification = false;

		// *************** Read saved user id of login vendor ********************************//
		Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
		
		// **********  WebService Result ********************************//
		mCallback = new WebService.myCallback() {

			@Override
			public void onServiceResponse(String result) {

				Global.ShowLog("responseJson = " + result);

				// Stops the spinner before parsing, so it stops even when the reply cannot be
				// parsed.
				swipeRefreshLayout.setRefreshing(false);
				// A fresh list on every reply means a refresh replaces the rows rather than
				// appending duplicates; a failed reply leaves the list empty.
				Global.reviews = new ArrayList<ReviewsArray>();

				try {

					JSONObject resultObj = new JSONObject(result);
					// The status and message are stored in WebService's static fields, where other
					// code can read the last result.
					WebService.response = resultObj.getString("response");
					WebService.message = resultObj.getString("message");

					if (WebService.response.equalsIgnoreCase("success")) {

						// Reading "data" as a string and parsing it again accepts either a nested
						// object or JSON-encoded text.
						JSONObject dataObj = new JSONObject(resultObj.getString("data"));

						Global.ShowLog("dataObj = " + dataObj.toString());

						// The two counts are only logged; only the completed_jobs array fills the
						// list.
						String completed_job_count = dataObj.getString("completed_job_count");
						String my_job_count = dataObj.getString("my_job_count");
						String completed_jobs = dataObj.getString("completed_jobs");
						
						Global.ShowLog("completed_job_count = " + completed_job_count);
						Global.ShowLog("my_job_count = " + my_job_count);
						Global.ShowLog("completed_jobs = " + completed_jobs);

						JSONArray jArray = new JSONArray(completed_jobs);
						for (int i = 0; i < jArray.length(); i++) {
							
							JSONObject jObj = new JSONObject(jArray.get(i).toString());
							ReviewsArray review = new ReviewsArray();
							
							// The title is the localized word for "job" plus the id; for example,
							// job_id 42 gives "Job 42" in English.
							review.category_name = Global.keyValue(getActivity(), "job") + " " + jObj.getString("job_id");
							review.job_review = jObj.getString("job_review");
							review.completed_on = jObj.getString("completed_on");
							review.customer_profile_name = jObj.getString("customer_profile_name");
							review.average_rating = jObj.getString("average_rating");
							// Keeps the whole raw object so the adapter or later screens can reach
							// fields not copied above.
							review.obj = jObj;

							Global.reviews.add(review);
						}

					} else {
						Global.ServiceResponseError(getActivity());
					}

					// *********** Show alert if there are no reviews ************//
					if (Global.reviews.size() == 0) {
						Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), "no_data_found"));
					}

					// A new adapter is created for each reply instead of updating the old one.
					ReviewsAdapter adapter = new ReviewsAdapter(getActivity(), Global.reviews);
					myList.setAdapter(adapter);

				} catch (Exception e) {
				}
			}
		};
		// ******************************************************//

		// ****** call webservice for get reviews *****//
		reloadReviews(false);

		// Opens the wallet balance history as a web page in the tab-bar web view screen.
		btn_my_wallet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(getActivity(), v);

				// *************** Read saved user id of login vendor ********************************//
				Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
				
				// For example, a user_id of 17 produces domain_name +
				// "/driver-blanace-history.php?uid=17&android=1".
				Global.webviewLink = WebService.domain_name + "/driver-blanace-history.php?uid=" + Global.user_id + "&android=1";
				
				Global.webviewHeading = Global.keyValue(getActivity(), "balance_history");
				// These flags are set before the transaction, because the new fragment reads them
				// in its onCreateView.
				Global.isBackFunctionally = true;
				Global.device_back_tag = "webview";

				Fragment fragment = new WebviewWithTabbarFragment();
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction tx = fragmentManager.beginTransaction();
				// Adding the replacement to the back stack under the "webview" name lets device
				// back return to this screen.
				tx.replace(R.id.content_frame, fragment);
				tx.addToBackStack(Global.device_back_tag);
				tx.commit();
			}
		});

		btn_reviews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The user is already on the reviews screen, so this tab only hides the keyboard.
				Global.HideKeyBoard(getActivity(), v);
			}
		});

		btn_jobs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(getActivity(), v);

				// Clears the tag, so the back-stack entry for the jobs screen has an empty name.
				Global.device_back_tag = "";

				Fragment fragment = new HomeFragment();
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction tx = fragmentManager.beginTransaction();
				tx.replace(R.id.content_frame, fragment);
				tx.addToBackStack(Global.device_back_tag);
				tx.commit();
			}
		});
		
		btn_notifications.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Global.HideKeyBoard(getActivity(), v);

				Global.device_back_tag = "";

				Fragment fragment = new NotificationsFragment();
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction tx = fragmentManager.beginTransaction();
				tx.replace(R.id.content_frame, fragment);
				tx.addToBackStack(Global.device_back_tag);
				tx.commit();
			}
		});

		return rootView;
	}

	// *********** Call Webservice For get reviews ***********************
	public void reloadReviews(boolean isMainProgress) {

		// The progress bar is never attached to a layout; it is created invisible only so it can
		// be passed to WebService.
		ProgressBar mProgress = new ProgressBar(getActivity());
		mProgress.setVisibility(View.INVISIBLE);

		// If building the request throws, no request is sent and the refresh spinner keeps
		// turning.
		try {
			// Request parameters for the vendor detail service
			JSONObject job = new JSONObject();

			// For example, the body becomes
			// {"action":"get_vendor_detail","language_id":…,"default_language_id":…,"vendor_id":<user_id>},
			// read from the Global values loaded in onCreateView.
			job.put("action", "get_vendor_detail");
			job.put("language_id", Global.language_id);
			job.put("default_language_id", Global.default_language_id);
			job.put("vendor_id", Global.user_id);

			// Nothing else is called on the instance here, so the constructor receives everything
			// the call needs; the reply arrives in mCallback.onServiceResponse. isMainProgress is
			// false on the first load and true on a swipe refresh.
			mWebService = new WebService(getActivity(), job.toString(), mCallback, isMainProgress, mProgress);

		} catch (Exception e) {
		}
	}

	// *************** on swipe to referesh get latest data from server
	@Override
	public void onRefresh() {
		// The spinner is shown here and hidden again in onServiceResponse.
		swipeRefreshLayout.setRefreshing(true);
		reloadReviews(true);
	}

}
