/*
 * Runs the home dashboard screen. On creation it applies the cached app language, sets up the
 * shared header owned by SlideMenuViewController and binds its views. When the network is up and a
 * user id is cached, it requests the dashboard through WebService. The reply comes back through
 * mCallback, is cached under "dashboard" and passed to ParseJson, which fills counts, balance,
 * profile and availability, and may move on to login, phone verification, a banner screen or a
 * jobs list depending on the data and on notification flags in Global. Several views and callbacks
 * are static so that ReloadData, get_service_json, AvaliableJobs and MyjobPress work without an
 * instance, which means onCreateView must have run first. Location fixes are requested one at a
 * time and are sent to the server only while Global.device_back_tag is still "home".
 */
package com.selsanor.vendor.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsanor.vendor.LoginViewController;
import com.selsanor.vendor.R;
import com.selsanor.vendor.SlideMenuViewController;
import com.selsanor.vendor.custom.CircleTransform;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;
import com.selsanor.vendor.custom.views.AutofitTextViewWithFont;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Also acts as the pull-to-refresh listener, so a swipe on the refresh layout ends in onRefresh
 * and then the static ReloadData.
 */
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    
	private TextView txt_profile_name,txt_your_next_time;
	private TextView lbl_yes,lbl_no,lbl_ava_jobs_question,lbl_your_next,lbl_my_wallet,lbl_notifications,lbl_reviews;
	private TextView lbl_balance,lbl_jobs_done,lbl_my_jobs,lbl_avaliable_jobs,lbl_jobs;
	private TextView txt_my_job_count,txt_avaliable_job_count;
	private RelativeLayout btn_my_jobs,btn_avaliable_jobs,btn_jobs,btn_my_wallet,btn_notifications,btn_reviews;
	private ImageView img_profile_pic,btn_update_avaliablity;
    /**
     * Holds the most recent WebService created by any request in this class. Dashboard,
     * availability and location requests all overwrite it.
     */
    public static WebService mWebService = null;  
    /**
     * Static and assigned in onCreateView. get_service_json and GetLocation read them from static
     * context, so a request sent before the first onCreateView would pass null callbacks.
     */
    public static WebService.myCallback mCallback,mCallbackAvaliability,mCallbackUpdateLocation;
    /**
     * Starting size of the profile picture. onCreateView recomputes it from the screen width, and
     * ParseJson uses it to resize both the remote image and the fallback drawable.
     */
    int btnWidthProfile = 110,btnHeightProfile = 110;
    /**
     * Static so that ReloadData can show and clear the refresh indicator and hide the main content
     * without a fragment instance.
     */
    public static SwipeRefreshLayout swipeRefreshLayout;
    public static RelativeLayout layout_main;
    private AutofitTextViewWithFont txt_balance,txt_job_done,txt_promo_text;
    /**
     * Hidden on creation and on every refresh. Nothing shown here makes it visible again.
     */
    public static LinearLayout layout_next;
    /**
     * Shared between GetLocation, which registers locationListner, and StopLocationListner, which
     * removes it, so both must refer to the same manager and listener.
     */
    private LocationManager locationManager;
    private LocationListener locationListner;
    /**
     * Assigned in auto_location_update_interval when a countdown to the next location fix starts.
     */
    private CountDownTimer _timer = null;
    
    public HomeFragment() {
    	// Empty constructor required for fragment subclasses
    } 
    
    @Override
    public void onDestroyView()
    {
        Global.ReleaseMemoryOnDestory();
    	super.onDestroyView ();
    }
    
    /**
     * Sets the JVM default locale and pushes a Configuration with that locale into this fragment's
     * Resources. Later resource lookups and locale-dependent formatting then follow the app
     * language instead of the device language.
     */
    private void UpdateResources(Locale locale)
    {
        Global.ChangeAppFontFromLanguage();
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState) {
		
		// Language settings are reloaded from the app cache on every creation. The language data
		// is read only when the in-memory copy is empty. The parsed language object is rebuilt
		// only when its string form is shorter than 10 characters, which treats a near-empty
		// object as not loaded.
		Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
		Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
		Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
		if(Global.language_data.equalsIgnoreCase("")){Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");}
        if(Global.languageObj.toString().length() < 10){Global.languageObj = Global.getLanguage(Global.language_data);}
	    
        // The app language must be applied before the layout is inflated and before any text is
        // looked up through Global.keyValue.
        Locale locale = new Locale(Global.app_language);
        UpdateResources(locale);
        
		
		View rootView = inflater.inflate(R.layout.fragment_home, container, false);
		// Global.device_back_tag set to "home" is the flag that the location listener and the
		// location timer check, so they act only while this screen is the current one.
		Global.controllerName = "HomeFragment";
		Global.isBackFunctionally = false;
		Global.device_back_tag = "home";
		
		// The header, drawer and header buttons belong to the hosting SlideMenuViewController and
		// are shared with other screens, so each visit resets their text, visibility and colours.
		SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "mmkn_runner"));
		Global.UpdateHeadingLines();
		SlideMenuViewController.txt_heading.setVisibility(TextView.VISIBLE);
		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(LinearLayout.VISIBLE);
		
		// The side drawer can be swiped open only when finger gestures are enabled. Otherwise it
		// stays locked closed and opens only through the left menu button.
		if(Global.isFingerGestureEnable){SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);}
		else{SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);}
		
		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		SlideMenuViewController.btn_right.setVisibility(ImageView.INVISIBLE);
		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left.setImageResource(R.drawable.button_class_menu);
		// Clears the notification and chat flags before opening the drawer, so a later dashboard
		// parse does not route to a notification target.
		SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    
				Global.isFromNotification = false;
			    Global.isOpenChat = false;
				SlideMenuViewController.mDrawerLayout.openDrawer(SlideMenuViewController.layout_menu);
			}
		});

		// Caches the raw dashboard reply under "dashboard" before parsing it, so the cache is
		// updated even if ParseJson later fails on a missing key.
		mCallback = new WebService.myCallback() {
			public void onServiceResponse(String responseJson) {
				Global.StoreFileToAppCache(getActivity(), responseJson, "dashboard");
				ParseJson(responseJson);
			}
		};
		
		// Handles the reply to an availability change. On "success" it reads data.is_available and
		// redraws the button from it. Any other response value shows the server error. A malformed
		// reply is ignored silently and the button keeps its current state.
		mCallbackAvaliability = new WebService.myCallback() {
			public void onServiceResponse(String responseJson) {
	            Global.ShowLog("responseJson = " + responseJson);
				try{
	            	
					JSONObject jsonObject = new JSONObject(responseJson);
	            	WebService.response = jsonObject.getString("response");
					WebService.message = jsonObject.getString("message");
					if(WebService.response.equalsIgnoreCase("success")){
						
						JSONObject respObj = new JSONObject(jsonObject.getString("data"));
		            	String tag = respObj.getString("is_available");
		            	Global.ShowLog("tag = " + tag);
		            	UpdateAvalibilityButton(tag);
					}
					else{Global.ServiceResponseError(getActivity());}
			     } catch (Exception e) {}
			}
		};
		// Replies to location updates are only logged and change nothing on screen.
		mCallbackUpdateLocation = new WebService.myCallback() {
			public void onServiceResponse(String responseJson) {
	        	Global.ShowLog("responseJson = " + responseJson);}
		};
	
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		
        // Each view used by the refresh, parse and navigation code is looked up here. Several are
        // static and are replaced on every creation, so the static methods always act on the
        // latest inflated layout.
        txt_promo_text = (AutofitTextViewWithFont)rootView.findViewById(R.id.txt_promo_text);
		layout_next = (LinearLayout)rootView.findViewById(R.id.layout_next);
		layout_main= (RelativeLayout)rootView.findViewById(R.id.layout_main);
		
        lbl_balance = (TextView)rootView.findViewById(R.id.lbl_balance);
        lbl_jobs_done = (TextView)rootView.findViewById(R.id.lbl_jobs_done);
        btn_update_avaliablity = (ImageView)rootView.findViewById(R.id.btn_avalibility);
        
        lbl_your_next = (TextView)rootView.findViewById(R.id.lbl_your_next);
        txt_your_next_time = (TextView)rootView.findViewById(R.id.txt_your_next_time);
        
        
        img_profile_pic = (ImageView) rootView.findViewById(R.id.txt_profile_image);
        txt_balance= (AutofitTextViewWithFont)rootView.findViewById(R.id.txt_balance);
        txt_job_done= (AutofitTextViewWithFont)rootView.findViewById(R.id.txt_jobs_done);
        txt_my_job_count= (TextView)rootView.findViewById(R.id.lbl_my_jobs_count);
        txt_avaliable_job_count= (TextView)rootView.findViewById(R.id.lbl_avaliable_jobs_count);
        
        lbl_yes= (TextView)rootView.findViewById(R.id.txt_yes);
        lbl_no= (TextView)rootView.findViewById(R.id.txt_no);
        lbl_ava_jobs_question= (TextView)rootView.findViewById(R.id.txt_avaliable_for_job);
        lbl_my_jobs= (TextView)rootView.findViewById(R.id.lbl_my_jobs);
        lbl_avaliable_jobs= (TextView)rootView.findViewById(R.id.lbl_avaliable_jobs);
        txt_profile_name= (TextView)rootView.findViewById(R.id.txt_profile_name);
        
        btn_my_jobs= (RelativeLayout)rootView.findViewById(R.id.layout_my_jobs);
        btn_avaliable_jobs= (RelativeLayout)rootView.findViewById(R.id.layout_avaliable_jobs);
        
        // Label texts come from the language table via Global.keyValue rather than from string
        // resources.
        lbl_yes.setText(Global.keyValue(getActivity(), "no"));
        lbl_no.setText(Global.keyValue(getActivity(), "yes"));
        lbl_ava_jobs_question.setText(Global.keyValue(getActivity(), "availabel_for_mmkn"));
        lbl_my_jobs.setText(Global.keyValue(getActivity(), "my_current_orders"));
        lbl_avaliable_jobs.setText(Global.keyValue(getActivity(), "new_requests"));
        
        lbl_your_next.setText(Global.keyValue(getActivity(), "your_next_appoinment"));
		
        btn_jobs= (RelativeLayout)rootView.findViewById(R.id.btn_jobs);
        btn_my_wallet= (RelativeLayout)rootView.findViewById(R.id.btn_my_wallet);
        btn_notifications= (RelativeLayout)rootView.findViewById(R.id.btn_notifications);
        btn_reviews= (RelativeLayout)rootView.findViewById(R.id.btn_reviews);
        
        lbl_jobs= (TextView)rootView.findViewById(R.id.lbl_jobs);
        lbl_my_wallet= (TextView)rootView.findViewById(R.id.lbl_my_wallet);
        lbl_notifications= (TextView)rootView.findViewById(R.id.lbl_notifications);
        lbl_reviews= (TextView)rootView.findViewById(R.id.lbl_reviews);
        
        
        Global.SetView(getActivity(), txt_my_job_count,true);
        Global.SetView(getActivity(), txt_avaliable_job_count,true);
        
        Global.SetView(getActivity(), lbl_yes,true);
        Global.SetView(getActivity(), lbl_no,true);
        Global.SetView(getActivity(), lbl_ava_jobs_question,false);
        Global.SetView(getActivity(), lbl_my_jobs,false);
        Global.SetView(getActivity(), lbl_avaliable_jobs,false);
        Global.SetView(getActivity(), txt_your_next_time,false);
        Global.SetView(getActivity(), txt_profile_name,false);
		
        Global.SetView(getActivity(), lbl_balance,false);
        Global.SetView(getActivity(), lbl_jobs_done,false);
        
		Global.SetView(getActivity(), txt_job_done,true);
		Global.SetView(getActivity(), lbl_your_next,false);
		Global.SetView(getActivity(), txt_balance,true);
		
		Global.SetView(getActivity(), lbl_jobs,false);
		Global.SetView(getActivity(), lbl_my_wallet,false);
		Global.SetView(getActivity(), lbl_notifications,false);
		Global.SetView(getActivity(), lbl_reviews,false);
	      
		// The tile and summary captions are shown in upper case, converted with the default locale
		// set in UpdateResources.
		lbl_balance.setText(Global.keyValue(getActivity(), "account_balance").toUpperCase());
		lbl_jobs_done.setText(Global.keyValue(getActivity(), "completed_orders").toUpperCase());
		
        lbl_jobs.setText(Global.keyValue(getActivity(), "jobs").toUpperCase());
        lbl_my_wallet.setText(Global.keyValue(getActivity(), "my_wallet").toUpperCase());
        lbl_notifications.setText(Global.keyValue(getActivity(), "notification").toUpperCase());
        lbl_reviews.setText(Global.keyValue(getActivity(), "reviews").toUpperCase());
        
        // The auto-fitting text views shrink or grow their font between the global minimum and
        // maximum so that long balances or promo text fit their boxes.
        txt_balance.setMinTextSize(Global.minTextSize);
        txt_job_done.setMinTextSize(Global.minTextSize);
        txt_promo_text.setMinTextSize(Global.minTextSize);
        
        txt_balance.setMaxTextSize(Global.maxTextSize);
        txt_job_done.setMaxTextSize(Global.maxTextSize);
        txt_promo_text.setMaxTextSize(Global.maxTextSize);
       
        txt_promo_text.setVisibility(TextView.GONE);
	   
		// Called with an empty promo text first. This also records the screen size in
		// Global.deviceWidth and Global.deviceHeight, which the next line needs.
		SetViewParms("");
		
		  // The profile image is a square sized from the screen width. For example, a 1080 px wide
		  // screen gives 1080 / 1.8 = 600 px per side.
		  btnWidthProfile = (int) (Global.deviceWidth * 1.0F / 1.8F);
	      btnHeightProfile = btnWidthProfile;
	      // Until a dashboard reply arrives, the button shows img_no and a tap sends "N".
	      btn_update_avaliablity.setTag("N");
	      btn_update_avaliablity.setImageResource(R.drawable.img_no);
		  
		  
		  // Sends the value stored in the button's tag as is_available. UpdateAvalibilityButton
		  // always stores the opposite of the current state there, so each tap asks the server to
		  // toggle availability. The redraw happens only when mCallbackAvaliability gets the
		  // reply, not on the tap itself.
		  btn_update_avaliablity.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View v) {
				    
				    Global.isFromNotification = false;
				    Global.isOpenChat = false;
				    
					String tag = btn_update_avaliablity.getTag().toString();
					try{
						JSONObject obj = new JSONObject();
						obj.put("action", "update_availability");
						obj.put("language_id", Global.language_id);
						obj.put("default_language_id", Global.default_language_id);
						obj.put("vendor_id", Global.user_id);
						obj.put("is_available", tag);
						
						mWebService = new WebService(getActivity(), obj.toString(),mCallbackAvaliability,false,null);
					} catch (Exception e) { }
				}
			});
		
		layout_next.setVisibility(LinearLayout.INVISIBLE);
		// The dashboard request is sent only when the device is online and a real user id is
		// cached. An empty id or the literal text "null" counts as logged out, and the main
		// content is hidden instead.
		if(Global.CheckInternetConnectivity(getActivity()))
		{
			Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
			if(Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null"))
			{
				layout_main.setVisibility(LinearLayout.INVISIBLE);
			}
			else
			{
				// The first load passes isRefresh as false, unlike a pull-to-refresh.
				get_service_json(getActivity(),false);
			}
		   
		}
		else
		{
			// When offline, the main content is hidden and the network error is shown. No request
			// is queued for later.
			layout_main.setVisibility(LinearLayout.INVISIBLE);
			Global.NetworkError(getActivity());
		}
		
		// AvaliableJobs performs its own checks on status, balance and job count, so a tap can end
		// in a dialog or in no action.
		btn_avaliable_jobs.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
			    
			    Global.HideKeyBoard(getActivity(),v);
				Global.isFromNotification = false;
				Global.isOpenChat = false;
				AvaliableJobs(getActivity());
			}
		});
		
		// MyjobPress opens the list only when the cached count of current jobs is above zero.
		btn_my_jobs.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
			    
			    Global.HideKeyBoard(getActivity(),v);
				Global.isFromNotification = false;
				Global.isOpenChat = false;
				MyjobPress(getActivity());
				
			}
		});
		
		// Re-reads the user id from the cache so the balance history page is built for the stored
		// account. The link, heading and back-handling flags are placed in Global, where
		// WebviewWithTabbarFragment reads them. The transaction is added to the back stack as
		// "webview".
		btn_my_wallet.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
			    Global.HideKeyBoard(getActivity(),v);
			    Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
                Global.webviewLink = WebService.domain_name + "/driver-blanace-history.php?uid=" + Global.user_id + "&android=1";
                Global.webviewHeading = Global.keyValue(getActivity(), "balance_history");
                Global.isBackFunctionally = true;
                Global.device_back_tag = "webview";
                
                Fragment mFragment = new WebviewWithTabbarFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, mFragment);
                fragmentTransaction.addToBackStack(Global.device_back_tag);
                fragmentTransaction.commit();
			    
			}});    
       
		
		// The reviews and notifications screens replace the content frame and are added to the
		// back stack under an empty name.
		btn_reviews.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
			    Global.HideKeyBoard(getActivity(),v);
				Global.device_back_tag = "";
                
                Fragment mFragment = new ReviewsFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, mFragment);
                fragmentTransaction.addToBackStack(Global.device_back_tag);
                fragmentTransaction.commit();
			}});    
		
		btn_notifications.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
			    Global.HideKeyBoard(getActivity(),v);
				Global.device_back_tag = "";
                
                Fragment mFragment = new NotificationsFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, mFragment);
                fragmentTransaction.addToBackStack(Global.device_back_tag);
                fragmentTransaction.commit();
			}});    
		return rootView;
	}
	
	/**
	 * Hides the next-appointment panel before reloading, matching the state after the first
	 * creation.
	 */
	@Override
	public void onRefresh() {
		layout_next.setVisibility(LinearLayout.INVISIBLE);
		ReloadData(getActivity());
	}
	
	/**
	 * Uses the static views, so onCreateView must have run first. The refresh indicator is
	 * cleared in ParseJson when a dashboard response arrives, or here when no request is sent.
	 */
	public static void ReloadData(Context context)
	{
		// The indicator is turned on before the checks run, so every path below either clears it
		// directly or leaves that to ParseJson.
		swipeRefreshLayout.setRefreshing(true);
		if(Global.CheckInternetConnectivity(context))
		{
			Global.user_id = Global.ReadFileFromAppCache(context, "user_id");
			if(Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null"))
			{
				layout_main.setVisibility(LinearLayout.INVISIBLE);
				swipeRefreshLayout.setRefreshing(false);
			}
			else
			{
				// Unlike the first load, a refresh passes isRefresh as true to WebService.
				get_service_json(context,true);
			}
		}
		else
		{
		    layout_main.setVisibility(LinearLayout.INVISIBLE);
		    swipeRefreshLayout.setRefreshing(false);
		}
	}
	
    /**
     * Receives the raw dashboard JSON from mCallback. Everything after the first lines sits in one
     * try block, so a missing key (getString throws JSONException) silently stops the remaining
     * steps while the steps already done stay in effect.
     */
    public void ParseJson(String responseJson) {
    	
    	Global.setLocationService(getActivity());
    	StopTimer();
		// The refresh indicator is cleared before parsing, so a malformed reply still stops the
		// spinner.
		swipeRefreshLayout.setRefreshing(false);
		try{
	    JSONObject jsonObject = new JSONObject(responseJson);
	    WebService.response = jsonObject.getString("response");
		WebService.message = jsonObject.getString("message");
		if(WebService.response.equalsIgnoreCase("success")){
			
			JSONObject dataObj = new JSONObject(jsonObject.getString("data"));
			
			// An empty vendor_info in a successful reply counts as a lost account. The cached
			// dashboard, phone verification, user id and profile are cleared, and the login screen
			// opens in a new task that replaces this one.
			String vendor_info = dataObj.getString("vendor_info");
			Global.ShowLog("vendor_info = " + vendor_info);
			if(vendor_info.equalsIgnoreCase(""))
			{
				Global.user_id = "";
				Global.StoreFileToAppCache(getActivity(), "", "dashboard");
				Global.StoreFileToAppCache(getActivity(), "", "verify_phone_number");
				Global.StoreFileToAppCache(getActivity(), "", "user_id");
				Global.StoreFileToAppCache(getActivity(), "", "profile_data");
				Intent mIntent = new Intent();
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.setClass(getActivity(), LoginViewController.class);
				startActivity(mIntent);
				getActivity().finish();
				if(Global.isAnimatedSwitching)getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}
			else
			{
				// Global.dashboard_main and Global.dashboard_vander are what the static
				// AvaliableJobs and MyjobPress later read. Those methods see current counts and
				// balance text only after this step has succeeded once.
				Global.StoreFileToAppCache(getActivity(), vendor_info, "profile_data");
				Global.dashboard_main = dataObj;
				Global.dashboard_vander = new JSONObject(vendor_info);
				
				String verify_phone_number = Global.dashboard_vander.getString("number_verified");
				Global.ShowLog("verify_phone_number = " + verify_phone_number);
				// The cached flag is "0" only when number_verified is "N", compared without regard
				// to case. Any other value, including an empty one, is stored as "1".
				if(verify_phone_number.equalsIgnoreCase("N"))verify_phone_number = "0";
            	else verify_phone_number = "1";
				Global.ShowLog("verify_phone_number = " + verify_phone_number);
				Global.StoreFileToAppCache(getActivity(), verify_phone_number, "verify_phone_number");
			    Global.StoreFileToAppCache(getActivity(),Global.dashboard_vander.getString("verification_code"), "verification_code");
				
				txt_profile_name.setText(Global.keyValue(getActivity(), "welcome") + " " + Global.dashboard_vander.getString("profile_name"));
				btn_update_avaliablity.setTag(Global.dashboard_vander.getString("is_available"));
				
				
    			txt_my_job_count.setText(Global.dashboard_main.getString("my_job_count"));
    			txt_avaliable_job_count.setText(Global.dashboard_main.getString("available_job_count"));
    			
				// Labels combine the translated caption with the count in brackets. For example, a
				// my_job_count of 3 gives "<caption> (3)".
				lbl_my_jobs.setText(Global.keyValue(getActivity(), "my_current_orders") + " (" + Global.dashboard_main.getString("my_job_count") + ")");
				lbl_avaliable_jobs.setText(Global.keyValue(getActivity(), "new_requests") + " (" + Global.dashboard_main.getString("available_job_count") + ")");
				
				txt_balance.setText(Global.dashboard_vander.getString("user_balance"));
				txt_job_done.setText(Global.dashboard_main.getString("completed_job_count"));
	    		
	    		try{
	                // The interval is cached as text before it is parsed. If it is not a number,
	                // the cache still changes but the delay count does not. A parsed interval
	                // replaces Global.ResendSMSDelayCount only when that count is above 95. For
	                // example, with an interval of 60, a count of 120 becomes 60 and a count of 30
	                // stays 30.
	                String sms_resend_interval = Global.dashboard_main.getString("sms_resend_interval");
	                Global.StoreFileToAppCache(getActivity(), sms_resend_interval, "sms_resend_interval");
                	int interval = Integer.parseInt(sms_resend_interval);
	                 
	                if(Global.ResendSMSDelayCount > 95){Global.ResendSMSDelayCount = interval;}
                }catch (Exception e) {}
	    		
	    		// UpdateAvalibilityButton replaces the tag set a few lines earlier with the
	    		// opposite value, so a tap sends the toggled state.
	    		String tag = Global.dashboard_vander.getString("is_available");
		    	Global.ShowLog("tag = " + tag);
		    	UpdateAvalibilityButton(tag);
		    	
	    		// A non-empty low-balance text is shown as the promo line, and SetViewParms
	    		// shrinks the main area to make room for it.
	    		String low_balance_txt = Global.dashboard_vander.getString("low_balance_txt");
	    		SetViewParms(low_balance_txt);
	    		
	    		// The cached user_status is what AvaliableJobs checks before it opens the
	    		// available jobs list.
	    		Global.StoreFileToAppCache(getActivity(), Global.dashboard_vander.getString("user_status"), "user_status");
		    		
				String imagePath = Global.dashboard_vander.getString("profile_image");
				Global.ShowLog("imagePath = " + imagePath);
				// Only paths starting with "http" are loaded from the network, shown as a circle
				// with a loading placeholder. Any other path, or a failed download, shows the
				// img_no_image drawable at the same square size.
				if(imagePath.startsWith("http"))
				{
				    
				    Picasso.with(getActivity())
					.load(imagePath)
					.transform(new CircleTransform())
			        .placeholder(R.drawable.progress_animation)
			        .resize(btnWidthProfile,btnHeightProfile)
			        .centerInside()
			        .into(img_profile_pic,
				          new com.squareup.picasso.Callback() {
				            @Override
				            public void onSuccess() {
				            
				            }
	
				            @Override
				            public void onError() {
				                
				            	Picasso.with(getActivity())
								.load(R.drawable.img_no_image)
						        .resize(btnWidthProfile,btnHeightProfile)
						        .centerInside()
						        .into(img_profile_pic);
				            }
				    });
				}
				else
				{
					Picasso.with(getActivity())
					.load(R.drawable.img_no_image)
			        .resize(btnWidthProfile,btnHeightProfile)
			        .centerInside()
			        .into(img_profile_pic);
				}
				// Runs after the profile fields are stored so the side menu shows the same name
				// and image.
				Global.UpdateSideMenuProfileDetails(getActivity());
				// When the verification check returns true, the verify screen opens on top of this
				// one while the dashboard stays filled in behind it.
				if(Global.SMSVerificationAlert(getActivity()))
				{
					Intent mIntent = new Intent();
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.setClass(getActivity(), com.selsanor.vendor.VerifyUserViewController.class);
					getActivity().startActivity(mIntent);
					if(Global.isAnimatedSwitching)getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				}
				// A launch from a notification decides where to go next instead of requesting a
				// location fix. A job id that contains "review" opens the reviews screen. Any
				// other id opens the matching jobs list, unless a low balance blocks it.
				if(Global.isFromNotification)
				{
				    Global.ShowLog("notification_job_id = " + Global.notification_job_id);
				   if(Global.notification_job_id.contains("review"))
				   {
				       Global.isFromNotification = false;
					   Global.isOpenChat = false;
					   
					   SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "reviews"));
						Global.UpdateHeadingLines();
						
						Global.device_back_tag = "";
		               Fragment mFragment = new ReviewsFragment();
		               FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
		               fragmentTransaction.replace(R.id.content_frame, mFragment);
		               fragmentTransaction.addToBackStack("");
		               fragmentTransaction.commit();
				   }
				   else
				   {
					   try{
						    // With a low-balance text present, the available-jobs label is greyed
						    // out and the notification is not followed any further.
						    if(!low_balance_txt.equalsIgnoreCase(""))
							{
								lbl_avaliable_jobs.setTextColor(getResources().getColor(R.color.disable_text_color));
							}
							else
							{
								lbl_avaliable_jobs.setTextColor(getResources().getColor(R.color.white));
								Global.ShowLog("tag = " + tag);
				            	UpdateAvalibilityButton(tag);
				            	
				           		 // The notification target is chosen by
				           		 // Global.notification_controller. "get_available_jobs" leads to
				           		 // the available list, and any other value leads to the current
				           		 // jobs list.
				           		 if(Global.notification_controller.equalsIgnoreCase("get_available_jobs"))
				           		 {
				           			 // When the target list is empty and the notification code is
				           			 // "13", the code is cleared and the notification title and
				           			 // job id are shown as an error message. With a non-zero count
				           			 // the list opens instead.
				           			 if(Global.dashboard_main.getString("available_job_count").equalsIgnoreCase("0")){
				           				 if(Global.notification_static_code.equalsIgnoreCase("13"))
				           				 {
				           					Global.notification_static_code = "";
				           					WebService.message = Global.notification_title + " - " + Global.notification_job_id;
											Global.ServiceResponseError(getActivity());
				           				 }
				           			 }
				           			 else
				           			 {
				           				 AvaliableJobs(getActivity());
				           			 }
				           		 }
				           		 else
				           		 {
				           			if(Global.dashboard_main.getString("my_job_count").equalsIgnoreCase("0")){
					           		  if(Global.notification_static_code.equalsIgnoreCase("13"))
					           		  {
					           				Global.notification_static_code = "";
					           				WebService.message = Global.notification_title + " - " + Global.notification_job_id;
					           				Global.ServiceResponseError(getActivity());
					           		  }
					           		}
					           		else
					           		{
					           		    MyjobPress(getActivity());
					           		}
				           		 }
							}
					   }catch (Exception e) {}
				   }  
				}
				else
				{
					// On a normal visit, one location fix is requested when the GPS provider is
					// enabled. Nothing happens when it is off.
					locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
					if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					{
						GetLocation();
					}
				}
			}
			
			// The banner logic runs only when the cached show_banner flag is "1".
			String show_banner = Global.ReadFileFromAppCache(getActivity(), "show_banner");
			Global.ShowLog("show_banner = " + show_banner);
			if(show_banner.equalsIgnoreCase("1"))
			{
				// The check is a text search of the whole dashboard JSON for "banner_image", not a
				// test for a specific key. When the text is absent, the cached banner info is
				// cleared.
				if(Global.dashboard_main.toString().contains("banner_image"))
				{
					Global.ShowLog("contain banner_info");
					String local_banner_info = Global.ReadFileFromAppCache(getActivity(), "banner_info");
					Global.ShowLog("local_banner_info = " + local_banner_info);
					String local_banner_image = "";
					// The image of the last banner shown comes from the cached banner info. Empty
					// or "null" cache content leaves it empty.
					if(!local_banner_info.equalsIgnoreCase("") && !local_banner_info.equalsIgnoreCase("null")){local_banner_image = new JSONObject(local_banner_info).getString("banner_image");}
					
					String data_json = jsonObject.getString("data");
					JSONObject data_json_obj = new JSONObject(data_json);
					String banner_info = data_json_obj.getString("banner_info");
					String banner_image = new JSONObject(banner_info).getString("banner_image");
					
					Global.ShowLog("banner_image-local_banner_image = " + local_banner_image);
					Global.ShowLog("banner_image- = " + banner_image);
					
					// A new banner is cached and shown only when the cached image text does not
					// contain the new one. For example, a cached "a.jpg" and a new "b.jpg" opens
					// the banner screen, while the same image twice does not.
					if(!local_banner_image.contains(banner_image))
					{
						Global.StoreFileToAppCache(getActivity(), data_json_obj.getString("banner_info"), "banner_info");
						Intent mIntent = new Intent();
						mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mIntent.setClass(getActivity(), com.selsanor.vendor.BannerViewController.class);
						startActivity(mIntent);
						if(Global.isAnimatedSwitching)getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
					}
				}
				else
				{
					Global.StoreFileToAppCache(getActivity(), "", "banner_info");
				}
			}
		}
		else{Global.ServiceResponseError(getActivity());}
		} catch (Exception e) {}
    }
   
       
    /**
     * Static so that ReloadData can call it without an instance. The reply goes to the static
     * mCallback, which caches it and calls ParseJson on the fragment that created that callback.
     */
    public static void get_service_json(Context context, boolean isRefresh) {
    	Global.ShowLog("get_service_json");
		// The progress bar is created invisible and never attached to a layout. It is only passed
		// to WebService.
		ProgressBar pb = new ProgressBar(context);
		pb.setVisibility(ProgressBar.INVISIBLE);
		
		// The device token, app version and device model with OS release travel with every
		// dashboard request.
		String device_token = Global.ReadFileFromAppCache(context, "device_token");
		
		
		try {
			JSONObject obj = new JSONObject();
			obj.put("action", "get_vendor_dashboard");
			obj.put("language_id", Global.language_id);
			obj.put("default_language_id", Global.default_language_id);
			obj.put("vendor_id", Global.user_id);
			obj.put("device_token", device_token);
			// The version and device fields each have their own try block, so a failure leaves out
			// only that field and the request is still sent.
			try{int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;obj.put("app_version", "" + version);} catch (Exception e) {}
			try{obj.put("device_version", Build.DEVICE + "," + Build.VERSION.RELEASE);} catch (Exception e) {}
			
			mWebService = new WebService(context, obj.toString(),mCallback,isRefresh,pb);
		} catch (Exception e) {}
	}
    
    
    /**
     * Available jobs open only for an "active" user status (read from the cache in lower case),
     * when there is no low-balance text and when the cached available count is above zero.
     * Inactive users and low-balance users get a dialog that only closes. A zero or unparsable
     * count does nothing.
     */
    public static void AvaliableJobs(final Activity activity)
    {
        // Records which list was opened last, for later notification handling in Global.
        Global.openControllerNameForNotification = "get_available_jobs"; 
        String user_status = Global.ReadFileFromAppCache(activity, "user_status").toLowerCase();
        if(user_status.equalsIgnoreCase("active"))
        {
        	try{
            	String low_balance_txt = Global.dashboard_vander.getString("low_balance_txt");
	            if(!low_balance_txt.equalsIgnoreCase(""))
				{
	            	
					AlertDialog.Builder builder = new AlertDialog.Builder(activity,Global.dialog_theme);
					builder.setCancelable(false);
					builder.setMessage(low_balance_txt);
					builder.setPositiveButton(Global.keyValue(activity, "alert_ok"),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							} });
					builder.show();
				}
	            else 
	            {
	            	int available_job_count = 0;
	            	try{available_job_count = Integer.parseInt(Global.dashboard_main.getString("available_job_count"));}catch (Exception e) {}
	            	if(available_job_count > 0)
					{
			           Global.isMyJobPress = false;
					   JSONObject obj = new JSONObject();
		        	   try{
		            	obj.put("action", "get_available_jobs");
		            	obj.put("language_id", Global.language_id);
		            	obj.put("default_language_id", Global.default_language_id);
		            	obj.put("vendor_id", Global.user_id);
		        	   }catch (Exception e) {}
					
					   // The request for the list is not sent here. It is stored in
					   // Global.jobLinkData for JobsFragment to send. Global.isMyJobPress false
					   // marks it as the available-jobs variant.
					   Global.jobLinkData = obj.toString();
				       Global.gotoHome = false;
				       Global.device_back_tag = "jobs";
				       
				       Fragment mFragment = new JobsFragment();
				       FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
				       fragmentTransaction.replace(R.id.content_frame, mFragment);
				       fragmentTransaction.addToBackStack(Global.device_back_tag);
				       fragmentTransaction.commit();
					} 
	            }
            }catch (Exception e) {}
        }
        else
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity,Global.dialog_theme);
			builder.setCancelable(false);
			builder.setMessage(Global.keyValue(activity, "alert_status_inactive_mmkn"));
			builder.setPositiveButton(Global.keyValue(activity, "alert_ok"),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					} });
			builder.show();
        }
    }
    
    /**
     * Unlike AvaliableJobs, this skips the status and balance checks. It opens the current jobs
     * list only when the cached my_job_count parses to a number above zero.
     */
    public static void MyjobPress(final Activity activity)
    {
        Global.openControllerNameForNotification = "get_my_jobs"; 
        int my_job_count=0;
    	try{my_job_count = Integer.parseInt(Global.dashboard_main.getString("my_job_count"));}catch (Exception e) {}
    	if(my_job_count > 0)
		{
		   Global.isMyJobPress = true;   
		   JSONObject obj = new JSONObject();
    	   try{
        	obj.put("action", "get_my_jobs");
	        obj.put("language_id", Global.language_id);
	        obj.put("default_language_id", Global.default_language_id);
	        // The current-jobs request sends customer_id as "0" together with the vendor id.
	        obj.put("customer_id", "0");
	        obj.put("vendor_id", Global.user_id);
    	   }catch (Exception e) {}
			
		   Global.jobLinkData = obj.toString();
	       Global.gotoHome = false;
	       Global.device_back_tag = "jobs";
	       
	       Fragment mFragment = new JobsFragment();
	       FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
	       fragmentTransaction.replace(R.id.content_frame, mFragment);
	       fragmentTransaction.addToBackStack(Global.device_back_tag);
	       fragmentTransaction.commit();
		}
    }
	
    
    /**
     * Draws the availability state and stores the opposite value in the tag for the next tap. For
     * example, "N" (compared without regard to case) disables the available-jobs tile, greys its
     * label, stores "Y" and requests a location fix if GPS is on. Any other value enables the
     * tile, whitens the label and stores "N".
     */
    public void UpdateAvalibilityButton(String tag)
    {
    	Global.setLocationService(getActivity());
    	Global.ShowLog("UpdateAvalibilityButton-tag = " + tag);
    	if(tag.equalsIgnoreCase("N"))
    	{
    		btn_avaliable_jobs.setEnabled(false);
    		btn_update_avaliablity.setTag("Y");
    		btn_update_avaliablity.setImageResource(R.drawable.img_no);
    		
    		lbl_avaliable_jobs.setTextColor(getResources().getColor(R.color.disable_text_color));
    		
    		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				GetLocation();
			}
    	}
    	else
    	{
    		btn_avaliable_jobs.setEnabled(true);
    		btn_update_avaliablity.setTag("N");
    		btn_update_avaliablity.setImageResource(R.drawable.img_yes);
    		
    		lbl_avaliable_jobs.setTextColor(getResources().getColor(R.color.white));
    		StopTimer();
    	}
    }
	
    
    /**
     * Starts a countdown whose length is the cached intervals.location_update_interval in seconds.
     * For example, 30 gives 30000 ms, which is also cached as "location_update_interval". The
     * countdown runs only while device_back_tag is "home". Missing or malformed intervals leave
     * the timer unset.
     */
    public void auto_location_update_interval()
    {
		Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
	    if(Global.device_back_tag.equalsIgnoreCase("home") )
	   {
		   String intervals = Global.ReadFileFromAppCache(getActivity(), "intervals");
		   Global.ShowLog("intervals = " + intervals);
		   try{
				JSONObject obj = new JSONObject(intervals);
				int location_update_interval = obj.getInt("location_update_interval");
				Global.ShowLog("location_update_interval = " + location_update_interval);
				
				int time_in_milli_seconds = (location_update_interval * 1000);
				Global.ShowLog("time_in_milli_seconds = " + time_in_milli_seconds);
				Global.StoreFileToAppCache(getActivity(), "" + time_in_milli_seconds, "location_update_interval");
				
				 // Each one-second tick checks the user id. At the end, if the user is still
				 // logged in and the home screen is still current, a fix is requested when GPS is
				 // on, and otherwise the countdown starts again.
				 _timer = new CountDownTimer(time_in_milli_seconds, 1000) {
		                public void onTick(long millisUntilFinished) {
		                	
		                	Global.ShowLog("onTick-millisUntilFinished = " + millisUntilFinished);
		                	if(Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")){StopTimer();}
		                }
		                
		                public void onFinish() {
		                	
		                	if(Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")){StopTimer();}
		                	else
		                	{
		                		if(Global.device_back_tag.equalsIgnoreCase("home")){
			                		try{
				                		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				            			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				            			{
				            				GetLocation();
				            			}
				            			else
				            			{
				                			// With GPS off, the method re-arms itself, so the
				                			// check repeats every interval until GPS becomes
				                			// available or the screen changes.
				                			auto_location_update_interval();
				            			}  
			                		}catch (Exception e) {}
		                		}
		                	}
		           }}.start();
		   }catch(Exception e){}       
	   }else
	   {
		   try{
               StopTimer();
           }catch(Exception e){}  
	   }
    }
    
    /**
     * Requests exactly one fix from the best provider for the criteria, using Global.mController
     * as the context so that it does not depend on this fragment's activity. The listener posts
     * the position only while device_back_tag is "home" and removes itself after the first fix
     * either way.
     */
    public void GetLocation()
    {
    	Global.ShowLog("GetLocation-device_back_tag = " + Global.device_back_tag);
    	locationManager = (LocationManager) Global.mController.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setSpeedRequired(true);
        criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setBearingRequired(true);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        
        locationListner = new LocationListener() {
			public void onLocationChanged(Location location){
				
				Global.ShowLog("onLocationChanged-device_back_tag = " + Global.device_back_tag);
				if(Global.device_back_tag.equalsIgnoreCase("home")){
	                // Both the user position and the position used for automatic job location are
	                // updated from the same fix.
	                Global.user_longitude = location.getLongitude();
					Global.user_latitude = location.getLatitude();
					
					Global.auto_location_job_longitude = location.getLongitude();
					Global.auto_location_job_latitude = location.getLatitude();
					
	                try {
						ProgressBar pb = new ProgressBar(Global.mController);
						pb.setVisibility(ProgressBar.INVISIBLE);
						JSONObject obj = new JSONObject();
						obj.put("action", "update_vendor_location");
						obj.put("language_id", Global.language_id);
						obj.put("default_language_id", Global.default_language_id);
						obj.put("vendor_id", Global.user_id);
						obj.put("latitude", Global.user_latitude);
						obj.put("longitude", Global.user_longitude);
						
						// The location update is sent with isRefresh true and an unattached,
						// invisible progress bar. The reply goes to mCallbackUpdateLocation, which
						// only logs it.
						mWebService = new WebService(Global.mController, obj.toString(),mCallbackUpdateLocation,true,pb);
		        	}catch (Exception e) { }
				}
				
				StopLocationListner();
			}
			public void onProviderDisabled(String provider){Global.ShowLog("onProviderDisabled");}
			public void onProviderEnabled(String provider){Global.ShowLog("onProviderEnabled-provider = " + provider);}
			public void onStatusChanged(String provider, int status,Bundle extras){Global.ShowLog("onStatusChanged");}
		};
		
		 // With neither fine nor coarse location permission granted, the method returns without
		 // asking for it. The listener is already assigned, so StopLocationListner still has a
		 // value to remove.
		 if (ActivityCompat.checkSelfPermission(Global.mController, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Global.mController, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The single update is delivered on the main looper, so the listener runs on the UI
        // thread.
        locationManager.requestSingleUpdate(criteria, locationListner,Looper.getMainLooper());
    }
    
    public void StopLocationListner()
    {
    	Global.ShowLog("StopLocationListner");
    	try{
    		// The same permission guard applies before removal. Any exception, for example when
    		// nothing was registered, is swallowed.
    		if (ActivityCompat.checkSelfPermission(Global.mController, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Global.mController, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
     			return;
    		}
    		locationManager.removeUpdates(locationListner);
    	}catch (Exception e) {}
    }
    
    public void StopTimer()
    {
    }
    
    /**
     * Records the screen size in Global and sizes the main area to the screen height minus the app
     * header, the status bar and 1 dp. For example, 1920 − 150 − 72 − 3 = 1695 px at 3 px per dp.
     * A non-empty low-balance text shows the promo line and removes another 35 dp, giving 1590 px.
     */
    public void SetViewParms(String low_balance_txt)
    {
    	DisplayMetrics displaymetrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    Global.deviceHeight = displaymetrics.heightPixels;
	    Global.deviceWidth = displaymetrics.widthPixels;
    
	    int statusBarHeight = 0;
		// The system status bar height is looked up by resource name. When that resource is
		// missing, it counts as 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {statusBarHeight = getResources().getDimensionPixelSize(resourceId);}
		int headerHeight = (int) getActivity().getResources().getDimension(R.dimen.app_header_height);
		int mainContainerHeight = Global.deviceHeight - headerHeight - statusBarHeight - Global.dpToPx(1);
	
		txt_promo_text.setText(low_balance_txt);
		if(low_balance_txt.equalsIgnoreCase("")){txt_promo_text.setVisibility(TextView.GONE);}
		else
		{
			txt_promo_text.setVisibility(TextView.VISIBLE);
			mainContainerHeight = mainContainerHeight - Global.dpToPx(35);
		}
		
		android.widget.LinearLayout.LayoutParams mainLayoutParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainContainerHeight);
		layout_main.setLayoutParams(mainLayoutParams);
    }
}
