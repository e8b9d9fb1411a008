/*
 * Fetches a list of jobs from the server, shows it, and opens a job's detail screen when a row is
 * tapped or when a pending notification names a job in the list. onCreateView loads the language
 * settings from the app cache, sets up the shared header owned by SlideMenuViewController, and
 * sends a WebService request built from Global.jobLinkData. The callback for that request stops
 * the refresh spinner and passes the JSON to ParseJson. ParseJson builds Global.jobs, sets the
 * adapter, and then goes back, reports an error, or calls ItemClick. ItemClick stores the index in
 * Global.selectedJobIndex, and OpenDetail reads it, empties the job_detail cache folder and swaps
 * in JobDetailFragment.
 */
package com.selsanor.vendor.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selsanor.vendor.R;
import com.selsanor.vendor.SlideMenuViewController;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.LocationMonitoringService;
import com.selsanor.vendor.custom.WebService;
import com.selsanor.vendor.custom.adapter.MyJobsAdapter;
import com.selsanor.vendor.custom.array.JobsArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobsFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	private ListView myList;
	/**
	 * Static, so the callback can reach the spinner; it is reassigned each time onCreateView runs.
	 */
	public static SwipeRefreshLayout swipeRefreshLayout;
	public static WebService mWebService;
	/**
	 * Assigned only in onCreateView, so onRefresh works only after a view has been created.
	 */
	public static WebService.myCallback mCallback;

	@Override
	public void onDestroyView() {
		Global.ReleaseMemoryOnDestory();
		super.onDestroyView();
	}

	/**
	 * Makes the default locale the given one and pushes it into this fragment's Resources, so
	 * strings resolved after this call use that language.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The language settings are read again from the app cache each time the view is created;
		// language_data is reloaded only when it is empty, and languageObj is rebuilt only when
		// its text form is shorter than 10 characters.
		Global.app_language = Global.ReadFileFromAppCache(getActivity(),
				"app_language");
		Global.language_id = Global.ReadFileFromAppCache(getActivity(),
				"language_id");
		Global.default_language_id = Global
				.ReadFileFromAppCache(getActivity(), "default_language_id");

		if (Global.language_data.equalsIgnoreCase("")) {
			Global.language_data = Global.ReadFileFromAppCache(getActivity(),
					"language_data");
		}

		if (Global.languageObj.toString().length() < 10) {
			Global.languageObj = Global.getLanguage(Global.language_data);
		}

		// This runs before the layout is inflated, so the inflated views resolve their resources
		// in the cached language.
		Locale myLocale = new Locale(Global.app_language);
		UpdateResources(myLocale);

		// Defines the xml file for the fragment
		View view = inflater.inflate(R.layout.fragment_jobs, container, false);

		Global.controllerName = "JobsFragment";

		// Back handling for this screen is turned on with the tag "jobs"; OpenDetail changes the
		// tag to "job_detail" when it opens a job.
		Global.isBackFunctionally = true;
		Global.device_back_tag = "jobs";

		// The same flag also tells ParseJson whether "data" is an array or an object, and lets
		// OpenDetail open a job of any status.
		if (Global.isMyJobPress) {

			SlideMenuViewController.txt_heading.setText(Global.keyValue(
					getActivity(), "my_current_orders"));

		} else {

			SlideMenuViewController.txt_heading.setText(Global.keyValue(
					getActivity(), "new_requests"));
		}
		Global.UpdateHeadingLines();
		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
		SlideMenuViewController.layout_header_bg
				.setBackgroundColor(getActivity().getResources().getColor(
						R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
		// The drawer is locked shut, and the left button becomes a back arrow instead of a menu
		// button.
		SlideMenuViewController.mDrawerLayout
				.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left
				.setImageResource(R.drawable.back_arrow);
		SlideMenuViewController.btn_left
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Global.FragmentBackButtonClick(getActivity());
					}
				});

		Global.UpdateSideMenuProfileDetails(getActivity());

		swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.refresh);
		swipeRefreshLayout.setOnRefreshListener(this);

		myList = (ListView) view.findViewById(R.id.list_jobs);
		myList.setCacheColorHint(Color.TRANSPARENT);
		myList.setDivider(null);
		myList.setDividerHeight(0);
		myList.setOnItemClickListener(this);


		LocationMonitoringService.job_detail = false;

		// Webservice Callback
		mCallback = new WebService.myCallback() {

			@Override
			public void onServiceResponse(String responseJson) {

				Global.ShowLog("responseJson = " + responseJson);

				// The spinner is stopped before parsing, so it stops even when ParseJson returns
				// early or catches an exception.
				swipeRefreshLayout.setRefreshing(false);

				ParseJson(responseJson);
			}
		};

		// When gotoHome is set, no request is sent and the screen steps straight back. Otherwise
		// the request runs without a dialog, and any exception from the constructor is dropped,
		// which leaves the list empty.
		if (Global.gotoHome) {
			Global.FragmentBackButtonClick(getActivity());
		} else {
			try {
				mWebService = new WebService(getActivity(),
						Global.jobLinkData, mCallback, false, null);
			} catch (Exception e) {
			}
		}



		return view;
	}

	@Override
	public void onRefresh() {
		swipeRefreshLayout.setRefreshing(true);

		// The ProgressBar is never added to a layout; it is created only because the WebService
		// constructor takes one.
		ProgressBar myPbar = new ProgressBar(getActivity());
		myPbar.setVisibility(View.INVISIBLE);
		mWebService = new WebService(getActivity(), Global.jobLinkData,
				mCallback, true, myPbar);
	}

	// parse the server response
	public void ParseJson(String responseString) {

		// Every response starts an empty list. It becomes Global.jobs only together with the new
		// adapter below, so if parsing throws, the rows shown and Global.jobs stay as they were.
		ArrayList<JobsArray> jobs = new ArrayList<JobsArray>();

		try {

			JSONObject jsonObj = new JSONObject(responseString);

			// Both keys are required. A missing key throws, the catch at the bottom runs, and
			// nothing shown changes.
			WebService.response = jsonObj.getString("response");
			WebService.message = jsonObj.getString("message");

			Global.ShowLog("response = " + WebService.response);
			Global.ShowLog("message = " + WebService.message);

			if (WebService.response.equalsIgnoreCase("success")) {

				// The test looks at the whole serialized text, so a value that contains "data"
				// also matches. If the key itself is absent, getString throws and the catch runs.
				// If the text has no "data" at all, the list stays empty.
				if (jsonObj.toString().contains("data")) {

					String data = jsonObj.getString("data");
					Global.ShowLog("data = " + data);
					Global.ShowLog("isMyJobPress = " + Global.isMyJobPress);
					if (Global.isMyJobPress == false) {

						// In new-request mode, "data" is a JSON array of job objects.
						JSONArray dataObj = new JSONArray(data);
						Global.ShowLog("dataObj = " + dataObj.toString());

						for (int i = 0; i < dataObj.length(); i++) {

							JSONObject Obj = new JSONObject(
									dataObj.get(i).toString());

							Global.ShowLog("Obj = " + Obj.toString());

							JobsArray mItem = new JobsArray();
							mItem.job_id = Obj.getString("job_id");
							mItem.job_source = Obj.getString("job_source");
							mItem.schedule_time = Obj.getString("schedule_time");
							// " - " is appended to the date, so a value "X" is stored as "X - ".
							mItem.formatted_schedule_date = Obj.getString("formatted_schedule_date") + " - " ;
							mItem.job_description = Obj
									.getString("job_description");

							// The shown status is a localized key built from the code; code "1"
							// looks up "status_code_1".
							mItem.job_status = Global.keyValue(getActivity(),
									"status_code_"
											+ Obj.getString("job_status_code"));

							mItem.job_status_code = Obj
									.getString("job_status_code");
							// The raw object is kept because OpenDetail hands it to the detail
							// screen through Global.selected_job.
							mItem.obj = Obj;

							jobs.add(mItem);

						}

					} else {

						// In my-jobs mode, "data" is an object that holds vendor_info and jobs.
						JSONObject mainObj = new JSONObject(data);

						if (mainObj.toString().contains("vendor_info")) {
							String vendor_info = mainObj.getString("vendor_info");
							Global.ShowLog("vendor_info = " + vendor_info);

							Global.StoreFileToAppCache(getActivity(),
									vendor_info, "profile_data");
						} else {

							Global.app_language = "";
							Global.language_id = "";

							Global.StoreFileToAppCache(getActivity(), "",
									"profile_data");
							Global.StoreFileToAppCache(getActivity(), "",
									"dashboard");
							Global.StoreFileToAppCache(getActivity(), "",
									"verify_phone_number");
							Global.StoreFileToAppCache(getActivity(), "",
									"user_id");


							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(getActivity(), SlideMenuViewController.class);
							startActivity(intent);
							getActivity().finish();

							if (Global.isAnimatedSwitching) {
								getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							}

						}

						// Like the "data" check, this matches any occurrence of "jobs" in the
						// serialized object.
						if (mainObj.toString().contains("jobs")) {

							JSONArray dataObj = new JSONArray(mainObj.getString("jobs"));
							Global.ShowLog("jobArr = " + dataObj.toString());

							for (int i = 0; i < dataObj.length(); i++) {

								JSONObject Obj = new JSONObject(
										dataObj.get(i).toString());

								Global.ShowLog("Obj = " + Obj.toString());

								JobsArray mItem = new JobsArray();
								mItem.job_id = Obj.getString("job_id");
								mItem.job_source = Obj.getString("job_source");
								mItem.schedule_time = Obj.getString("schedule_time");
								mItem.formatted_schedule_date = Obj.getString("formatted_schedule_date") + " - " ;
								mItem.job_description = Obj
										.getString("job_description");

								mItem.job_status = Global.keyValue(getActivity(),
										"status_code_"
												+ Obj.getString("job_status_code"));

								mItem.job_status_code = Obj
										.getString("job_status_code");
								mItem.obj = Obj;

								jobs.add(mItem);

							}
						}

					}

				}

				// Global.jobs is replaced only here, after every item has parsed.
				Global.jobs = jobs;
				Global.ShowLog("count = " + Global.jobs.size());

				MyJobsAdapter adapter = new MyJobsAdapter(getActivity(),
						Global.jobs);
				myList.setAdapter(adapter);

				// An empty list sends the user back and drops any pending notification.
				if (Global.jobs.size() == 0) {
					Global.isFromNotification = false;

					Global.FragmentBackButtonClick(getActivity());
				} else if (Global.isFromNotification) {

					// A notification meant for another controller is cancelled, and the user goes
					// back.
					if (!Global.openControllerNameForNotification
							.equalsIgnoreCase(Global.notification_controller)) {

						Global.openControllerNameForNotification = "";
						Global.isFromNotification = false;

						Global.FragmentBackButtonClick(getActivity());

						return;
					}

					if (Global.jobs.size() == 0) {
						Global.isFromNotification = false;

						if (Global.notification_static_code.equalsIgnoreCase("13")) {

							Global.notification_static_code = "";
							WebService.message = Global.notification_title + " - " + Global.notification_job_id ;
							Global.ServiceResponseError(getActivity());

						} else {
							WebService.message = Global.keyValue(getActivity(), "no_job_found");
							Global.ServiceResponseError(getActivity());
						}

						return;
					}
					// -10 marks "not found". The loop keeps the first job whose id matches the
					// notification's id, ignoring case.
					int pos = -10;
					for (int i = 0; i < Global.jobs.size(); i++) {
						if (Global.jobs.get(i).job_id
								.equalsIgnoreCase(Global.notification_job_id)) {
							pos = i;
							break;
						}
					}

					// When a match is found, its detail opens at once and isFromNotification is
					// left set. With no match, the flag is cleared and a message is shown only
					// when the static code is "13".
					if (pos >= 0) {

						if (Global.jobs.size() > 0
								&& pos < Global.jobs.size()) {
							ItemClick(pos);
						}
					} else {
						Global.isFromNotification = false;

						if (Global.notification_static_code.equalsIgnoreCase("13")) {

							Global.notification_static_code = "";
							WebService.message = Global.notification_title + " - " + Global.notification_job_id ;
							Global.ServiceResponseError(getActivity());

						}
					}
				} else {

					// A normal (non-notification) load always clears the notification flag.
					Global.isFromNotification = false;

					if (Global.jobs.size() == 0) {

						if (Global.notification_static_code.equalsIgnoreCase("13")) {

							Global.notification_static_code = "";
							WebService.message = Global.notification_title + " - " + Global.notification_job_id ;
							Global.ServiceResponseError(getActivity());

						}else {
							WebService.message = Global.keyValue(getActivity(), "no_job_found");
							Global.ServiceResponseError(getActivity());
						}
					}
				}

			} else {
				Global.isFromNotification = false;
				Global.ServiceResponseError(getActivity());
			}

		} catch (Exception e) {
			// Exceptions are only logged; if one is thrown before Global.jobs is assigned, the old
			// list and adapter stay in place.
			Global.ShowLog("ParseJson = " + e.getMessage());
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position matches an index in Global.jobs, because the adapter was built from
		// that list.
		ItemClick(position);
	}

	/**
	 * OpenDetail reads Global.jobs at this index, so the index must fall within the list the
	 * shown rows were built from.
	 */
	public void ItemClick(int position) {

		// This calls OpenDetail directly and does not go through CheckPermission.
		LocationMonitoringService.job_detail = false;
		Global.selectedJobIndex = position;
		OpenDetail();

	}

	// android 6.0 Permission - Check , granted
	public void CheckPermission() {

		try {

			// On API 23 and above, a missing storage permission triggers a request and returns
			// without opening the detail. In every other case, including an exception, the detail
			// opens.
			if (Build.VERSION.SDK_INT > 22) {

				if (!checkIfAlreadyhaveStoragePermission()) {
					requestForSpecificStoragePermission();
				} else {
					OpenDetail();
				}

			} else {
				OpenDetail();
			}
		} catch (Exception e) {
			OpenDetail();
		}

	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkIfAlreadyhaveStoragePermission() {

		int result = ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestForSpecificStoragePermission() {

		// The result comes back to the hosting activity's onRequestPermissionsResult with request
		// code 101; this fragment does not open the detail afterwards.
		ActivityCompat.requestPermissions(getActivity(), new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);

	}

	public void OpenDetail() {

		try {
			JobDetailFragment.driver_marker = null;
		} catch (Exception e2) {

		}
		// Global.selectedJobIndex is not checked here; an index outside Global.jobs throws
		// IndexOutOfBoundsException.
		String status_code = Global.jobs
				.get(Global.selectedJobIndex).job_status_code;

		Global.ShowLog("job_status_code = " + status_code);

		Global.selected_job = Global.jobs
				.get(Global.selectedJobIndex).obj;


		// In my-jobs mode a job of any status opens. In new-request mode only status "0" or "1"
		// opens, and any other status does nothing.
		if (Global.isMyJobPress == true) {


			DeleteAll();

			Global.device_back_tag = "job_detail";

			JobDetailFragment fragment = new JobDetailFragment();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			// The current screen is replaced, and the transaction is saved under "job_detail" so
			// that back returns to this list.
			fragmentTransaction.replace(R.id.content_frame, fragment);
			fragmentTransaction.addToBackStack(Global.device_back_tag);
			fragmentTransaction.commit();

		} else {

			if (status_code
					.equalsIgnoreCase("0")
					|| status_code
					.equalsIgnoreCase("1")
					) {

				DeleteAll();

				Global.device_back_tag = "job_detail";

				JobDetailFragment fragment = new JobDetailFragment();
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.replace(R.id.content_frame, fragment);
				fragmentTransaction.addToBackStack(Global.device_back_tag);
				fragmentTransaction.commit();

			}

		}

	}

	/**
	 * Makes sure the folder temp_store_folder/.job_detail exists on external storage, then deletes
	 * the entries directly inside it. Any failure is silently ignored.
	 */
	public void DeleteAll() {

		try {

			// Find the dir to save cached images
			File fDir_exist = new File(Environment.getExternalStorageDirectory(),
					getString(R.string.temp_store_folder));

			// mkdir creates only one level, so if the parent folder cannot be made, listFiles
			// returns null and the loop throws into the empty catch.
			if (!fDir_exist.exists()) {
				fDir_exist.mkdir();
			}

			File mediaStorageDir = new File(fDir_exist, ".job_detail");

			if (!mediaStorageDir.exists()) {
				mediaStorageDir.mkdir();
			}

			File[] flist = mediaStorageDir.listFiles();

			for (int i = 0; i < flist.length; i++) {
				if (flist[i].exists()) {
					flist[i].delete();
				}
			}

		} catch (Exception e) {
		}

	}

}
