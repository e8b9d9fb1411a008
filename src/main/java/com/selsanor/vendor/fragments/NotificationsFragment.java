/*
 * Shows the vendor's news or notification list from the server, with four footer tabs that switch
 * the content frame to the wallet web page, the reviews screen or the home jobs screen.
 * onCreateView loads the language settings, sets up the shared header with a menu button that
 * opens the drawer, reads the user id, defines the response callback and then sends the first
 * request through reloadNotifications. The callback rebuilds Global.notifications from the
 * response and always sets a new adapter. Pulling to refresh sends the same request again, with
 * the dialog shown. Unlike JobsFragment, the view, request and callback fields here belong to each
 * instance.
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
import com.selsanor.vendor.custom.adapter.NotificationAdapter;
import com.selsanor.vendor.custom.array.notificationArray;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private ListView myList;
	private SwipeRefreshLayout swipeRefreshLayout;
	private WebService mWebService;
	/**
	 * Set in onCreateView before the first request, because reloadNotifications passes it to every
	 * WebService call.
	 */
	private WebService.myCallback mCallback;
    /**
     * The footer tabs; each one replaces the content frame, except the notifications tab, which
     * stays on this screen.
     */
    private RelativeLayout btn_my_wallet, btn_notifications, btn_reviews, btn_jobs;
    private TextView lbl_my_wallet, lbl_notifications, lbl_reviews, lbl_jobs;

	@Override
	public void onDestroyView() {
		Global.ReleaseMemoryOnDestory();
		super.onDestroyView();
	}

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

		// As in JobsFragment, the language values are reloaded from the cache, and language_data
		// and languageObj are reloaded only when empty or too short.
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

		Locale myLocale = new Locale(Global.app_language);
		UpdateResources(myLocale);

		// Defines the xml file for the fragment
		View view = inflater.inflate(R.layout.fragment_notifications, container,
				false);

		Global.controllerName = "NotificationsFragment";

		// This is a top-level screen: back handling is off and the back tag is empty.
		Global.isBackFunctionally = false;
		Global.device_back_tag = "";

		SlideMenuViewController.txt_heading.setText(Global.keyValue(
				getActivity(), "notification"));
		Global.UpdateHeadingLines();
		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
		SlideMenuViewController.layout_header_bg
				.setBackgroundColor(getActivity().getResources().getColor(
						R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);

		// Handle the touch gestures

		if (Global.isFingerGestureEnable) {
			SlideMenuViewController.mDrawerLayout
					.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			SlideMenuViewController.mDrawerLayout
					.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left
				.setImageResource(R.drawable.button_class_menu);

		SlideMenuViewController.btn_left
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SlideMenuViewController.mDrawerLayout
								.openDrawer(SlideMenuViewController.layout_menu);
					}
				});

		swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.refresh);
		swipeRefreshLayout.setOnRefreshListener(this);

		myList = (ListView) view.findViewById(R.id.list_notifications);
		myList.setCacheColorHint(Color.TRANSPARENT);
		myList.setDivider(null);
		myList.setDividerHeight(0);
		// Rows have no click handler, so the list is display only.
		myList.setOnItemClickListener(null);


        btn_jobs = (RelativeLayout) view.findViewById(R.id.btn_jobs);
        btn_my_wallet = (RelativeLayout) view.findViewById(R.id.btn_my_wallet);
        btn_notifications = (RelativeLayout) view.findViewById(R.id.btn_notifications);
        btn_reviews = (RelativeLayout) view.findViewById(R.id.btn_reviews);

        lbl_jobs = (TextView) view.findViewById(R.id.lbl_jobs);
        lbl_my_wallet = (TextView) view.findViewById(R.id.lbl_my_wallet);
        lbl_notifications = (TextView) view.findViewById(R.id.lbl_notifications);
        lbl_reviews = (TextView) view.findViewById(R.id.lbl_reviews);


        Global.SetView(getActivity(), lbl_jobs, false);
        Global.SetView(getActivity(), lbl_my_wallet, false);
        Global.SetView(getActivity(), lbl_notifications, false);
        Global.SetView(getActivity(), lbl_reviews, false);

        // Labels are localized, then upper-cased using the default locale that UpdateResources
        // just set.
        lbl_jobs.setText(Global.keyValue(getActivity(), "jobs").toUpperCase());
        lbl_my_wallet.setText(Global.keyValue(getActivity(), "my_wallet").toUpperCase());
        lbl_notifications.setText(Global.keyValue(getActivity(), "notification").toUpperCase());
        lbl_reviews.setText(Global.keyValue(getActivity(), "reviews").toUpperCase());


        // The user id must be read before the first request, because reloadNotifications sends it as
        // vendor_id.
        Global.user_id = Global.ReadFileFromAppCache(getActivity(),
                "user_id");

		mCallback = new WebService.myCallback() {
			@Override
			public void onServiceResponse(String responseJson) {

				Global.ShowLog("responseJson = " + responseJson);

				// The spinner stops before parsing, so it stops even if parsing fails.
				swipeRefreshLayout.setRefreshing(false);
				// The list is replaced before parsing. After an error, only the items parsed
				// before the failure remain, possibly none.
				Global.notifications = new ArrayList<notificationArray>();

				try {
					JSONObject jsonObj = new JSONObject(responseJson);
					WebService.response = jsonObj.getString("response");
					WebService.message = jsonObj.getString("message");

					if (WebService.response.equalsIgnoreCase("success")) {

						// "data" must be a JSON array; otherwise getJSONArray throws, and the
						// empty catch leaves the list as built so far.
						JSONArray dataObj = jsonObj.getJSONArray("data");

						for (int i = 0; i < dataObj.length(); i++) {
							JSONObject Obj = dataObj.getJSONObject(i);

							notificationArray viewObj = new notificationArray();
							viewObj.news_id = Obj.getString("news_id");
							viewObj.news_image = Obj
									.getString("news_image");
							viewObj.news_video = Obj
									.getString("news_video");
							viewObj.news_title = Obj.getString("news_title");
							viewObj.description = Obj
									.getString("description");

							// The raw object is kept with each item so that the adapter can reach
							// fields beyond the five copied here.
							viewObj.obj = Obj;
							Global.notifications.add(viewObj);
						}

					} else {
						Global.ServiceResponseError(getActivity());
					}
				} catch (Exception e) {
				}

				// The adapter is rebuilt after every response, success or not, so the list always
				// matches Global.notifications.
				NotificationAdapter adapter = new NotificationAdapter(
						getActivity(), Global.notifications);
				myList.setAdapter(adapter);

			}
		};

        // This runs after mCallback is assigned; called earlier, it would send a null callback.
        // The first load shows no dialog.
        reloadNotifications(false);


        btn_my_wallet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Global.HideKeyBoard(getActivity(), view);

                // The user id is read again at click time, so the link uses the value cached now.
                Global.user_id = Global.ReadFileFromAppCache(getActivity(),
                        "user_id");


                // The page is chosen by uid, and android=1 is added to the query string.
                Global.webviewLink = WebService.domain_name + "/driver-blanace-history.php?uid=" + Global.user_id + "&android=1";
                Global.webviewHeading = Global.keyValue(getActivity(), "balance_history");
                Global.isBackFunctionally = true;
                Global.device_back_tag = "webview";


                // Display the webview with tabbar (footer)
                WebviewWithTabbarFragment view_obj = new WebviewWithTabbarFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, view_obj);
                // The wallet page is saved on the back stack as "webview", and isBackFunctionally
                // is set to true to match.
                fragmentTransaction.addToBackStack(Global.device_back_tag);
                fragmentTransaction.commit();

            }
        });


        btn_reviews.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Global.HideKeyBoard(getActivity(), view);

                // The reviews and jobs tabs clear the back tag and push their transaction under an
                // empty name.
                Global.device_back_tag = "";

                ReviewsFragment view_obj = new ReviewsFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, view_obj);
                fragmentTransaction.addToBackStack(Global.device_back_tag);
                fragmentTransaction.commit();

            }
        });


        btn_jobs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Global.HideKeyBoard(getActivity(), view);

                Global.device_back_tag = "";

                HomeFragment view_obj = new HomeFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, view_obj);
                fragmentTransaction.addToBackStack(Global.device_back_tag);
                fragmentTransaction.commit();

            }
        });


        btn_notifications.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The user is already on this tab, so tapping it only hides the keyboard.
                Global.HideKeyBoard(getActivity(), view);

            }
        });




		return view;
	}

    /**
     * Sends a get_news_list request with the JSON body built from the language ids and the user id
     * as vendor_id. Whatever comes back is handled by mCallback. Any exception while building or
     * sending the request is dropped, and no request goes out.
     */
    public void reloadNotifications(boolean isShowDialog) {

        // The progress bar is never added to a layout; it only fills the WebService constructor's
        // parameter.
        ProgressBar myPbar = new ProgressBar(getActivity());
        myPbar.setVisibility(View.INVISIBLE);
        try {

            JSONObject params = new JSONObject();
            params.put("action", "get_news_list");
            params.put("language_id", Global.language_id);
            params.put("default_language_id", Global.default_language_id);
            params.put("vendor_id", Global.user_id);


            // Webservice call
            mWebService = new WebService(getActivity(), params.toString(),
                    mCallback, isShowDialog, myPbar);

        } catch (Exception e) {

        }

    }

	@Override
	public void onRefresh() {
		swipeRefreshLayout.setRefreshing(true);
        // A manual refresh shows the request dialog, which the first load does not.
        reloadNotifications(true);
	}
}
