/*
 * Shows one delivery job to a vendor and moves it through its status steps. onCreateView wires the
 * views and listeners, then InitMap readies the MapView; MyHandler waits for the map and calls
 * get_job_detail, whose reply replaces Global.selected_job and runs ParseJobDetails, which draws
 * pins and texts and, through SetStatusCodeView, picks the action held in btn_job_detail's tag. A
 * click sends that action in obj, and most replies rebuild the fragment to reload. Invoice photos
 * go from the camera into the .job_detail folder, are zipped with an info.json and uploaded
 * through Ion or AsyncHttpPost; a success deletes them and reloads.
 */
package com.selsanor.vendor.fragments;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.ion.Ion;
import com.selsanor.vendor.FullScreenImageViewController;
import com.selsanor.vendor.R;
import com.selsanor.vendor.SlideMenuViewController;
import com.selsanor.vendor.custom.ApiCrypter;
import com.selsanor.vendor.custom.Compress;
import com.selsanor.vendor.custom.DoubleArrayEvaluator;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.LocationMonitoringService;
import com.selsanor.vendor.custom.WebService;
import com.selsanor.vendor.custom.animations.ProgressLoaderViewController;
import com.selsanor.vendor.custom.views.LockableScrollView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobDetailFragment extends Fragment {

	private static String ImagePath = "";

	/**
	 * Static so the static update_driver_current_location can move it without a fragment instance.
	 * AddMapPins sets it when GPS is on and a position is stored, and sets it to null when GPS is
	 * off.
	 */
	public static Marker driver_marker;
	
	/**
	 * Taken from the activity's layout inflater service in onCreateView; DrawImages and
	 * DrawTakePhotos use it to inflate one row_images view per picture with no parent.
	 */
	private LayoutInflater mInflater;
	private EditText txt_price;
	private TextView txt_job_description, txt_customer_name, txt_customer_phone, lbl_order_details, txt_user_address,lbl_delivery_charges2,
	txt_job_address, lbl_take_photo, lbl_amount_paid_for_pickup, lbl_price, lbl_coupon_code, txt_coupon_code,
	txt_coupon_description, 
	lbl_call, lbl_sms, lbl_amount_paid, txt_amount_paid,
	lbl_delivery_fee, txt_delivery_fee, lbl_total, txt_total, txt_deliver_charges, txt_deliver_schedule;
	private Button btn_job_detail, btn_reinvoice;
	private LinearLayout layout_take_photos, layout_take_photo, layout_price, layout_invoice, layout_invoice_images, layout_coupon_code;
	private RelativeLayout layout_delivery_charges, layout_customer_info;
	private ImageView btn_sms, btn_call, btn_photo, btn_user_gps_location, btn_place_gps_location;

	/**
	 * Static switch read by ActivityCode (dial or SMS), checkIfAlreadyhavePermission (CALL_PHONE
	 * or SEND_SMS) and requestForSpecificPermission. The call button sets it to true just before
	 * ActivityCode runs.
	 */
	private static boolean isCallPress;
	/**
	 * Number handed to the dial or SMS intent; the call button copies the customer's
	 * contact_number here, and onCreateView clears it for each new view.
	 */
	private static String selected_number="";
	private HorizontalScrollView layout_parent_take_photos;
	/**
	 * Kept INVISIBLE from onCreateView until get_job_detail gets a success reply, so the user
	 * never sees empty fields.
	 */
	private LockableScrollView layout_detail_scrollview;

	/**
	 * Points at the .job_detail photo folder; OpenForImage, onActivityResult, DrawTakePhotos and
	 * AfterUploadingPermission each rebuild and reassign it before use.
	 */
	private File resources = null;
	private GoogleMap googleMap;
	private MapView mMapView;

	/**
	 * options, builder and latLng are shared by AddMapPins and GetFirebaseLocations. AddMapPins
	 * replaces all three so each refresh fits the camera to the new pins only, while
	 * GetFirebaseLocations adds onto whatever builder is current.
	 */
	private MarkerOptions options = new MarkerOptions();
	private LatLngBounds.Builder builder = new LatLngBounds.Builder();
	private LatLng latLng = null;

	private LocationListener locationListner;
	private LocationManager locationManager;

    // zip and upload
    private Compress _compress = null;
    /**
     * Absolute path of the zip made in AfterUploadingPermission, the folder path plus ".zip";
     * ZipHandler reads it when it starts the upload.
     */
    private String zip_path = "";
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. AfterUploadingPermission posts what == 1 after zipping; obj must
     * already hold the action fields, since its JSON text becomes the upload's request part.
     */
    public Handler ZipHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                UploadProgressbar(new File(zip_path), obj.toString());
                super.handleMessage(msg);
            }
        }
    };

	/**
	 * Request body for the current action. Each click on btn_job_detail or btn_reinvoice replaces
	 * it with a new object; ZipHandler reads it later, so its content is whatever the last click
	 * built.
	 */
	private JSONObject obj = new JSONObject();
	/**
	 * Set in AddMapPins and used only to ask whether the GPS provider is on.
	 */
	private LocationManager mLocationManager=null;
	private DatabaseReference ref = null;
	// Responce Success Handler
	public Handler ResponseSuccessHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Posted by ParseResponse after a successful upload; other what values are ignored.
			if (msg.what == 1) {
				// delete all images
				DeleteAll();
				Global.device_back_tag = "job_detail";
				// A fresh instance runs onCreateView again, so the job is fetched from the server
				// anew using the job_id still in Global.selected_job, and the screen shows the new
				// status.
				Fragment mFragment = new JobDetailFragment();
				FragmentTransaction mFragmentTransaction = getFragmentManager()
						.beginTransaction();
				mFragmentTransaction.replace(R.id.content_frame, mFragment);
				mFragmentTransaction.addToBackStack(Global.device_back_tag);
				mFragmentTransaction.commit();

				super.handleMessage(msg);
			}
		}
	};

	// Sets up the map once the maps library is initialized
	public Handler MyHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {

				// getMapAsync hands the map back on the main thread; get_job_detail is started
				// only inside onMapReady, so googleMap is set before ParseJobDetails reaches
				// AddMapPins and calls googleMap.clear().
				mMapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap mMap) {
						googleMap = mMap;

						Global.ShowLog("onMapReady");

						try {
							// setMapStyle returns false when the JSON style cannot be parsed, and
							// loadRawResourceStyle throws Resources.NotFoundException when the raw
							// resource is missing; both only log, and the map keeps its default
							// look.
							boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
							getActivity(), R.raw.style));
							if (!success) {
								Global.ShowLog("Style parsing failed.");
							}
						} catch (Resources.NotFoundException e) {
							Global.ShowLog("Can\'t find style. Error: " + e.getMessage());
						}	
    
						try {
							googleMap.getUiSettings().setAllGesturesEnabled(true);
							googleMap.getUiSettings().setMapToolbarEnabled(false);
						}
						catch (Exception e)
						{
						}

						// get job detail...
						get_job_detail();
					}
				});

				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Releases shared memory through Global and removes any MapFragment with id map before the
	 * base class tears the view down.
	 */
	@Override
	public void onDestroyView() {
		Global.ReleaseMemoryOnDestory();
		removeMapFragment();
		super.onDestroyView();
	}

	/**
	 * Receives what == 1 from the SaveImage worker thread once the file write ends, whether or not
	 * it succeeded, and on this handler's thread closes the please-wait dialog and redraws the
	 * photo strip.
	 */
	public Handler SaveImageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {

				try {
					cancelDialog.dismiss();
					cancelDialog.hide();
					DrawTakePhotos();
				} catch (Exception e) {
				}
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Sets the JVM default locale and the resources' configuration to the given locale. The
	 * accept_job branch switches to English around time parsing and calls this again with the app
	 * language to restore it.
	 */
	private void UpdateResources(Locale locale) {
		Global.ChangeAppFontFromLanguage();
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		Resources resources = this.getResources();
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * Every visit rebuilds language state, header, views and listeners, then either goes straight
	 * back (gotoHome) or starts the map, which in turn loads the job.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//if any language change...
		Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
		Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
		Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
		// language_data is read from the cache only while empty, and languageObj is rebuilt only
		// when its JSON text is shorter than 10 characters, so data already loaded is kept.
		if (Global.language_data.equalsIgnoreCase("")) {
			Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
		}

		if (Global.languageObj.toString().length()<10) {
			Global.languageObj = Global.getLanguage(Global.language_data);
		}

		// Applied before inflating so the layout's resources resolve in the app language.
		UpdateResources(new Locale(Global.app_language));
        final View view = inflater.inflate(R.layout.fragment_job_detail, container, false);
		
		Global.controllerName = "JobDetailFragment";
		Global.isBackFunctionally = true;
		Global.device_back_tag = "job_detail";

		UpdateHeaderText();

		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);

		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
		SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);

		// Starts hidden; SetStatusCodeView shows it for status codes 1, 2, 3, 4 and 10, and a
		// click opens CancelJobFragment on the back stack.
		SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
		SlideMenuViewController.btn_right_text.setText(Global.keyValue(getActivity(),"cancel"));
		SlideMenuViewController.btn_right_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { Global.HideKeyBoard(getActivity(), v);
				Global.device_back_tag = "cancel_job";
				Fragment mFragment = new CancelJobFragment();
				FragmentTransaction mFragmentTransaction = getFragmentManager()
						.beginTransaction();
				mFragmentTransaction.replace(R.id.content_frame, mFragment);
				mFragmentTransaction.addToBackStack(Global.device_back_tag);
				mFragmentTransaction.commit();
			}
		});
		
		
		SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
		SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
		SlideMenuViewController.btn_left.setImageResource(R.drawable.back_arrow);
		// gotoHome is set before going back; if a JobDetailFragment view is created again while it
		// is still true, onCreateView goes back at once instead of loading the map.
		SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { Global.HideKeyBoard(getActivity(), view);
				Global.gotoHome=true;
				Global.FragmentBackButtonClick(getActivity());
			}
		});

		layout_detail_scrollview = (LockableScrollView) view.findViewById(R.id.layout_detail_scrollview);

		// Scrolling is enabled on ACTION_DOWN and disabled on ACTION_UP; returning false leaves
		// the event to the scroll view, so it still handles the gesture.
		layout_detail_scrollview.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            final int action = event.getAction();
	            switch (action & MotionEvent.ACTION_MASK) {  
	            case MotionEvent.ACTION_DOWN:
	                layout_detail_scrollview.setScrollingEnabled(true);
					break;

				case MotionEvent.ACTION_UP:

	                layout_detail_scrollview.setScrollingEnabled(false);
					break;
        	}
	            return false;
	        }
	    });

		// Made visible in get_job_detail's success branch.
		layout_detail_scrollview.setVisibility(View.INVISIBLE);

		txt_deliver_schedule = (TextView) view.findViewById(R.id.txt_deliver_schedule);
		txt_user_address = (TextView) view.findViewById(R.id.txt_user_address);
		txt_job_address = (TextView) view.findViewById(R.id.txt_job_address);
		lbl_order_details = (TextView) view.findViewById(R.id.lbl_order_details);
		txt_job_description = (TextView) view.findViewById(R.id.txt_job_description);
		
		txt_customer_name = (TextView) view.findViewById(R.id.txt_customer_name);
		txt_customer_phone = (TextView) view.findViewById(R.id.txt_customer_phone);
		lbl_take_photo = (TextView) view.findViewById(R.id.lbl_take_photo);
		lbl_amount_paid_for_pickup = (TextView) view.findViewById(R.id.lbl_amount_paid_for_pickup);
		
		lbl_price = (TextView) view.findViewById(R.id.lbl_price);
		txt_price = (EditText) view.findViewById(R.id.txt_price);
		btn_job_detail = (Button) view.findViewById(R.id.btn_job_detail);
		btn_reinvoice = (Button) view.findViewById(R.id.btn_reinvoice);
		
		lbl_coupon_code = (TextView) view.findViewById(R.id.lbl_coupon_code);
		txt_coupon_code = (TextView) view.findViewById(R.id.txt_coupon_code);
		lbl_sms = (TextView) view.findViewById(R.id.lbl_sms);
		lbl_call = (TextView) view.findViewById(R.id.lbl_call);
		lbl_amount_paid = (TextView) view.findViewById(R.id.lbl_amount_paid);
		txt_amount_paid = (TextView) view.findViewById(R.id.txt_amount_paid);
		
		lbl_delivery_fee = (TextView) view.findViewById(R.id.lbl_delivery_fee);
		txt_delivery_fee = (TextView) view.findViewById(R.id.txt_delivery_fee);
		lbl_total = (TextView) view.findViewById(R.id.lbl_total);
		txt_total = (TextView) view.findViewById(R.id.txt_total);
		txt_deliver_charges = (TextView) view.findViewById(R.id.txt_deliver_charges);
		txt_coupon_description = (TextView) view.findViewById(R.id.txt_coupon_description);
		lbl_delivery_charges2 = (TextView) view.findViewById(R.id.lbl_delivery_charges2);
		layout_coupon_code = (LinearLayout) view.findViewById(R.id.layout_coupon_code);

		layout_delivery_charges = (RelativeLayout) view.findViewById(R.id.layout_delivery_charges);
		layout_delivery_charges.setVisibility(View.GONE);

		layout_parent_take_photos = (HorizontalScrollView) view.findViewById(R.id.layout_parent_take_photos);
		layout_parent_take_photos.setVisibility(View.GONE);
		
		layout_invoice_images = (LinearLayout) view.findViewById(R.id.layout_invoice_images);
		
		layout_take_photos = (LinearLayout) view.findViewById(R.id.layout_take_photos);
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		layout_customer_info =	(RelativeLayout) view.findViewById(R.id.layout_customer_info);
		layout_take_photo = (LinearLayout) view.findViewById(R.id.layout_take_photo);
		layout_price = (LinearLayout) view.findViewById(R.id.layout_price);
		layout_invoice = (LinearLayout) view.findViewById(R.id.layout_invoice);
		
		btn_user_gps_location = (ImageView) view.findViewById(R.id.btn_user_gps_location);
		btn_place_gps_location = (ImageView) view.findViewById(R.id.btn_place_gps_location);
		btn_sms = (ImageView) view.findViewById(R.id.btn_sms);
		btn_call = (ImageView) view.findViewById(R.id.btn_call);
		btn_photo = (ImageView) view.findViewById(R.id.btn_photo);
		
		// An empty tag matches none of the action branches, so a click before SetStatusCodeView
		// sets a tag builds obj but sends nothing.
		btn_job_detail.setTag("");
		btn_job_detail.setVisibility(View.GONE);
		btn_reinvoice.setVisibility(View.GONE);
		layout_customer_info.setVisibility(View.GONE);
		layout_take_photo.setVisibility(View.GONE);
		layout_price.setVisibility(View.GONE);
		layout_invoice.setVisibility(View.GONE);
		
		// selected_number and zip_path are cleared so a new view does not reuse values from an
		// earlier job.
		selected_number = "";

		ImagePath = "";
		zip_path = "";

		try {
			Linkify.addLinks(txt_user_address, Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
		}catch (Exception e)
		{
			Global.ShowLog("Linkify-error = "+e.getMessage());
		}
		
		// set styles
		Global.SetView(getActivity(), txt_deliver_schedule, true);
		Global.SetView(getActivity(), txt_user_address, false);
		Global.SetView(getActivity(), txt_job_address, false);

		Global.SetView(getActivity(), lbl_order_details, false);
		Global.SetView(getActivity(), txt_job_description, false);

		Global.SetView(getActivity(), txt_customer_name, false);
		Global.SetView(getActivity(), txt_customer_phone, false);
		Global.SetView(getActivity(), lbl_take_photo, false);
		Global.SetView(getActivity(), lbl_amount_paid_for_pickup, false);

		Global.SetView(getActivity(), lbl_price, false);
		Global.SetView(getActivity(), txt_price, false);

    
		Global.SetView(getActivity(), btn_job_detail, true);
		Global.SetView(getActivity(), btn_reinvoice, true);
		Global.SetView(getActivity(), lbl_coupon_code, false);
		Global.SetView(getActivity(), txt_coupon_code, false);

		Global.SetView(getActivity(), lbl_call, false);
		Global.SetView(getActivity(), lbl_sms, false);
		Global.SetView(getActivity(), lbl_amount_paid, false);
		Global.SetView(getActivity(), txt_amount_paid, false);
		
		Global.SetView(getActivity(), lbl_delivery_fee, false);
		Global.SetView(getActivity(), txt_delivery_fee, false);
		Global.SetView(getActivity(), lbl_total, false);
		Global.SetView(getActivity(), txt_total, false);
		Global.SetView(getActivity(), txt_deliver_charges, true);
		Global.SetView(getActivity(), txt_coupon_description, false);
		Global.SetView(getActivity(), lbl_delivery_charges2, true);
		
		// Clears leftovers of the photo folder and zip at view creation. File.delete removes a
		// directory only when it is empty, so a folder that still holds photos stays in place; a
		// missing external storage or folder only lands in the empty catch.
		try {

			File root = new File(Environment.getExternalStorageDirectory(), 
					getString(R.string.temp_store_folder));
			if (!root.exists()) {
				root.mkdir(); // this will create folder.
			}
			
			String folder_name = ".job_detail";
			resources = new File(root, folder_name); // folder name.
			if (resources.exists()) {
				resources.delete();
			}

            // Same name as zip_path in AfterUploadingPermission: the folder name plus ".zip", next
            // to the folder in the same root.
            File resources_zip = new File(root, resources.getName() + ".zip"); // zip file name.
            if (resources_zip.exists()) {
                resources_zip.delete();
            }

		}catch (Exception e)
		{
		}
		// firebase
		ref = FirebaseDatabase.getInstance().getReference().child("projects");
		
		lbl_order_details.setText(Global.keyValue(getActivity(),"order_details"));
		lbl_take_photo.setText(Global.keyValue(getActivity(),"take_photo_for_receipt"));
		lbl_amount_paid_for_pickup.setText(Global.keyValue(getActivity(),"amount_paid_for_pickup"));
		
		lbl_price.setText(Global.keyValue(getActivity(),"sar"));
		txt_price.setHint("00.00");

		lbl_coupon_code.setText(Global.keyValue(getActivity(),"coupon_discount"));
		lbl_amount_paid.setText(Global.keyValue(getActivity(),"amount_paid_for_pickup"));
		lbl_delivery_fee.setText(Global.keyValue(getActivity(),"mmkn_delivery_fee"));
		lbl_total.setText(Global.keyValue(getActivity(),"total"));
		
		lbl_call.setText(Global.keyValue(getActivity(),"call_customer"));
		lbl_sms.setText(Global.keyValue(getActivity(),"chat_with_customer"));
		
		// Reset until ParseJobDetails copies invoiced_amount into it; its value is sent as
		// invoice_amount by the delivery_on_the_way and edit branches.
		Global.delivery_charges = "0.0";

		// Shown again only by SetStatusCodeView when coupon_amount is above zero.
		layout_coupon_code.setVisibility(View.GONE);

		// Used only for start_job. On success it refreshes the location flag when Firebase
		// chatting is on, then calls get_job_detail to redraw in place without replacing the
		// fragment.
		mCallbackStartJob = new WebService.myCallback() {
			@Override
			public void onServiceResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					WebService.message = json.getString("message");
					WebService.response = json.getString("response");
					
					if (WebService.response.equalsIgnoreCase("success")) {

						// Records in the app cache whether location should be tracked for this
						// job, based on the status code still held in Global.selected_job.
						if (Global.isFirebaseChating) {
							AddLocationToFirebase();
						}

						get_job_detail();
					} else {
						// error
						Global.ServiceResponseError(getActivity());		
					}
				} catch (Exception e) {
					Global.ShowLog("service-error = "+e.getMessage());
				}
				
			}
		};

		// Used for accept_job, arrive_job, send_invoice and for an upload with no file. Its data
		// replaces Global.selected_job; status code 5 leaves the screen, any other code replaces
		// the fragment so onCreateView reloads it.
		mCallbackReload = new WebService.myCallback() {
			@Override
			public void onServiceResponse(String response) {
				try {

					JSONObject json = new JSONObject(response);
					WebService.message = json.getString("message");
					WebService.response = json.getString("response");
					
					if (WebService.response.equalsIgnoreCase("success")) {

						
						// Replaces the job in Global before the check, so the next fragment and
						// SetTimes read the updated job.
						Global.selected_job = json.getJSONObject("data");
						
						if (Global.selected_job.getString("job_status_code").equalsIgnoreCase("5")) {
							Global.gotoHome=true;
							Global.FragmentBackButtonClick(getActivity());
						}
						else {
												
						Global.device_back_tag = "job_detail";
						Fragment mFragment = new JobDetailFragment();
						FragmentTransaction mFragmentTransaction = getFragmentManager()
								.beginTransaction();
						mFragmentTransaction.replace(R.id.content_frame, mFragment);
						mFragmentTransaction.addToBackStack(Global.device_back_tag);
						mFragmentTransaction.commit();
						}
					} else {
						// error
						Global.ServiceResponseError(getActivity());		
					}
				} catch (Exception e) {
					Global.ShowLog("service-error = "+e.getMessage());
				}
				
			}
		};
		
		
		// Opens any app that handles a view intent for a maps address with the customer's
		// coordinates as destination. Missing or non-numeric coordinates throw into the empty
		// catch and nothing opens.
		btn_user_gps_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { Global.HideKeyBoard(getActivity(), btn_user_gps_location);
			
				try {
					
					// job_description is a JSON object stored as a string inside selected_job, so
					// it is parsed again here and in every other place that needs it.
					JSONObject job_description = new JSONObject(Global.selected_job.getString("job_description"));
					
					double user_latitude = job_description.getDouble("user_latitude");
					double user_longitude = job_description.getDouble("user_longitude");
					
					Intent navigation = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://maps.google.com/maps?daddr="+user_latitude+","+user_longitude));		 
                          startActivity(navigation);
				}
				catch (Exception e)
				{
					
				}
				
			}
		});
		
		btn_place_gps_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { Global.HideKeyBoard(getActivity(), btn_place_gps_location);

				try {
					
					JSONObject job_description = new JSONObject(Global.selected_job.getString("job_description"));
					
					double place_latitude = job_description.getDouble("place_latitude");
					double place_longitude = job_description.getDouble("place_longitude");
					
					Intent navigation = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://maps.google.com/maps?daddr="+place_latitude+","+place_longitude));		 
                          startActivity(navigation);
				}
				catch (Exception e)
				{
					
				}
				
			}
		});
		


		// Despite the SMS icon this opens the in-app ChatMessengerFragment; it fills the chat
		// globals (status text, place name, job id) that the chat screen is given.
		btn_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { Global.HideKeyBoard(getActivity(), btn_sms);
			
				// Cleared so the notification path in SetStatusCodeView does not open the chat a
				// second time.
				Global.isOpenChat = false;

				try {
					JSONObject job_description = new JSONObject(Global.selected_job.getString("job_description"));
					
					Global.chat_header_job_status = Global.selected_job.getString("job_status");
					Global.chat_header_place_name = job_description.getString("place_name");
					Global.chat_job_id = Global.selected_job.getString("job_id");
					
					Global.device_back_tag = "chat_messenger";
					Fragment mFragment = new ChatMessengerFragment();
					FragmentTransaction mFragmentTransaction = getFragmentManager()
							.beginTransaction();
					mFragmentTransaction.replace(R.id.content_frame, mFragment);
					mFragmentTransaction.addToBackStack(Global.device_back_tag);
					mFragmentTransaction.commit();
					
				}
				catch (Exception e)
				{
					
				}
			}
		});
		
		// Reads the customer's number from customer_info; a missing object or key throws into the
		// empty catch.
		btn_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { Global.HideKeyBoard(getActivity(), btn_call);

				try {
					
				String customer_phone_number = Global.selected_job.getJSONObject("customer_info").getString("contact_number");
				// An empty number does nothing; otherwise ActivityCode opens the dialer with the
				// number filled in.
				if (!customer_phone_number.equalsIgnoreCase(""))
				{
					selected_number = customer_phone_number;
					isCallPress = true;
					
					ActivityCode();
				}
				}
				catch (Exception e)
				{
					
				}
			}
		});
		
		// Goes through the camera permission check and then OpenForImage; the result is handled in
		// onActivityResult with request code 105.
		btn_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { Global.HideKeyBoard(getActivity(), btn_photo);
				CheckPermissionCamera();
			}
		});

		
		// The button's tag holds its state: "reinvoice" asks for confirmation and turns the screen
		// back into photo and price entry, while "edit_delivery_on_the_way" sends the edited
		// invoice through the same zip and upload path as delivery_on_the_way.
		btn_reinvoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { Global.HideKeyBoard(getActivity(), btn_reinvoice);
			
				String tag = v.getTag().toString();

				// getTag().toString() needs a tag; SetStatusCodeView sets one before it makes the
				// button visible.
				if (tag.equalsIgnoreCase("reinvoice"))
				{
					
		    		AlertDialog.Builder dialog = new AlertDialog.Builder (getActivity(), Global.dialog_theme);
					dialog.setCancelable(false);
					dialog.setMessage(Global.keyValue(getActivity(),"previous_invoice_photos_will_be_lost_take_photo_again"));

					dialog.setPositiveButton(Global.keyValue(getActivity(),"yes"), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog1, int which) {
					    	
					    	dialog1.dismiss();

							// Retags this button so the next click takes the
							// edit_delivery_on_the_way branch, and points btn_job_detail at
							// delivery_on_the_way as status 2 does.
							btn_reinvoice.setTag("edit_delivery_on_the_way");		
							btn_reinvoice.setVisibility(View.VISIBLE);
							btn_reinvoice.setText(Global.keyValue(getActivity(),"send_invoice"));

							layout_invoice.setVisibility(View.GONE);
							layout_invoice_images.setVisibility(View.GONE);
							layout_take_photo.setVisibility(View.VISIBLE);
							layout_price.setVisibility(View.VISIBLE);

							// btn_job_detail keeps its visibility; only its tag and label change.
							btn_job_detail.setTag("delivery_on_the_way");
							btn_job_detail.setText(Global.keyValue(getActivity(),"delivery_on_the_way"));

							DrawTakePhotos();
					    }
					});

					dialog.setNegativeButton(Global.keyValue(getActivity(),"no"), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	dialog.dismiss();
					    }
					});

					dialog.show();
				}
				else if (tag.equalsIgnoreCase("edit_delivery_on_the_way"))
				{

					try {
						// Sent as typed; an empty amount is refused later by
						// AfterUploadingPermission with a toast.
						String select_amount_paid = txt_price.getText().toString();

						// obj is replaced, not updated, so no field from an earlier action
						// survives; ZipHandler reads this object after zipping.
						obj = new JSONObject();
						obj.put("language_id", Global.language_id);
						obj.put("default_language_id", Global.default_language_id);
						obj.put("job_id", Global.selected_job.getString("job_id"));
						obj.put("vendor_id", Global.user_id);
						obj.put("action", "edit_delivery_on_the_way");
						obj.put("material_cost", select_amount_paid);
						obj.put("invoice_amount", Global.delivery_charges);
						obj.put("notes", "");

						//upload images...
						CheckUploadingPermission();

					} catch (Exception e) {
					}

				}
			}
		});
		
		
		// Every branch shares language ids, job_id and vendor_id; the tag set by SetStatusCodeView
		// picks the action added on top. Any exception, including a bad schedule time, is logged
		// and the app language restored in the catch.
		btn_job_detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { Global.HideKeyBoard(getActivity(), btn_job_detail);
			
				// An empty tag reaches none of the branches, so nothing is sent.
				String tag = btn_job_detail.getTag().toString();

				try {

					obj = new JSONObject();
					obj.put("language_id", Global.language_id);
					obj.put("default_language_id", Global.default_language_id);
					obj.put("job_id", Global.selected_job.getString("job_id"));
					obj.put("vendor_id", Global.user_id);
					
				
				if (tag.equalsIgnoreCase("accept_job"))
				{
					// The schedule is parsed under the "en" locale so "AM"/"PM" match "hh:mm aa",
					// and the app language is restored right after. A parse failure lands in the
					// catch below, which restores it as well.
					UpdateResources(new Locale("en"));

					Global.ShowLog("schedule_time_complete = "+Global.selected_job.getString("schedule_time"));
					// Keeps the part before the first hyphen. For "09:30 PM - 10:30 PM" this gives
					// "09:30 PM ", the trailing space is cut below, and the parse gives the hour
					// "21". Only one leading and one trailing space are removed.
					String schedule_time = Global.selected_job.getString("schedule_time").split("-")[0];
					Global.ShowLog("schedule_time = "+schedule_time);

					if (schedule_time.startsWith(" ")) {
						schedule_time = schedule_time.substring(1, schedule_time.length());
					}
					if (schedule_time.endsWith(" ")) {
						schedule_time = schedule_time.substring(0, schedule_time.length() - 1);
					}
					Global.ShowLog("schedule_time = ("+schedule_time+")");

                    // Built after the switch to English, so the default locale it takes up matches
                    // "AM" and "PM".
                    SimpleDateFormat sdfSource = new SimpleDateFormat("hh:mm aa");

                    // "HH" keeps only the 24-hour hour, so vendor_time carries no minutes.
                    SimpleDateFormat sdfDestination = new SimpleDateFormat("HH");
                    String strSchedule = sdfDestination.format(sdfSource.parse(schedule_time));

					UpdateResources(new Locale(Global.app_language));
					//accept job...
					obj.put("action", "accept_job");
					// Sent as an empty string on accept.
					obj.put("customer_id", "");
					obj.put("vendor_date", Global.selected_job.getString("schedule_date"));
					obj.put("vendor_time", strSchedule);
				
					// mCallbackReload is passed as the callback, so the reply replaces the job and
					// reloads the fragment.
					mWebService = new WebService(getActivity(), obj.toString(), mCallbackReload, false, null);
					
				}
				else if (tag.equalsIgnoreCase("start_job"))
				{
					//start job...
					obj.put("action", "start_job");
					obj.put("notes", "");

					// mCallbackStartJob refreshes location tracking and reloads the details in
					// place.
					mWebService = new WebService(getActivity(), obj.toString(), mCallbackStartJob, false, null);
				}
				else if (tag.equalsIgnoreCase("delivery_on_the_way"))
				{
					//delivery on the way...
					
					String select_amount_paid = txt_price.getText().toString();

					// Unlike the other actions this one is not sent here: CheckUploadingPermission
					// leads to AfterUploadingPermission, which checks the amount and photos, zips
					// them and lets ZipHandler upload with this obj.
					obj.put("action", "delivery_on_the_way");
					obj.put("material_cost", select_amount_paid);
					obj.put("invoice_amount", Global.delivery_charges);
					obj.put("notes", "");

					//upload images...
					CheckUploadingPermission();

				}
				else if (tag.equalsIgnoreCase("send_invoice"))
				{
					// Sent without photos; the reply reloads through mCallbackReload.
					obj.put("action", "send_invoice");
					obj.put("notes", "");

					mWebService = new WebService(getActivity(), obj.toString(), mCallbackReload, false, null);
				}
				else if (tag.equalsIgnoreCase("arrive_job"))
				{
					obj.put("action", "arrive_job");
					obj.put("notes", "");
					
					mWebService = new WebService(getActivity(), obj.toString(), mCallbackReload, false, null);
					
				}
				
				}
				catch (Exception e)
				{
					Global.ShowLog("button-click-error = "+e.getMessage());
					// Restores the app language in case the failure came between the switch to
					// English and its restore.
					UpdateResources(new Locale(Global.app_language));
				}
			}
		});

		// Set by the back button and by a reply with status 5; the fragment then goes back before
		// any map or job loading starts.
		if (Global.gotoHome) {
			Global.FragmentBackButtonClick(getActivity());
		}
		else
		{
			// SetTimes shows the schedule of the job held in Global before the server reply;
			// ParseJobDetails calls it again with the fresh job.
			SetTimes();
			InitMap(savedInstanceState, view);
		}

		return view;
	
	}


	/**
	 * Deletes each file directly inside .job_detail, creating root and folder first if missing;
	 * subfolder contents are not walked. Called after a successful upload so the next job starts
	 * with no photos; failures are ignored.
	 */
	public void DeleteAll()
	{
		try {
			
			File root = new File(Environment.getExternalStorageDirectory(), 
					getString(R.string.temp_store_folder));
			if (!root.exists()) {
				root.mkdir(); // this will create folder.
			}
			String folder_name = ".job_detail";
			File fileshare_location = new File(root, folder_name); // create folder name
			if (!fileshare_location.exists()) {
				fileshare_location.mkdir(); // this will create folder.
			}

			File[] listFile = null;
			listFile = fileshare_location.listFiles();

			// If listFiles returns null the loop throws into the empty catch.
			for (int i = 0; i < listFile.length; i++) {
				if (listFile[i].exists()) {
					listFile[i].delete();
				}
			}
	}catch (Exception e)
{
	}
	}

	/**
	 * Looks for a MapFragment with id map in the activity's fragment manager and removes it if
	 * found; a missing activity or a failed cast lands in the empty catch.
	 */
	public void removeMapFragment() {
		try {
			MapFragment fragment = (MapFragment) getActivity().getFragmentManager()
					.findFragmentById(R.id.map);
			if (fragment != null) {
				getActivity().getFragmentManager().beginTransaction().remove(fragment)
						.commit();
			}
		}
		catch (Exception e)
		{
		}
		
	}


	/**
	 * Runs in stages: after a 100 ms delay the MapView gets its onCreate and onResume, a worker
	 * thread runs MapsInitializer, and MyHandler then requests the map on the main thread.
	 * Failures in any stage are swallowed and the job is then not loaded.
	 */
	public void InitMap(final Bundle savedInstanceState, final View view)
	{

		// Gets the MapView from the XML layout and creates it
		
		try {
			mMapView = (MapView) view.findViewById(R.id.map);
			Handler handler = new Handler();
			// The delayed post runs on the looper of the thread calling InitMap, the main thread
			// when called from onCreateView.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					removeMapFragment();
					try {
						// MapView needs its lifecycle calls forwarded; onCreate must come before
						// onResume and before getMapAsync in MyHandler.
						mMapView.onCreate(savedInstanceState);
						mMapView.onResume();

							Runnable r = new Runnable() {

								@Override
								public void run() {
									try {
										// A failed initialization is only printed; the message
										// below is still sent, so MyHandler tries to get the map
										// anyway.
										MapsInitializer.initialize(
												getActivity().getApplicationContext());
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}

									// The worker thread cannot touch views, so it hands control
									// back to MyHandler, which runs getMapAsync on the handler's
									// thread.
									android.os.Message message = new android.os.Message();
									message.what = 1;
									MyHandler.sendMessage(message);

								}
							};

							Thread thread = new Thread(null, r, "thread");
							thread.start();
						
					} catch (Exception e) {
						
					}
				}
			}, 100);
		}catch (Exception e)
		{
			
		}
	
	}


	/**
	 * Builds a new callback on each call and sends get_job_detail only when Global reports a
	 * connection; without one nothing is sent and the scroll view stays hidden.
	 */
	public void get_job_detail(){

  
		mCallback = new WebService.myCallback() {
			@Override
			public void onServiceResponse(String response) {
				try {  
					JSONObject json = new JSONObject(response);
					WebService.message = json.getString("message");
					WebService.response = json.getString("response");
					
					if (WebService.response.equalsIgnoreCase("success")) {

						layout_detail_scrollview.setVisibility(View.VISIBLE);

						// The reply nests the job under data.job_info; a missing key throws and is
						// only logged.
						JSONObject data = json.getJSONObject("data");
						JSONObject driver_job = data.getJSONObject("job_info");

						// Cached under cancellation_reasons in the app cache, for later reading by
						// key.
						String cancellation_reasons = data.getString("cancellation_reasons");
						Global.StoreFileToAppCache(getActivity(), cancellation_reasons, "cancellation_reasons");

						Global.selected_job = driver_job;						
						ParseJobDetails();

					} else {
						Global.ServiceResponseError(getActivity());						
					}
				} catch (Exception e) {
					Global.ShowLog("service-error = "+e.getMessage());
				}
				
			}
		};
		
		// The job_id comes from the job already in Global, so something must have set
		// Global.selected_job before this screen opens.
		if (Global.CheckInternetConnectivity(getActivity())) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("action", "get_job_detail");
				obj.put("language_id", Global.language_id);
				obj.put("default_language_id", Global.default_language_id);
				obj.put("job_id", Global.selected_job.getString("job_id"));
				obj.put("vendor_id", Global.user_id);
				
				mWebService = new WebService(getActivity(), obj.toString(), mCallback, false, null);
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Fills the screen from Global.selected_job in order: GPS button, header, pins, schedule,
	 * addresses, notes, customer, delivery charges, then SetStatusCodeView. If the main block
	 * throws, SetStatusCodeView still runs but the delivery charge row keeps its earlier
	 * visibility.
	 */
	public void ParseJobDetails()
	{

		try {
			JSONObject job_description = new JSONObject(Global.selected_job.getString("job_description"));
			String user_latitude = job_description.getString("user_latitude");
			String user_longitude = job_description.getString("user_longitude");

			// Empty coordinate strings mean no customer location, so the navigation button for it
			// is hidden.
			if (user_latitude.equalsIgnoreCase("") || user_longitude.equalsIgnoreCase("")) {
				// invalid address.
				btn_user_gps_location.setVisibility(View.GONE);
			} else {
				// valid address.
				btn_user_gps_location.setVisibility(View.VISIBLE);
			}
		}catch (Exception e)
		{
			Global.ShowLog("btn_user_gps_location-error = "+e.getMessage());
		}


		// Called again because the heading depends on job_status_code, which the new job may have
		// changed.
		UpdateHeaderText();

		try {

			// Needs googleMap; this path is reached from onMapReady, and a null map throws into
			// this block's catch.
			AddMapPins(Global.selected_job.getString("job_description"));
			SetTimes();

			JSONObject job_description = new JSONObject(Global.selected_job.getString("job_description"));

			String place_name = job_description.getString("place_name");
			try
			{
				// Tests the JSON text for the key name before reading it; a value of "1" replaces
				// the place name with the localized pickup_location label.
				if (job_description.toString().contains("is_custom_place"))
				{
					String is_custom_place = job_description.getString("is_custom_place");
					if(is_custom_place.equalsIgnoreCase("1"))
					{
						place_name = Global.keyValue(getActivity(),"pickup_location");
					}
				}
			}
			catch (Exception e)
			{

			}

			setTitleDescription(place_name, job_description.getString("place_address"), txt_job_address);

			// With building "Block 4" and user address "Main Road" the text is "Block 4\nMain
			// Road"; an empty building or the text "null" leaves just "Main Road".
			String full_address = job_description.getString("building_address")+"\n"+job_description.getString("user_address");
			String building_address = job_description.getString("building_address");
			if (building_address.equalsIgnoreCase("") || building_address.equalsIgnoreCase("null")) {
				full_address = job_description.getString("user_address");
			}

			setTitleDescription(Global.keyValue(getActivity(),"delivery_address"),
					full_address,
					txt_user_address);
			
			txt_job_description.setText(job_description.getString("other_notes"));
			
			
			// Customer name and phone are filled only when customer_info text contains user_id;
			// otherwise the fields keep their layout text.
			if (Global.selected_job.toString().contains("customer_info")) {
				if (Global.selected_job.getString("customer_info").contains("user_id")) {
					JSONObject customer_info = Global.selected_job.getJSONObject("customer_info");
					txt_customer_name.setText(customer_info.getString("profile_name"));
					txt_customer_phone.setText(customer_info.getString("contact_number"));
				}
			}
			
			txt_coupon_description.setVisibility(View.GONE);
			
			// The server's invoiced_amount becomes the delivery charge shown here and sent back
			// later as invoice_amount.
			Global.delivery_charges = Global.selected_job.getString("invoiced_amount");
			// With travel_distance "3.2" and invoiced_amount "15" this reads "3.2Km", the
			// delivery_charges label, "15" and the currency label, each separated by a space.
			txt_deliver_charges.setText(Global.selected_job.getString("travel_distance")+"Km "+Global.keyValue(getActivity(),"delivery_charges")+" "+Global.delivery_charges+" "+Global.keyValue(getActivity(),"sar"));
			lbl_delivery_charges2.setText(Global.keyValue(getActivity(),"delivery_charges")+" "+Global.delivery_charges+" "+Global.keyValue(getActivity(),"sar"));

		} catch (Exception e) {
			
			Global.ShowLog("selected_job-error = "+e.getMessage());

			// Even after a parse failure the status view is set up so the action button matches
			// whatever job_status_code can still be read.
			SetStatusCodeView();

			return;
		}

		try {
			// "15" shows the delivery charge row and "0.0" hides it; text that is not a number
			// throws and leaves the row as it was, GONE from onCreateView.
			if (Float.parseFloat(Global.delivery_charges) > 0) {
				layout_delivery_charges.setVisibility(View.VISIBLE);
			} else {
				layout_delivery_charges.setVisibility(View.GONE);
			}
		}catch (Exception e)
		{
		}
	
		SetStatusCodeView();
	}


	/**
	 * Clears the map and starts fresh bounds, then adds the pickup pin, the customer pin and the
	 * driver pin, and fits the camera around the pins added. Any failure after the clear leaves
	 * the map without those remaining pins.
	 */
	public void AddMapPins(String data)
	{
		// Also drops the driver marker from the map; driver_marker is reassigned below only when
		// GPS is on.
		googleMap.clear();
        builder = new LatLngBounds.Builder();
        options = new MarkerOptions();		
        latLng = null;

		try {

			JSONObject job_description = new JSONObject(data);
			Global.ShowLog("job_description = " + job_description);
			
			String category_description = Global.selected_job.getString("category_description");
			Global.ShowLog("category_description = "+category_description);
			
			int pick_up_image_id = R.drawable.pickup;
			// First match wins in the order restaurant, cafe, pharmacy, store, so "pharmacy store"
			// gets the pharmacy icon; no match keeps the plain pickup icon.
			if (category_description.contains("restaurant")) {
				pick_up_image_id = R.drawable.restaurant;
			}
			else if (category_description.contains("cafe")) {
				pick_up_image_id = R.drawable.cafe;
			}
			else if (category_description.contains("pharmacy")) {
				pick_up_image_id = R.drawable.pharmacy;
			}
			else if (category_description.contains("store")) {
				pick_up_image_id = R.drawable.store;
			}
			
			// Read with getDouble, so a missing or non-numeric place position throws into the
			// outer catch before any pin is drawn.
			double place_latitude = job_description.getDouble("place_latitude");
			double place_longitude = job_description.getDouble("place_longitude");
			
            // Getting latitude of the place
            latLng = new LatLng(place_latitude, place_longitude);
            options.position(latLng);
			options.icon(BitmapDescriptorFactory.fromResource(pick_up_image_id));
			googleMap.addMarker(options);
			builder.include(options.getPosition());

			//user
			String user_latitude = job_description.getString("user_latitude");
			String user_longitude = job_description.getString("user_longitude");
			// Empty strings mean no customer location; the check runs before getDouble, which
			// would throw on them.
			if (!user_latitude.equalsIgnoreCase("") && !user_longitude.equalsIgnoreCase("")) {

				double user_latitude1 = job_description.getDouble("user_latitude");
				double user_longitude1 = job_description.getDouble("user_longitude");

				// A user pin needs at least one coordinate other than zero, so 0,0 is never drawn.
				if (user_latitude1 != 0 || user_longitude1 != 0) {
					latLng = new LatLng(user_latitude1, user_longitude1);
					options.position(latLng);
					options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_customer_small));
					googleMap.addMarker(options);
					builder.include(options.getPosition());
				}
			}

			try {

				// This inner block is separate so a location service failure loses only the driver
				// pin and the camera fit still runs.
				mLocationManager = (LocationManager) getActivity()
						.getSystemService(Context.LOCATION_SERVICE);

				// getting GPS status
				boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				// The driver pin is placed only if the GPS provider is on and a position is
				// stored (not both coordinates zero). With GPS off, driver_marker becomes null
				// and later moves are skipped.
				if (isGPSEnabled) {
					
					if (Global.auto_location_job_longitude != 0 || Global.auto_location_job_latitude != 0) {
						latLng = new LatLng(Global.auto_location_job_latitude, Global.auto_location_job_longitude);
						MarkerOptions options1 = new MarkerOptions();
						options1.position(latLng);
						options1.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_driver_current_location));
						driver_marker = googleMap.addMarker(options1);
						builder.include(options1.getPosition());
					}

				}
				else {
					driver_marker = null;
				}
			}catch (Exception e)
			{
			}

			// The pickup pin was included first, so the builder holds at least one point when
			// build runs.
			LatLngBounds bounds = builder.build();
			DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
			int width = dm.widthPixels - Global.dpToPx(150);
			int height = dm.heightPixels - Global.dpToPx(150);
			// The bounds are fitted into an area as wide as the screen minus 150 dp and 150 dp
			// tall, with 2 px padding; the height computed above is not passed.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, Global.dpToPx(150), 2);
			googleMap.moveCamera(cameraUpdate);
			
		} catch (Exception e) {
		}
	
	}

	/**
	 * Animates driver_marker over 5 seconds from its position to the latest stored coordinates in
	 * Global.auto_location_job_latitude/longitude. With no marker nothing happens; if setting up
	 * the animation throws, the marker jumps straight to the new point.
	 */
	public static void update_driver_current_location()
	{
		LatLng current_location;
			current_location = new LatLng(Global.auto_location_job_latitude, Global.auto_location_job_longitude);


			try {

				// The static marker may be null when GPS was off in AddMapPins or before any pins
				// were drawn.
				if (driver_marker != null) {
				double[] startValues = {driver_marker.getPosition().latitude, driver_marker.getPosition().longitude};
				double[] endValues = {current_location.latitude, current_location.longitude};
				// DoubleArrayEvaluator receives two-element arrays, latitude first, for the start
				// and end values.
				ValueAnimator valueAnimator = ValueAnimator.ofObject(new DoubleArrayEvaluator(), startValues, endValues);

				// AccelerateDecelerateInterpolator starts and ends the 5 second move slowly.
				valueAnimator.setDuration(5000);
				valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {

						try {
							if (driver_marker != null) {
								driver_marker.setPosition((LatLng) animation.getAnimatedValue());
							}
						}catch (Exception e)
						{
						}
					}
				});
				//start animation
				valueAnimator.start();
				}
			} catch (Exception ex) {

				// Fallback path: sets the marker to the end point without animation.
				Global.ShowLog("update_driver_current_location-error = "+ex.getMessage());

				try {
					if (driver_marker != null) {
						driver_marker.setPosition(current_location);
					}
				}
				catch (Exception e)
				{
				}
			}
	}

	/**
	 * Shows "formatted_schedule_date - schedule_time" in txt_deliver_schedule with words colored
	 * red or blue. If coloring fails the plain text is shown; if the job lacks either field
	 * nothing changes.
	 */
	public void SetTimes()
	{
		try {
	    	// The " - " joiner makes the hyphen a word of its own when the text is split on
	    	// spaces.
	    	String schedule = Global.selected_job.getString("formatted_schedule_date")+" - "+Global.selected_job.getString("schedule_time");
	         String text = "";
	         try {
	    	        Spannable spannable = new SpannableString(schedule);

	    	         // The text is rebuilt word by word with a trailing space, so its length runs
	    	         // one past schedule. The last word's span therefore ends at schedule.length(); using
	    	         // end_index there would go out of range.
	    	         String[] words = schedule.split(" ");
	    	         Global.ShowLog("text-length = "+words.length);
	    	         Global.ShowLog("text = -----------------------------------------");
	    	       
	    	         int index = 0;
	    	         // Trace for "a b - c d": words a,b,-,c,d; "a" spans 0 to 2, "b" 2 to 4 (red),
	    	         // "-" 4 to 6, "c" 6 to 8 (blue), and the last word "d" spans 8 to 9, the
	    	         // text's length.
	    	         for (int a=0; a<words.length; a++)
	    	         {
	    	        	 index = text.length();
	    	        	 text = text + words[a] + " ";
	    	        	 int end_index = text.length();
	    	        	 
	    	        	 Global.ShowLog("text-a = "+a+" - text = "+text);
	    	        	 
	    	        	 // Words at positions 1, 4 and 7 are red and every other word is blue,
	    	        	 // counted over the whole split text including the hyphen.
	    	        	 if (a == 1 || a == 4 || a == 7) {
	    	        		 spannable.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.red)), index, end_index,
	  	    	                 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
	    	        	 }
	    	        	 else
	    	        	 {
	    	        		 if (a == words.length - 1) {
	    	        			 spannable.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.blue)), index, schedule.length(),
		    	    	                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
	    	        		 }
	    	        		 else
	    	        		 {
	    	        			 spannable.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.blue)), index, end_index,
	    	        				 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
	    	        		 }
	    	        	 }
	    	         }

	    	         txt_deliver_schedule.setText(spannable);
	    	         
	    	 	} catch (Exception e) {
	    	 		Global.ShowLog("textcolor-error = "+e.getMessage());
	    	 		txt_deliver_schedule.setText(schedule);
	    	 	}

		}catch (Exception e)
		{
			
		}
	}
	
	
	/**
	 * Runtime permissions exist above API 22, so only there is a check or request made; otherwise,
	 * or if the check throws, ActivityCode runs at once.
	 */
	public void CheckPermission() {
		try {

			// Granted or denied requests come back through onRequestPermissionsResult with code
			// 101.
			if (Build.VERSION.SDK_INT > 22) {
				if (!checkIfAlreadyhavePermission()) {
					requestForSpecificPermission();
				} else {
					ActivityCode();
				}
			} else {
				ActivityCode();
			}

		} catch (Exception ex) {
			ActivityCode();
		}
	}

	/**
	 * Checks CALL_PHONE when isCallPress is true, otherwise SEND_SMS.
	 */
	private boolean checkIfAlreadyhavePermission() {

		int result = ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.CALL_PHONE);
		// The CALL_PHONE result is overwritten in the SMS case.
		if (!isCallPress) {
			result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS);
		}
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks for one permission only, so onRequestPermissionsResult can read grantResults[0] for
	 * code 101.
	 */
	private void requestForSpecificPermission() {

		if (isCallPress) {
			ActivityCompat.requestPermissions(getActivity(),
					new String[] { Manifest.permission.CALL_PHONE }, 101);
		} else {
			ActivityCompat.requestPermissions(getActivity(),
					new String[] { Manifest.permission.SEND_SMS }, 101);
		}

	}

	/**
	 * Request code 101 is the call/SMS request, 102 the camera and 103 the invoice upload. Each
	 * goes on only when its permission was granted; a denial asks nothing more.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults) {

		// These request codes must match those in the request methods: 101 call or SMS, 102
		// camera, 103 upload.
		switch (requestCode) {
		case 101:
			// One permission was requested under 101, so its result is at index 0.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ActivityCode();
			}
			break;
		case 102:
			// Three permissions were requested under 102, so the result array is not read; only
			// CAMERA is checked again.
			if (checkIfAlreadyhavePermissionCamera()) {
				OpenForImage();
			}
			break;
		case 103:
			if (checkIfAlreadyhaveUploadingPermission()) {
				AfterUploadingPermission();
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	/**
	 * ACTION_DIAL opens the dialer with the number filled in and does not place the call; smsto
	 * with ACTION_SENDTO opens a messaging app addressed to the number. If no app handles the
	 * intent the exception is swallowed.
	 */
	public void ActivityCode()
	{

		try {
			if (isCallPress)
			{
				// Both branches use selected_number, which the call button sets before calling
				// here.
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:"+selected_number));
				startActivity(callIntent);
			}
			else
			{
				Uri uri = Uri.parse("smsto:"+selected_number);
				Intent sms = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(sms);
			}
			
		}catch (Exception e)
		{
			
		}
	
	}
	
	
	/**
	 * Same pattern as CheckPermission: a runtime check above API 22, a direct call otherwise or
	 * after an exception.
	 */
	public void CheckPermissionCamera() {
		try {

			if (Build.VERSION.SDK_INT > 22) {
				if (!checkIfAlreadyhavePermissionCamera()) {
					requestForSpecificPermissionCamera();
				} else {
					OpenForImage();
				}
			} else {
				OpenForImage();
			}

		} catch (Exception ex) {
			OpenForImage();
		}
	}

	/**
	 * Only CAMERA decides, even though the request also asks for storage access.
	 */
	private boolean checkIfAlreadyhavePermissionCamera() {

		int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks for read and write storage and camera together under code 102;
	 * onRequestPermissionsResult continues only if CAMERA was granted.
	 */
	private void requestForSpecificPermissionCamera() {

		ActivityCompat.requestPermissions(getActivity(),
				new String[]{
						android.Manifest.permission.READ_EXTERNAL_STORAGE,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA},
				102);
	}


	// Opens the camera to capture an invoice photo...
	public void OpenForImage() {
		// 800 px becomes the longer-side limit used by GetBitmap and ScaleBitmap on the captured
		// photo.
		Global.capture_image_width_height = 800;
		Global.ShowLog("OpenForImage");
		
		// image name
		Global.image_file_name = "job_detail_" + System.currentTimeMillis()
			+ ".jpg";

		// The timestamped name is kept in Global.image_file_name because onActivityResult needs it
		// to find the file the camera writes.
		File root = new File(Environment.getExternalStorageDirectory(), 
				getString(R.string.temp_store_folder));
		if (!root.exists()) {
			root.mkdir(); // this will create folder.
		}
		
		String folder_name = ".job_detail";
		resources = new File(root, folder_name); // folder name.
		if (!resources.exists()) {
			resources.mkdir();
		}

		try {
			try {
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());
			} catch (Exception e) {
				Global.ShowLog("StrictMode-error = " + e.getMessage());
			}
			
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File image_file = new File(resources, Global.image_file_name);
			Global.ShowLog("image file = " + image_file.getAbsolutePath());
			// An empty file is created first; the camera writes the picture into it through
			// EXTRA_OUTPUT.
			if (!image_file.exists()) {
				image_file.createNewFile();
			}

			// Kept in Global so the camera writes to a path onActivityResult can rebuild from
			// root, folder and file name.
			Global.imageUri = Uri.fromFile(image_file);
			Global.ShowLog("Global.imageUri = " + Global.imageUri);

			try {
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Global.imageUri);
			} catch (Exception e) {
				Global.ShowLog("uri-error = " + e.getMessage());
			}
			
			// Request code 105 sends the result to the camera branch in onActivityResult.
			startActivityForResult(cameraIntent, 105);
		} catch (Exception e) {
			Global.ShowLog("image file-error = " + e.getMessage());
		}
	}
	
	/**
	 * Decodes the file at full size, scales the longer side down to the limit when it is at least
	 * that long, then rotates by the EXIF orientation. Example with limit 800: 4000x3000 gives a
	 * ratio of 5 and becomes 800x600; 3000x4000 becomes 600x800; 640x480 is left as is.
	 */
	public Bitmap GetBitmap(File image_file, int capture_image_width_height) {
		BitmapFactory.Options options1 = new BitmapFactory.Options();
		// A 16 KB decode buffer; inPurgeable is ignored by newer Android versions.
		options1.inTempStorage = new byte[16 * 1024];
		options1.inPurgeable = true;

		String imagepath = image_file.getAbsolutePath();

		Bitmap original_bitmap = BitmapFactory.decodeFile(imagepath, options1);

		int o_width = original_bitmap.getWidth();
		int o_height = original_bitmap.getHeight();

		Global.ShowLog("o_width = " + o_width + " , o_height = " + o_height);
		
		int height_width = capture_image_width_height;
		
		// scale the longer side down to height_width
		if (o_width > o_height) {
			// Equal sides fall to the else branch: 1000x1000 becomes 800x800.
			if (o_width >= height_width) {
				float w_percentage = (float) o_width / (float) height_width;
				float h_height2 = o_height / w_percentage;
				original_bitmap = Bitmap.createScaledBitmap(original_bitmap,
						height_width, Math.round(h_height2), false);
			}
		} else {
			// The ratio is the height over the limit, so the width is divided by the same factor
			// and keeps the aspect ratio.
			if (o_height >= height_width) {
				float h_percentage = (float) o_height / (float) height_width;
				float w_width2 = o_width / h_percentage;
				original_bitmap = Bitmap.createScaledBitmap(original_bitmap,
						Math.round(w_width2), height_width, false);
			} 
		}

		Global.ShowLog("o_width = " + original_bitmap.getWidth() + " , o_height = " + original_bitmap.getHeight());

		try {
			int rotate = 0;
			// Rotation runs after scaling, so it works on the smaller bitmap; a 90 or 270 turn
			// swaps sides, making 800x600 into 600x800.
			ExifInterface sourceFile = new ExifInterface(image_file.getAbsolutePath());
			int orientation = sourceFile.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {

			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}

			Global.ShowLog("rotate = " + rotate);
			// ORIENTATION_NORMAL and any value other than 90, 180 and 270 leave the bitmap
			// unrotated.
			if (rotate != 0) {
				int w = original_bitmap.getWidth();
				int h = original_bitmap.getHeight();
				Matrix mtx = new Matrix();
				mtx.preRotate(rotate);
				original_bitmap = Bitmap.createBitmap(original_bitmap, 0, 0, w,
						h, mtx, false);
			}
			sourceFile.saveAttributes();
		} catch (Exception ex) {
		}

		return original_bitmap;
	}



	// On activity result...
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are processed; a cancel does nothing beyond the path reset below.
		Global.ShowLog("requestCode = " + requestCode);
		// Root and folder are built again because the fragment may have been recreated while the
		// camera was open.
		if (resultCode == Activity.RESULT_OK) {

			File root = new File(Environment.getExternalStorageDirectory(), 
					getString(R.string.temp_store_folder));
			if (!root.exists()) {
				root.mkdir(); // this will create folder.
			}
			
			String folder_name = ".job_detail";
			resources = new File(root, folder_name); // folder name.
			if (!resources.exists()) {
				resources.mkdir();
			}
			
			// Code 105 is a capture into the file named in Global.image_file_name; code 110 reads
			// a picked image through MediaStore and saves it under the current
			// Global.image_file_name.
			if (requestCode == 105) {
				Global.selectedBitmap = GetBitmap(
						new File(resources, Global.image_file_name),
						Global.capture_image_width_height);
				// GetBitmap has already scaled to the limit, so this pass keeps the same size;
				// 800x600 stays 800x600.
				Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap,
						Global.capture_image_width_height);

				// Writes the scaled and rotated image over the full-size capture in the same file.
				SaveImage(new File(resources, Global.image_file_name).getAbsolutePath());
			}

			else if (requestCode == 110) {
				// Resolves the picked content Uri to a file path through MediaStore before
				// decoding.
				String path = getPathFromCameraData(data, getActivity());
				Global.ShowLog("path = " + path);
				Global.selectedBitmap = BitmapFactory.decodeFile(path);
				Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap, Global.capture_image_width_height);
				
				SaveImage(new File(resources, Global.image_file_name).getAbsolutePath());
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			ImagePath = "";
		}
		
	}
	
	/**
	 * Queries the MediaStore DATA column for the Uri in the result, takes the first row and closes
	 * the cursor. A null cursor or an empty result throws to the caller.
	 */
	public static String getPathFromCameraData(Intent data, Context context) {
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		// With no rows moveToFirst returns false and getString then throws.
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();
		return picturePath;
	}

	// Scale Image

	public Bitmap ScaleBitmap(Bitmap bp, int size) {

		// Same longer-side rule as GetBitmap without rotation; for a 1200x900 bitmap and size 800
		// the ratio is 1.5 and the result is 800x600. A null bitmap or any failure returns null.
		Bitmap bm = bp;
		try {

			int width = bp.getWidth();
			int height = bp.getHeight();

			Global.ShowLog("orignal_main_size = " + width + "x" + height + " , height_width = "
					+ size);

			int height_width = size;

			// scale the longer side down to height_width
			if (width > height) {
				// A bitmap already below the limit is returned unchanged.
				if (width >= height_width) {
					float w_percentage = (float) width / (float) height_width;
					float h_height2 = height / w_percentage;
					bm = Bitmap.createScaledBitmap(bm, height_width,
							Math.round(h_height2), false);
				}
			} else {
				if (height >= height_width) {
					float h_percentage = (float) height / (float) height_width;
					float w_width2 = width / h_percentage;
					bm = Bitmap.createScaledBitmap(bm, Math.round(w_width2),
							height_width, false);
				}
			}

		} catch (Exception ex) {
			// Null means the caller has no image; SaveImage then writes nothing, as compress
			// throws inside its try.
			bm = null;
		}

		return bm;
	}

	
	// Writes Global.selectedBitmap to the given path on a background thread
	public void SaveImage(final String OutPutFilePath) {

		// Stored in cancelDialog so SaveImageHandler can dismiss it; the upload dialog reuses the
		// same field later.
		cancelDialog = new ProgressDialog(getActivity(), Global.dialog_theme);
		cancelDialog.setCanceledOnTouchOutside(false);
		cancelDialog.setCancelable(false);
		cancelDialog.setMessage(Global.keyValue(getActivity(),"please_wait"));
		cancelDialog.show();

		try {

			// Compressing and writing run on a new thread so the main thread keeps drawing while
			// the dialog is shown.
			Runnable r = new Runnable() {
				@Override
				public void run() throws OutOfMemoryError {

					try {

						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						Global.selectedBitmap.compress(Global.bitmapCompressFormate, Global.bitmapSaveQuality,
								bytes);

						// createNewFile does nothing when the file exists; the FileOutputStream
						// then truncates it before writing.
						File file = new File(OutPutFilePath);
						file.createNewFile();
						FileOutputStream out = new FileOutputStream(file);

						out.write(bytes.toByteArray());
						out.close();

					} catch (Exception e) {

					}

					// The message is sent even after a failed write, so the dialog is closed and
					// the photo strip redrawn either way.
					android.os.Message message = new android.os.Message();
					message.what = 1;
					SaveImageHandler.sendMessage(message);
				}
			};

			// The thread holds no reference beyond the runnable; nothing waits for it.
			Thread thread = new Thread(null, r, "thread");
			thread.start();

		}

		catch (Exception e) {
		}

	}
	
	/**
	 * Maps the job's status code to the main button's tag and label and shows the customer,
	 * invoice, cancel and call parts. String codes choose the button; numeric codes choose the
	 * ranges.
	 */
	public void SetStatusCodeView()
	{
		
		// The invoice image list and its views are rebuilt from the job each time.
		Global.image_paths = new ArrayList<String>();
		
		layout_invoice_images.removeAllViews();
		
		try {
			// Codes 0 to 4 each set a tag and label; any other code leaves btn_job_detail hidden,
			// as onCreateView left it, unless reinvoice changed it.
			String job_status_code = Global.selected_job.getString("job_status_code");

			Global.ShowLog("job_status_code = "+job_status_code);
			
			// job_status_code = 1,2,3,4,10 = show Cancel link in top-right...
			if ((job_status_code.equalsIgnoreCase("1")|
					job_status_code.equalsIgnoreCase("2")) || 
					job_status_code.equalsIgnoreCase("3") ||
					job_status_code.equalsIgnoreCase("4") ||
					job_status_code.equalsIgnoreCase("10") 
					) {
				// Same codes as the comment above: the cancel link is visible only while a job can
				// still be cancelled by those codes.
				SlideMenuViewController.btn_right_text.setVisibility(View.VISIBLE);
			}
			else
			{
				SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
			}
			
			
			// 0 apply (accept_job), 1 start (start_job), 2 delivery_on_the_way with photo and
			// price entry, 3 arrived (arrive_job), 4 delivered (send_invoice).
			if (job_status_code.equalsIgnoreCase("0")) {
				btn_job_detail.setVisibility(View.VISIBLE);
				btn_job_detail.setTag("accept_job");
				btn_job_detail.setText(Global.keyValue(getActivity(),"apply"));
			}
			
			if (job_status_code.equalsIgnoreCase("1")) {
				btn_job_detail.setVisibility(View.VISIBLE);
				btn_job_detail.setTag("start_job");
				btn_job_detail.setText(Global.keyValue(getActivity(),"start"));
			}
			
			if (job_status_code.equalsIgnoreCase("2")) {
				btn_job_detail.setVisibility(View.VISIBLE);
				layout_take_photo.setVisibility(View.VISIBLE);
				layout_price.setVisibility(View.VISIBLE);
				btn_job_detail.setTag("delivery_on_the_way");
				btn_job_detail.setText(Global.keyValue(getActivity(),"delivery_on_the_way"));
			}
			
			if (job_status_code.equalsIgnoreCase("3")) {
				btn_job_detail.setVisibility(View.VISIBLE);
				btn_job_detail.setTag("arrive_job");
				btn_job_detail.setText(Global.keyValue(getActivity(),"arrived"));
			}
			
			if (job_status_code.equalsIgnoreCase("4")) {
				btn_job_detail.setVisibility(View.VISIBLE);
				btn_job_detail.setTag("send_invoice");
				btn_job_detail.setText(Global.keyValue(getActivity(),"delivered"));
			}
			
			// getInt also converts a numeric string such as "3", so the same field can be compared
			// as a number below.
			int statusCode = Global.selected_job.getInt("job_status_code"); 
			if (statusCode >= 1) {
				layout_customer_info.setVisibility(View.VISIBLE);
				
				// The call button depends on job_description being longer than 5 characters; from
				// code 5 on both call and chat buttons are hidden.
				if (Global.selected_job.getString("job_description").length() > 5) {
					if (statusCode >= 5) {
						btn_call.setVisibility(View.GONE);
						btn_sms.setVisibility(View.GONE);
					}
					else
					{
						btn_call.setVisibility(View.VISIBLE);
					}
				}
			}
		
			// From code 3 on, the invoice summary and the edit_invoice button are shown.
			if (statusCode >= 3) {
				btn_reinvoice.setTag("reinvoice");
				btn_reinvoice.setVisibility(View.VISIBLE);
				btn_reinvoice.setText(Global.keyValue(getActivity(),"edit_invoice"));
				
				layout_invoice.setVisibility(View.VISIBLE);
				txt_amount_paid.setText(Global.keyValue(getActivity(),"sar")+" "+Global.selected_job.getString("material_cost"));
				txt_delivery_fee.setText(Global.keyValue(getActivity(),"sar")+" "+Global.selected_job.getString("invoiced_amount"));
				
				try {
					// Net total is material cost plus invoiced amount minus coupon: 20 + 15 - 5
					// gives 30.0, formatted with 2 decimals by bigDecimalConvert. Any field that
					// is missing or not a number makes the catch show the server's net_amount
					// instead.
					double mc = Global.selected_job.getDouble("material_cost");
					double ia = Global.selected_job.getDouble("invoiced_amount");
					double ca = Global.selected_job.getDouble("coupon_amount");

					txt_coupon_code.setText(""+ca);
					
					double net = mc+ia-ca;

					// format value...
					String net_value = Global.bigDecimalConvert(""+net, 2);
					txt_total.setText(Global.keyValue(getActivity(),"sar")+" "+net_value);

					
					// The coupon row shows only for a positive coupon amount.
					if (ca > 0) {
						layout_coupon_code.setVisibility(View.VISIBLE);
					}
					else
					{
						layout_coupon_code.setVisibility(View.GONE);
					}
					
				}
				catch (Exception e)
				{
					txt_total.setText(Global.keyValue(getActivity(),"sar")+" "+Global.selected_job.getString("net_amount"));
				}
				
				
				
				// Each bill's media_file goes into Global.image_paths; DrawImages shows only those
				// starting with http.
				JSONArray material_bills = Global.selected_job.getJSONArray("material_bills");
				
				for (int a=0;a<material_bills.length();a++)
				{
					JSONObject material_bill = material_bills.getJSONObject(a);
					Global.image_paths.add(material_bill.getString("media_file"));
				}

				// A missing material_bills array throws before this, and no invoice images are
				// drawn.
				DrawImages();
			}
			
		} catch (Exception e) {
		}	
		
		// scroll to the top unless the status code is known to be 5
		int state = -1;
		try {
			// State stays -1 when the code cannot be read, which scrolls to the top.
			state = Global.selected_job.getInt("job_status_code");
		} catch (Exception e) {
		}
		try {
			// Posted so the scroll runs after layout, when the content height is known.
			if (state == 5) {
				layout_detail_scrollview.post(new Runnable() {
					@Override
					public void run() {
						layout_detail_scrollview.fullScroll(View.FOCUS_DOWN);
					}
				});
			} else {
				layout_detail_scrollview.post(new Runnable() {
					@Override
					public void run() {
						layout_detail_scrollview.fullScroll(View.FOCUS_UP);
					}
				});
			}
		} catch (Exception e) {
		}

		//open chat - after new chat message notification intent...
		if (Global.isFromNotification)
		{
			// The flag is cleared first so a later reload does not repeat the notification
			// handling.
			Global.isFromNotification = false;
			// open chat...
			if (Global.isOpenChat)
			{
				// The chat opens once per notification; setting both flags to false keeps later
				// reloads on this screen.
				Global.isOpenChat = false;
        
				try {
					JSONObject job_description = new JSONObject(Global.selected_job.getString("job_description"));
					
					Global.chat_header_job_status = Global.selected_job.getString("job_status");
					Global.chat_header_place_name = job_description.getString("place_name");
					Global.chat_job_id = Global.selected_job.getString("job_id");
					
					Global.device_back_tag = "chat_messenger";
					Fragment mFragment = new ChatMessengerFragment();
					FragmentTransaction mFragmentTransaction = getFragmentManager()
							.beginTransaction();
					mFragmentTransaction.replace(R.id.content_frame, mFragment);
					mFragmentTransaction.addToBackStack(Global.device_back_tag);
					mFragmentTransaction.commit();
					
				}
				catch (Exception e)
				{				
				}
			}
		}	
		else {
			// send current location to firebase...
			if (Global.isFirebaseChating)
			{
				// Only outside the notification path is the location flag refreshed.
				AddLocationToFirebase();
			}
		}
				
	}
	
	
	/**
	 * Stores the file and request in fields, as the callbacks read them through
	 * JobDetailFragment.this. If the file exists it shows a cancellable progress dialog, may
	 * encrypt the request and uploads the file as material_bill; if not it sends the request alone
	 * through WebService with mCallbackReload.
	 */
	public void UploadProgressbar(File imageFile, String request)
	{
		// The fields are overwritten on each call, so only the last upload's file and request are
		// kept.
		this.imageFile = imageFile;
		this.request = request;
		Global.ShowLog("imageFile = "+this.imageFile.getAbsolutePath());
		Global.ShowLog("request = "+this.request);

		// A missing zip sends the plain request without a file, with mCallbackReload handling the
		// reply.
		if (this.imageFile.exists()) {
			//file exists...

			cancelDialog = new ProgressDialog(getActivity(), Global.dialog_theme);
			cancelDialog.setCanceledOnTouchOutside(false);
			// Back or cancel triggers onCancel, which calls CancelUpload.
			cancelDialog.setCancelable(true);
			cancelDialog.setMessage(Global.keyValue(getActivity(),"alert_please_wait"));
			cancelDialog.setMax(100);
			cancelDialog.setIndeterminate(false);
			cancelDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			cancelDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							CancelUpload();
						}
					});
			cancelDialog
					.setProgressNumberFormat("%1d KB / %2d KB");
			cancelDialog.show();

			// Encrypted form is the request in UTF-8, Base64-encoded, encrypted by ApiCrypter,
			// then written as hex. If any step throws, the request is sent unchanged.
			if (WebService.isEncryptDecrypt) {
				mcrypt = new ApiCrypter();
				try {
					String base64url = android.util.Base64.encodeToString(this.request.getBytes("UTF-8"), android.util.Base64.DEFAULT); // Base64
					this.request = ApiCrypter.bytesToHex(mcrypt.encrypt(base64url)); // Encoding the request.
				} catch (Exception e) {
					// Error Handling.
				}
			}
			Global.ShowLog("request = "+this.request);
			Global.ShowLog("imageFile.exists = "+this.imageFile.exists());
			Global.ShowLog("fileUploadLink = "+WebService.fileUploadLink);

			// When isTesting is set, the same upload runs only after the user answers yes to a
			// confirmation dialog.
			if (isTesting) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), Global.dialog_theme);
				dialog.setCancelable(false);
				dialog.setMessage("upload service");

				dialog.setPositiveButton(Global.keyValue(getActivity(), "yes"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						try {

							// Multi page upload...

							if (Global.is_old_upload_method) {
								//if uses Ion...
								uploading_ion =
								Ion.with(getActivity())
										.load(WebService.fileUploadLink)
										.setTimeout(2000000)
										.addHeader("Authorization", "Basic " +
												android.util.Base64.encodeToString((WebService.auth_username + ":" + WebService.auth_password).getBytes(), Base64.NO_WRAP))
										.uploadProgressDialog(cancelDialog)
										.setMultipartParameter("request", JobDetailFragment.this.request)
										.setMultipartFile("material_bill", JobDetailFragment.this.imageFile)
										.setMultipartParameter("android", "1")
										.asString()
										.setCallback(new FutureCallback<String>() {
											// result holds no text when e is set, so the parsing
											// below throws into its empty catch.
											@Override
											public void onCompleted(Exception e, String result) {

												Global.ShowLog("onCompleted");
												try {
													cancelDialog.dismiss();
													cancelDialog.hide();
												} catch (Exception e1) {
												}
												// A failed upload brings no result: the network error is shown, unless the
												// user cancelled it.
												if (e != null && !(e instanceof CancellationException)) {
													Global.NetworkError(getActivity());
												}

												try {
													String res = result;
													// One leading newline is stripped before decoding.
													if (res.startsWith("\n")) {
														res = res.substring(1, res.length());
													}
													try {
														if (WebService.isEncryptDecrypt) {
															// Decoding reverses the request's encoding: decrypt
															// to UTF-8, URL-decode, and if that worked decode
															// Base64 to UTF-8. A failed URL decode keeps the
															// decrypted text without the Base64 step.
															String response = new String(mcrypt.decrypt(res), "UTF-8");
															// This will decrypt the response
															boolean isUrlDecoded = true;
															try {
																res = URLDecoder.decode(response, "UTF-8");
															}
															catch (Exception ex1) {
																res = response;
																isUrlDecoded = false;
															}
															if (isUrlDecoded) {
																try {
																	Global.ShowLog("res = " + res);
																	byte[] valueDecoded = android.util.Base64.decode(res, android.util.Base64.DEFAULT);
																	res = new String(valueDecoded, "UTF-8");
																} catch (Exception ex) {
																} // In encrypted mode, response result will be converted from Base64 encoded to UTF-8 String.
															}
														}
													}
													catch (Exception ex)
													{
													}

													// WebService.qMark marks question marks in the
													// reply; each is turned back into "?" before
													// parsing.
													if (res.contains(WebService.qMark)) {
														res = res.replaceAll(WebService.qMark, "?");
													}
													Global.ShowLog("response = " + res);

													// parse response...
													ParseResponse(res);

												} catch (Exception e1) {

												}
											}
										});

							}
							else
							{
								//if uses AsyncHttpPost...
								uploading = new AsyncHttpPost(WebService.fileUploadLink);

								// HTTP Basic authorization: "Basic " plus Base64 of
								// username:password, with NO_WRAP so no line breaks enter the
								// header.
								uploading.addHeader("Authorization", "Basic " +
										android.util.Base64.encodeToString((WebService.auth_username + ":" + WebService.auth_password).getBytes(), Base64.NO_WRAP));
								Global.ShowLog("uploading-after adding Authorization");

								// Parts: request holds the JSON, material_bill the zip file, and
								// android the value "1".
								MultipartFormDataBody body = new MultipartFormDataBody();
								body.addStringPart("request", JobDetailFragment.this.request);
								body.addFilePart("material_bill",  JobDetailFragment.this.imageFile);
								body.addStringPart("android", "1");
								uploading.setBody(body);
								Global.ShowLog("uploading.uploading.getMethod = " + uploading.getMethod());

								// The returned future is kept in uploading_post so CancelUpload
								// can stop it.
								uploading_post = AsyncHttpClient.getDefaultInstance().executeString(uploading, new AsyncHttpClient.StringCallback() {
									@Override
									public void onProgress(AsyncHttpResponse response, long downloaded, long total) {
										super.onProgress(response, downloaded, total);
										// Progress and max are cast from long to int.
										cancelDialog.setProgress((int) downloaded);
										cancelDialog.setMax((int) total);
									}

									@Override
									public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
										Global.ShowLog("onCompleted");
										try {
											cancelDialog.dismiss();
											cancelDialog.hide();
										} catch (Exception e1) {
										}
										// A failed upload brings no result: the network error is shown, on the main
										// thread, since this callback runs on the client's own thread.
										if (e != null) {
											// getActivity returns null once the fragment is
											// detached, and this line then throws.
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Global.NetworkError(getActivity());
												}
											});
										}

										try {
											String res = result;
											if (res.startsWith("\n")) {
												res = res.substring(1, res.length());
											}
											try {
												if (WebService.isEncryptDecrypt) {
													String response1 = new String(mcrypt.decrypt(res), "UTF-8");
													// This will decrypt the response
													boolean isUrlDecoded = true;
													try {
														res = URLDecoder.decode(response1, "UTF-8");
													}
													catch (Exception ex1) {
														res = response1;
														isUrlDecoded = false;
													}
													if (isUrlDecoded) {
														try {
															Global.ShowLog("res = " + res);
															byte[] valueDecoded = android.util.Base64.decode(res, android.util.Base64.DEFAULT);
															res = new String(valueDecoded, "UTF-8");
														} catch (Exception ex) {
														} // In encrypted mode, response result will be converted from Base64 encoded to UTF-8 String.
													}
												}
											}
											catch (Exception ex)
											{
											}

											if (res.contains(WebService.qMark)) {
												res = res.replaceAll(WebService.qMark, "?");
											}
											Global.ShowLog("response = " + res);

											// parse response...
											ParseResponse(res);

										} catch (Exception e1) {

										}
									}
								});
							}
						}

						catch (Exception e) {
							Global.ShowLog("uploading-error = "+e.getMessage());
						}
					}
				});

				dialog.setNegativeButton(Global.keyValue(getActivity(), "no"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog.show();

			} // if isTesting
			else {
				// Same upload as the isTesting branch without the confirmation step.
				try {
					// Multi page upload...

					if (Global.is_old_upload_method) {
						//if uses Ion...
						uploading_ion =
								Ion.with(getActivity())
										.load(WebService.fileUploadLink)
										.setTimeout(2000000)
										.addHeader("Authorization", "Basic " +
												android.util.Base64.encodeToString((WebService.auth_username + ":" + WebService.auth_password).getBytes(), Base64.NO_WRAP))
										.uploadProgressDialog(cancelDialog)
										.setMultipartParameter("request", this.request)
										.setMultipartFile("material_bill", this.imageFile)
										.setMultipartParameter("android", "1")
										.asString()
										.setCallback(new FutureCallback<String>() {
											@Override
											public void onCompleted(Exception e, String result) {

												Global.ShowLog("onCompleted");
												try {
													cancelDialog.dismiss();
													cancelDialog.hide();
												} catch (Exception e1) {
												}
												// A failed upload brings no result: the network error is shown, unless the
												// user cancelled it.
												if (e != null && !(e instanceof CancellationException)) {
													Global.NetworkError(getActivity());
												}

												try {
													String res = result;
													if (res.startsWith("\n")) {
														res = res.substring(1, res.length());
													}
													try {
														if (WebService.isEncryptDecrypt) {
															String response = new String(mcrypt.decrypt(res), "UTF-8");
															// This will decrypt the response
															boolean isUrlDecoded = true;
															try {
																res = URLDecoder.decode(response, "UTF-8");
															}
															catch (Exception ex1) {
																res = response;
																isUrlDecoded = false;
															}
															if (isUrlDecoded) {
																try {
																	Global.ShowLog("res = " + res);
																	byte[] valueDecoded = android.util.Base64.decode(res, android.util.Base64.DEFAULT);
																	res = new String(valueDecoded, "UTF-8");
																} catch (Exception ex) {
																} // In encrypted mode, response result will be converted from Base64 encoded to UTF-8 String.
															}
														}
													}
													catch (Exception ex)
													{
													}

													if (res.contains(WebService.qMark)) {
														res = res.replaceAll(WebService.qMark, "?");
													}
													Global.ShowLog("response = " + res);

													// parse response...
													ParseResponse(res);

												} catch (Exception e1) {

												}
											}
										});

					}
					else
					{
						//if uses AsyncHttpPost...
						uploading = new AsyncHttpPost(WebService.fileUploadLink);

						// Same Authorization header as the Ion path.
						uploading.addHeader("Authorization", "Basic " +
								android.util.Base64.encodeToString((WebService.auth_username + ":" + WebService.auth_password).getBytes(), Base64.NO_WRAP));
						Global.ShowLog("uploading-after adding Authorization");

						MultipartFormDataBody body = new MultipartFormDataBody();
						body.addStringPart("request", this.request);
						body.addFilePart("material_bill",  this.imageFile);
						body.addStringPart("android", "1");
						uploading.setBody(body);
						Global.ShowLog("uploading.uploading.getMethod = " + uploading.getMethod());

						// Only this path also logs onConnect; otherwise it matches the isTesting
						// copy.
						uploading_post = AsyncHttpClient.getDefaultInstance().executeString(uploading, new AsyncHttpClient.StringCallback() {
							@Override
							public void onProgress(AsyncHttpResponse response, long downloaded, long total) {
								super.onProgress(response, downloaded, total);
								cancelDialog.setProgress((int) downloaded);
								cancelDialog.setMax((int) total);
							}

							@Override
							public void onConnect(AsyncHttpResponse response) {
								Global.ShowLog("onConnect");
							}

							@Override
							public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
								Global.ShowLog("onCompleted");
								try {
									// This path closes customLoader instead of the dialog when
									// WebService.isCustomLoader is set and a customLoader was made.
									if (WebService.isCustomLoader && customLoader != null) {
										customLoader.dismiss();
										customLoader.hide();
									} else {
										cancelDialog.dismiss();
										cancelDialog.hide();
									}
								} catch (Exception e1) {
								}
								// A failed upload brings no result: the network error is shown, on the main
								// thread, since this callback runs on the client's own thread.
								if (e != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Global.NetworkError(getActivity());
										}
									});
								}

								// Same decoding chain as the other upload callbacks, ending in
								// ParseResponse.
								try {
									String res = result;
									if (res.startsWith("\n")) {
										res = res.substring(1, res.length());
									}
									try {
										if (WebService.isEncryptDecrypt) {
											String response1 = new String(mcrypt.decrypt(res), "UTF-8");
											// This will decrypt the response
											boolean isUrlDecoded = true;
											try {
												res = URLDecoder.decode(response1, "UTF-8");
											}
											catch (Exception ex1) {
												res = response1;
												isUrlDecoded = false;
											}
											if (isUrlDecoded) {
												try {
													Global.ShowLog("res = " + res);
													byte[] valueDecoded = android.util.Base64.decode(res, android.util.Base64.DEFAULT);
													res = new String(valueDecoded, "UTF-8");
												} catch (Exception ex) {
												} // In encrypted mode, response result will be converted from Base64 encoded to UTF-8 String.
											}
										}
									}
									catch (Exception ex)
									{
									}

									if (res.contains(WebService.qMark)) {
										res = res.replaceAll(WebService.qMark, "?");
									}
									Global.ShowLog("response = " + res);

									// parse response...
									ParseResponse(res);

								} catch (Exception e1) {

								}
							}
						});
					}
				}

				catch (Exception e) {
					// Only failures in building the request land here; network failures come
					// through onCompleted.
					Global.ShowLog("uploading-error = "+e.getMessage());
				}

			} // else if isTesting
		}
		else//if imageFile exists
		{
			//no images selected...

			mWebService = new WebService(getActivity(), this.request, mCallbackReload, false, null);

		}

	}


	/**
	 * Cancels whichever future belongs to the active upload method and clears its field; a null
	 * future throws into the empty catch.
	 */
	void CancelUpload()
	{
		//if uses ion = cancel ion...
		try {
			// The flag is read again here, so it must not change between starting an upload and
			// cancelling it.
			if (Global.is_old_upload_method) {
				//cancel ion

				uploading_ion.cancel();
				uploading_ion = null;
			}
			else
			{
				//cancel AsyncHttpPost
				uploading_post.cancel();
				uploading = null;
			}

		}catch (Exception e)
		{

		}

	}


	/**
	 * Success posts to ResponseSuccessHandler, so the photo deletion and fragment reload run on
	 * that handler's thread; any other response goes to ServiceResponseError. JSON that cannot be
	 * parsed is ignored.
	 */
	public void ParseResponse(final String responseJson) {

		Global.ShowLog("ParseResponse-responseJson = "+responseJson);
		try {
			JSONObject json = new JSONObject(responseJson);
			WebService.response = json.getString("response");
			WebService.message = json.getString("message");


			// A success reply deletes the local photos and reloads through ResponseSuccessHandler.
			if (WebService.response.equalsIgnoreCase("success")) {

				android.os.Message message = new android.os.Message();
				message.what = 1;
				ResponseSuccessHandler.sendMessage(message);
			} else {
				// The failure path keeps the photos and zip, so the user can try again.
				Global.ServiceResponseError(getActivity());
			}
		}
		catch (Exception e)
		{

		}
	}
	
	/**
	 * Reads projects/<job_id>/driver_location once from Firebase, pins the last entry's location,
	 * or the customer position from job_description when there are no entries, and fits the camera
	 * to the builder, including pins added earlier by AddMapPins.
	 */
	public void GetFirebaseLocations()
	{

		// The list is rebuilt from Firebase on each call.
		Global.driver_location = new ArrayList<String>();
		
		DatabaseReference dataRef = FirebaseDatabase.getInstance().getReference().child("projects");

		try
		{
			// addListenerForSingleValueEvent fires once and then detaches; later changes in
			// Firebase do not update the map.
			dataRef.child(Global.selected_job.getString("job_id")).
			addListenerForSingleValueEvent(new ValueEventListener() {
	    	@Override
	        public void onDataChange(DataSnapshot dataSnapshot) {

	    		               // Each child's location value is read with toString; a child
	    		               // without location makes getValue return null and the loop throws.
	    		               for(DataSnapshot keyIdSnapShot1 : dataSnapshot.child("driver_location").getChildren()) {
	    		            	   
		    		        	   String location = keyIdSnapShot1.child("location").getValue().toString();
		    		        	   
		    		        	   Global.driver_location.add(location);
		    		        	   
		    		           }
	    		               
	    		               Global.ShowLog("driver_location = "+Global.driver_location.size());
	    		               
	    		               if (Global.driver_location.size()> 0) {
	    		            	   // Children come back in key order, so the last one is taken as
	    		            	   // the latest.
	    		            	   int loc = Global.driver_location.size() - 1;
	    		            	   
	    		            	   String location = Global.driver_location.get(loc);
	    		            	   
	    		            	   // "12.5, 40.25" becomes "12.5,40.25" and splits into latitude
	    		            	   // 12.5 and longitude 40.25.
	    		            	   location = location.replaceAll(" ", "");
	    		            	   String f[] = location.split(",");// f[0]=latitude , f[1]=longtitude
	    		            			
	    		            	   double latitude = Double.parseDouble(f[0]);
	    		            	   double longitude = Double.parseDouble(f[1]);
	    		            	   
	    		            		// A pin is added only if at least one coordinate is other
	    		            		// than zero, the same rule as in AddMapPins.
	    		            		if (latitude != 0 || longitude != 0) {
	    		                        latLng = new LatLng(latitude, longitude);
	    		                        options.position(latLng);
		    		        			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_customer_small));
		    		        			googleMap.addMarker(options);
		    		        			builder.include(options.getPosition());
	    		                    }
	    		               }
	    		               else
	    		               {
	    		            	   try {
	    	    				    	// The fallback reads the customer coordinates with
	    	    				    	// getDouble; empty strings throw into this catch and no
	    	    				    	// pin is added.
	    	    				    	JSONObject job_description = new JSONObject(Global.selected_job.getString("job_description"));
	    	    				    	
	    	    				    	double latitude = job_description.getDouble("user_latitude");
		    	    	            	   double longitude = job_description.getDouble("user_longitude");
	    		            	   
		    	    	            		if (latitude != 0 || longitude != 0) {
		    	    		                        latLng = new LatLng(latitude, longitude);
		    	    		                        options.position(latLng);
			    		        			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_customer_small));
			    		        			googleMap.addMarker(options);
			    		        			builder.include(options.getPosition());
		    	    		                    }
	    		            	   }
	    		            	   catch (Exception e)
	    		            	   {
	    		            		   
	    		            	   }
	    		               }
	    		               
	    		               // The builder must hold at least one point from AddMapPins or from
	    		               // above, otherwise build throws.
	    		               LatLngBounds bounds = builder.build();
	    		               DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
	    		               int width = dm.widthPixels - Global.dpToPx(150);
	    		               int height = dm.heightPixels - Global.dpToPx(150);
	    		               CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, Global.dpToPx(150), 2);
	    		               googleMap.moveCamera(cameraUpdate);
            
	    	}

	    	@Override
	    	public void onCancelled(DatabaseError databaseError) {

	    		// A read denied by Firebase is only logged; the map stays as it was.
	    		Global.ShowLog("ReadChats-onCancelled = "+databaseError.toException().toString());
	    	}
	    });
		}
		catch (Exception e)
		{
		}
		
	}
	
	/**
	 * For status codes 2, 3 and 4 writes {"job_id":...} under firebase_location in the app cache
	 * and sets LocationMonitoringService.job_detail to true. Any other code writes "{}" and sets
	 * it to false.
	 */
	public void AddLocationToFirebase()
	{
		try {
			
			int statusCode = Global.selected_job.getInt("job_status_code");
			
			Global.ShowLog("AddLocationToFirebase-statusCode = " + statusCode);
			
			JSONObject new_data = new JSONObject();
			
			// Status 5 gives "{}" and false; status 2 stores the job id and true.
			if (statusCode >= 2 && statusCode < 5) {
				new_data.put("job_id", Global.selected_job.getString("job_id"));

				LocationMonitoringService.job_detail = true;
			}
			else
			{
				LocationMonitoringService.job_detail = false;
			}
			
			// Stored even when the object is empty, which replaces any job id saved earlier.
			Global.StoreFileToAppCache(getActivity(), new_data.toString(), "firebase_location");
		}
		catch (Exception e)
		{
			
		}
	}
	
	
	/**
	 * The heading is the localized status_code_<code> text; the second line reads "order_no" and
	 * the job id at 75% size. Global.UpdateHeadingLines runs even if building the text fails.
	 */
	public void UpdateHeaderText()
	{
		try {
			
			// Each status code needs a matching status_code_ key in the language data.
			String heading = Global.keyValue(getActivity(),"status_code_"+Global.selected_job.getString("job_status_code"));
			String text = heading+"\n"+Global.keyValue(getActivity(),"order_no")+" "+Global.selected_job.getString("job_id");
			
			// set as Spannable...

			Spannable spannable = new SpannableString(text);
			
			// The span begins at heading.length(), so it covers the newline and the whole order
			// line.
			spannable.setSpan(
			    new RelativeSizeSpan(0.75f),
			    heading.length(), text.length(),
			    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			    );
			
			SlideMenuViewController.txt_heading.setText(spannable);
			
		}catch (Exception e)
		{
			
		}
		
		Global.UpdateHeadingLines();
	}
	
	/**
	 * Writes name and description on two lines, the name at 1.3 times the size, both in the
	 * default text color.
	 */
	public void setTitleDescription(String name, String des, TextView info)
	{
		
		String text = name+"\n"+des;
		
		Spannable spannable = new SpannableString(text);
		
		// Flag 0 is the same as SPAN_EXCLUSIVE_EXCLUSIVE.
		spannable.setSpan(
		    new RelativeSizeSpan(1.3f),
		    0, name.length(),
		    0
		    );
		
		spannable.setSpan(
			    new ForegroundColorSpan (getActivity().getResources().getColor(R.color.textcolor_default)),
			    0, name.length(),
			    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			    );
		
		// The second span starts at the newline and runs to the end at normal size.
		spannable.setSpan(
			    new RelativeSizeSpan(1.0f),
			    name.length(), text.length(),
			    0
			    );
		
		spannable.setSpan(
			    new ForegroundColorSpan (getActivity().getResources().getColor(R.color.textcolor_default)),
			    name.length(), text.length(),
			    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			    );
		
		info.setText(spannable);

	}

	
	/**
	 * Same pattern as the other permission checks, with request code 103 leading to
	 * AfterUploadingPermission.
	 */
	public void CheckUploadingPermission() {
		try {

			if (Build.VERSION.SDK_INT > 22) {
				if (!checkIfAlreadyhaveUploadingPermission()) {
					requestForSpecificUploadingPermission();
				} else {
					AfterUploadingPermission();
				}
			} else {
				AfterUploadingPermission();
			}

		} catch (Exception ex) {
			AfterUploadingPermission();
		}
	}

	/**
	 * Only WRITE_EXTERNAL_STORAGE decides.
	 */
	private boolean checkIfAlreadyhaveUploadingPermission() {

		int result = ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Asks for storage and camera together; code 103 continues only if write storage was granted.
	 */
	private void requestForSpecificUploadingPermission() {

		ActivityCompat.requestPermissions(getActivity(),
				new String[]{
						android.Manifest.permission.READ_EXTERNAL_STORAGE,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA},
				103);
		}

		/**
		 * Checks that an amount was typed and that the folder holds at least one file, writes
		 * info.json describing each photo, zips the folder, removes info.json and asks ZipHandler
		 * to upload with obj.
		 */
		public void AfterUploadingPermission()
	{
		try {
			
			// The amount is read again from the field; obj already holds the value taken at click
			// time.
			String select_amount_paid  = txt_price.getText().toString();
				
				File root = new File(Environment.getExternalStorageDirectory(),
					getString(R.string.temp_store_folder));
			if (!root.exists()) {
				root.mkdir(); // this will create folder.
			}

			String folder_name = ".job_detail";
			resources = new File(root, folder_name); // folder name.
			if (!resources.exists()) {
				resources.mkdir();
			}

			File[] listFile = null;
			listFile = resources.listFiles();

			
			// An empty amount shows a toast and stops before any zip is built.
			if (select_amount_paid.equalsIgnoreCase("")) {
				Toast.makeText(getActivity(), Global.keyValue(getActivity(),"alert_insert_amount"), Toast.LENGTH_SHORT).show();
			}
			else if (listFile.length == 0) {
				// No photo shows a toast; the upload needs at least one.
				Toast.makeText(getActivity(), Global.keyValue(getActivity(),"invoice_image_required"), Toast.LENGTH_SHORT).show();
			}
			else {

                //zip folder...
                JSONObject file_json = new JSONObject();
                JSONArray files = new JSONArray();

                // listFile was taken before info.json is written, so info.json does not list
                // itself.
                for (int a=0;a<listFile.length;a++)
                {
                    JSONObject file = new JSONObject();
                    // file_name and thumb_name are both the photo's own file name; file_type is
                    // "photo".
                    file.put("file_name", listFile[a].getName());
                    file.put("thumb_name", listFile[a].getName());
                    file.put("file_type", "photo");

                    files.put(file);
                }

                file_json.put("files", files);

                // Saved inside the folder so the zip carries it next to the photos.
                File file_info = new File(resources, "info.json");
                Global.StoreFileInPath(file_json.toString(), file_info);

                // For a folder at <root>/.job_detail this gives <root>/.job_detail.zip, outside
                // the folder being zipped.
                zip_path = resources.getAbsolutePath()+".zip";
                Global.ShowLog("zip_path = "+zip_path);
                Global.ShowLog("obj = "+obj.toString());
				Global.ShowLog("file_json = "+file_json.toString());

                // Listed again after info.json exists, so the zip holds the photos and info.json.
                File[] zipFiles = resources.listFiles();
                String[] file_paths = new String[zipFiles.length];
                for (int a = 0; a < zipFiles.length; a++)
                {
                    file_paths[a] = zipFiles[a].getAbsolutePath();
                }

                // Compress takes the full paths and the target zip path.
                _compress = new Compress(file_paths, zip_path);
                // Zipping runs on the calling thread, so zip_path exists by the time ZipHandler
                // sends it. info.json is then removed, so a later attempt lists only photos.
                _compress.zip();
                file_info.delete();

                // The upload starts from ZipHandler's thread after zip() returns.
                android.os.Message message = new android.os.Message();
                message.what = 1;
                ZipHandler.sendMessage(message);
			}
			
		}catch (Exception e)
		{
			
		}
	}
	
	
	/**
	 * Adds one thumbnail per http entry in Global.image_paths to layout_invoice_images, with the
	 * delete icon hidden; a tap opens the full-screen viewer.
	 */
	public void DrawImages()
	{
		try {
			Global.ShowLog("DrawImages-count = " + Global.image_paths.size());

			for (int a = 0; a < Global.image_paths.size(); a++) {

				// Inflated with a null parent, so the row's own layout params from XML are not
				// applied.
				View view = mInflater.inflate(R.layout.row_images, null);

				ImageView ivImages = (ImageView) view
						.findViewById(R.id.img_invoices_job_photo);
				ImageView delete = (ImageView) view.findViewById(R.id.icon_delete);
				delete.setVisibility(View.GONE);

				String imagename = Global.image_paths.get(a);

				// Entries that are not http links are skipped without a view.
				if (imagename.startsWith("http")) {
					Picasso.with(getActivity()).load(imagename)
							.memoryPolicy(MemoryPolicy.NO_CACHE)
							.resize(Global.dpToPx(100), Global.dpToPx(100))
							.placeholder(R.drawable.progress_animation)
							.centerCrop().into(ivImages);
				
					ivImages.setTag(imagename);
					ivImages.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {	Global.HideKeyBoard(getActivity(), v);
							try {

								String url = v.getTag().toString();
								if (url.startsWith("http")) {
									// The viewer reads the image link from Global, so it is set
									// before the activity starts.
									Global.full_screen_image_link = url;

									Intent goToNextActivity = new Intent();
									// FLAG_ACTIVITY_CLEAR_TOP reuses the viewer if it is already
									// on top of the stack.
									goToNextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									goToNextActivity.setClass(getActivity(), FullScreenImageViewController.class);
									startActivity(goToNextActivity);
									if (Global.isAnimatedSwitching) {
										getActivity().overridePendingTransition(
												android.R.anim.fade_in,
												android.R.anim.fade_out);
									}
								}

							} catch (Exception e) {
							}
						}
					});

					layout_invoice_images.addView(view);
				}
			}
		}catch (Exception e)
		{
			
		}
		
	}

	/**
	 * Rebuilds the photo strip from the files currently in .job_detail, showing a delete icon on
	 * each; an empty folder hides the strip.
	 */
	public void DrawTakePhotos()
	{
		// Global.take_photos is replaced with the new listing.
		Global.take_photos = new ArrayList<File>();
		
		// Old thumbnails are removed first so repeated calls do not stack duplicates.
		layout_take_photos.removeAllViews();
		
		try {
			
			File root = new File(Environment.getExternalStorageDirectory(), 
			getString(R.string.temp_store_folder));
			if (!root.exists()) {
				root.mkdir(); // this will create folder.
			}
			
			String folder_name = ".job_detail";
			resources = new File(root, folder_name); // folder name.
			if (!resources.exists()) {
				resources.mkdir();
			}

			File[] listFile = null;
			listFile = resources.listFiles();

			// A null listing throws into the empty catch and leaves the strip as it was.
			if (listFile.length == 0) {
				layout_parent_take_photos.setVisibility(View.GONE);
			}
			else
			{
				layout_parent_take_photos.setVisibility(View.VISIBLE);
				for (int a=0;a<listFile.length;a++)
				{
					Global.take_photos.add(listFile[a]);
				}
				
				for (int a=0;a<Global.take_photos.size();a++)
				{
					
					View view = mInflater.inflate(R.layout.row_images, null);

					ImageView ivImages = (ImageView) view
							.findViewById(R.id.img_invoices_job_photo);
					ImageView delete = (ImageView) view.findViewById(R.id.icon_delete);
					delete.setVisibility(View.VISIBLE);
					
					// NO_CACHE makes Picasso read the file from disk each time, so an overwritten
					// photo shows its new content.
					Picasso.with(getActivity()).load(Global.take_photos.get(a))
							.memoryPolicy(MemoryPolicy.NO_CACHE)
							.resize(Global.dpToPx(100), Global.dpToPx(100))
							.placeholder(R.drawable.progress_animation)
							.centerCrop().into(ivImages);

					// The file path in the tag is what the click handler passes to the viewer.
					ivImages.setTag(Global.take_photos.get(a).getAbsolutePath());
					ivImages.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {	Global.HideKeyBoard(getActivity(), v);
							try {

								String url = v.getTag().toString();
								Global.full_screen_image_link = url;

								Intent goToNextActivity = new Intent();
								goToNextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								goToNextActivity.setClass(getActivity(), FullScreenImageViewController.class);
								startActivity(goToNextActivity);
								if (Global.isAnimatedSwitching) {
									getActivity()
											.overridePendingTransition(
													android.R.anim.fade_in,
													android.R.anim.fade_out);
								}

							} catch (Exception e) {
							}
						}
					});
					
					// The tag holds the path so the shared click handler knows which file to
					// remove.
					delete.setTag(Global.take_photos.get(a).getAbsolutePath());
					delete.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {	Global.HideKeyBoard(getActivity(), v);
							
							try {
							String path = v.getTag().toString();
							
							File file = new File(path);
							if (file.exists()) {
								file.delete();
								// Redraws the whole strip from disk; a path already gone does
								// nothing.
								DrawTakePhotos();
							}
							
							}catch (Exception e)
							{								
							}
						}
					});

					layout_take_photos.addView(view);
				}
			}
			
		}catch (Exception e)
		{			
		}
	}

	// Web service callbacks...
	private WebService.myCallback mCallback;
	/**
	 * Set once in onCreateView and reused for each action that reloads the fragment.
	 */
	private WebService.myCallback mCallbackReload;
	/**
	 * Set once in onCreateView; used only by start_job.
	 */
	private WebService.myCallback mCallbackStartJob;

	/**
	 * Holds the last WebService built; each new request replaces it.
	 */
	private WebService mWebService;

	/**
	 * Shared by SaveImage and UploadProgressbar; each replaces it with a new dialog, so the
	 * handlers close the most recent one.
	 */
	private ProgressDialog cancelDialog = null;

	/**
	 * False here, so uploads start at once without the confirmation dialog.
	 */
	private boolean isTesting = false;

    /**
     * Zip file of the current upload, set by UploadProgressbar and read by its callbacks.
     */
    private File imageFile = null;
    /**
     * Request JSON, or its encrypted hex form, sent as the request part of the upload.
     */
    private String request = "";

	private ProgressLoaderViewController customLoader;

//zip and upload
    private ApiCrypter mcrypt;
    /**
     * Only one path is used per upload: the Ion future when is_old_upload_method is set, otherwise
     * the AsyncHttpPost and the future of its request.
     */
    private Future<String> uploading_ion;
    private AsyncHttpPost uploading;
    private Future<String> uploading_post;

}
