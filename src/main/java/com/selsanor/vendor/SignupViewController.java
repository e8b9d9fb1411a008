/*
 * Runs the vendor sign-up screen. It collects the vendor's details, fills the nationality and city
 * pickers from a pre-signup web request, and captures a profile photo and an ID photo into a
 * hidden ".profile_data" folder under external storage. When the register button's checks pass,
 * the code runs in this order: CheckPermissionCamera, activityCode, UploadService, ZipHandler,
 * then UploadProgressbar. That chain zips the folder with an info.json file and posts it along
 * with the JSON request. ParseResponse then calls firebaseSignUp, which ends in StoreProfileData,
 * where the user data is cached and the activity closes. Global.check_permission_for and
 * Global.image_file_name are the shared state that decide what happens after a permission check
 * and which photo slot a capture fills.
 */
package com.selsanor.vendor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.ion.Ion;
import com.selsanor.vendor.custom.ApiCrypter;
import com.selsanor.vendor.custom.CircleTransform;
import com.selsanor.vendor.custom.Compress;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;
import com.selsanor.vendor.custom.animations.ProgressLoaderViewController;
import com.selsanor.vendor.custom.array.signupArray;
import com.selsanor.vendor.custom.array.signupChildArray;
import com.selsanor.vendor.firebase.users.FirebaseUserModel;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupViewController extends Activity
{
	/**
	 * Handles only the first back-key event (repeat count 0), so holding the key does not call
	 * finish again. It closes with a fade when Global.isAnimatedSwitching is set and consumes the
	 * event; every other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if((keyCode==KeyEvent.KEYCODE_BACK) && event.getRepeatCount()==0)
	    {
	        finish();
	        if(Global.isAnimatedSwitching){overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);}
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

	public void onDestroy() 
	{	 
		// Global cleanup runs before the superclass teardown.
		Global.ReleaseMemoryOnDestory();
		super.onDestroy();
	}
	
	/**
	 * Runs on every return to the screen. It keeps the keyboard hidden, refreshes
	 * Global.deviceHeight and deviceWidth from the current display metrics, and rebuilds the
	 * picker button labels from the static selections. An empty selection shows the localized hint
	 * instead of a blank button.
	 */
	protected void onResume()
	{
		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Global.deviceHeight = metrics.heightPixels;
        Global.deviceWidth  = metrics.widthPixels;
        
        if(selected_nationality.equalsIgnoreCase("")==true){btn_nationality.setText(Global.keyValue(SignupViewController.this, "hint_nationality"));}
        else                                               {btn_nationality.setText(selected_nationality);}
        
        if(selected_city.equalsIgnoreCase("")==true){btn_city.setText(Global.keyValue(SignupViewController.this, "hint_city"));}
        else                                        {btn_city.setText(selected_city);}
        
        // The address field is overwritten from Global.location_name on each resume. An address
        // chosen on AddressViewController reaches this screen this way once that screen returns.
        txt_address.setText(Global.location_name);
	}
	
	/**
	 * Sets the JVM default locale and pushes a configuration with that locale into the resources.
	 * onCreate calls this before setContentView, so the inflated layout and its resources use the
	 * app language; calling it after inflation would leave the existing views unchanged.
	 */
	private void UpdateResources(Locale aLocale)
	{
		Global.ChangeAppFontFromLanguage();
        Locale.setDefault(aLocale);
	    Configuration config = new Configuration();
	    config.locale = aLocale;
	    Resources resources = getResources();
	    resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
	
	private ImageView      btn_profile_pic,btn_back,img_bank_iban;
	/**
	 * Static, so the value is shared across instances; onCreate resets it to null.
	 */
	public static Bitmap   btmpProfilePic;
	
	private EditText       txt_name,txt_phone_number,txt_password,txt_nationl_id_number,txt_bank_name,txt_bank_iban;
	private Button         btn_nationality,btn_city,btn_register;
	private TextView       txt_address,lbl_name,lbl_phone_number,lbl_password,lbl_nationl_id_number,
	                       lbl_address,lbl_nationality,lbl_city,lbl_terms_condition,txt_terms_condition,lbl_bank_name,lbl_bank_iban,lbl_image_bank_iban;
	
	private ScrollView     scrollView2;
	/**
	 * city_index and nationality_index hold the server ids picked in selectItem, and selected_city
	 * and selected_nationality hold the matching display names. They are static, so they outlive a
	 * single activity instance; onCreate clears all of them so an earlier attempt's picks do not
	 * carry over. The register check treats an empty index as "not chosen".
	 */
	public static String   city_index="",nationality_index="",selected_city="",selected_nationality="",address="";
	
	/**
	 * Holds the last sign-up request built by UploadService. ZipHandler reads it later to send it,
	 * so it must be set before that message arrives. The local obj built in onCreate for the
	 * pre-signup call is a separate object.
	 */
	private JSONObject     obj = new JSONObject();
	/**
	 * Reassigned to the same folder by each method that touches storage, so no method depends on
	 * another having set it first.
	 */
	private File           profileDataDir = null;
	
	/**
	 * Loads language settings, inflates and localizes the form, resets the static selections, and
	 * wires every listener. It also fires the pre-signup request whose answer feeds the pickers.
	 * The language values must be read before UpdateResources and before any Global.keyValue
	 * lookup, because both depend on them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Global.app_language         = Global.ReadFileFromAppCache(SignupViewController.this, "app_language");
		Global.language_id          = Global.ReadFileFromAppCache(SignupViewController.this, "language_id");
		Global.default_language_id  = Global.ReadFileFromAppCache(SignupViewController.this, "default_language_id");
	        
        // A cached language string shorter than 20 characters is taken as not loaded and is
        // re-read from the app cache. languageObj is then rebuilt from it under the same length
        // test.
        if(Global.language_data.toString().length()<20)     {Global.language_data=Global.ReadFileFromAppCache(SignupViewController.this, "language_data");}
        if(Global.languageObj.toString().length()<20)       {Global.languageObj=Global.getLanguage(Global.language_data);}
        
		// The locale is applied before setContentView so the layout inflates with the chosen
		// language.
		UpdateResources(new Locale(Global.app_language));
		setContentView(R.layout.activity_signup);
		Global.controllerName = "SignupViewController";

		scrollView2        = (ScrollView)      findViewById(R.id.scrollView2);
		
		btn_profile_pic    = (ImageView)       findViewById(R.id.btn_profile_pic); 
		btn_back           = (ImageView)       findViewById(R.id.btn_back);
				
		txt_name           = (EditText)        findViewById(R.id.txt_signup_name);
		txt_phone_number   = (EditText)        findViewById(R.id.txt_signup_contact_number);
		txt_password       = (EditText)        findViewById(R.id.txt_signup_password);
		btn_nationality    = (Button)          findViewById(R.id.txt_signup_nationality);
		btn_city           = (Button)          findViewById(R.id.txt_signup_city);
		txt_address        = (TextView)        findViewById(R.id.txt_signup_address);
		txt_nationl_id_number = (EditText)     findViewById(R.id.txt_signup_national_id_number);
		btn_register       = (Button)          findViewById(R.id.btn_registration);
		
		btn_profile_pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// The ID-number field uses the phone input class, which brings up a numeric keypad.
		txt_nationl_id_number.setInputType(InputType.TYPE_CLASS_PHONE);

	    lbl_name                  = (TextView) findViewById(R.id.lbl_signup_name);
	    lbl_phone_number          = (TextView) findViewById(R.id.lbl_signup_contact_number);
	    lbl_password              = (TextView) findViewById(R.id.lbl_signup_password);
	    lbl_nationl_id_number     = (TextView) findViewById(R.id.lbl_signup_national_id_number);
	    lbl_address               = (TextView) findViewById(R.id.lbl_signup_address);
	    lbl_nationality           = (TextView) findViewById(R.id.lbl_signup_nationality);
	    lbl_city                  = (TextView) findViewById(R.id.lbl_signup_city);
	    lbl_terms_condition       = (TextView) findViewById(R.id.lbl_terms_condition);
	    txt_terms_condition       = (TextView) findViewById(R.id.txt_terms_condition);
	    
		lbl_bank_name             = (TextView) findViewById(R.id.lbl_bank_name);
		lbl_bank_iban             = (TextView) findViewById(R.id.lbl_bank_iban);
		txt_bank_name             = (EditText) findViewById(R.id.txt_bank_name);
		txt_bank_iban             = (EditText) findViewById(R.id.txt_bank_iban);
		lbl_image_bank_iban       = (TextView) findViewById(R.id.lbl_image_bank_iban);
		img_bank_iban             = (ImageView) findViewById(R.id.img_bank_iban);
		img_bank_iban.setTag("");
	    
	    Global.SetView(SignupViewController.this,lbl_name,true);
	    Global.SetView(SignupViewController.this,lbl_phone_number,true);
	    Global.SetView(SignupViewController.this,lbl_password,true);
	    Global.SetView(SignupViewController.this,lbl_nationl_id_number,true);
	    Global.SetView(SignupViewController.this,lbl_address,true);
	    Global.SetView(SignupViewController.this,lbl_nationality,true);
	    Global.SetView(SignupViewController.this,lbl_city,true);
	    Global.SetView(SignupViewController.this,lbl_terms_condition,false);
	    Global.SetView(SignupViewController.this,txt_terms_condition,true);
	    Global.SetView(SignupViewController.this,txt_name,false);
	    Global.SetView(SignupViewController.this,txt_phone_number,false);
	    Global.SetView(SignupViewController.this,txt_password,false);
	    Global.SetView(SignupViewController.this,txt_address,false);
	    Global.SetView(SignupViewController.this,txt_nationl_id_number,false);
	    Global.SetView(SignupViewController.this,btn_register,true);
		
		Global.SetView(SignupViewController.this,lbl_bank_name,true);
		Global.SetView(SignupViewController.this,lbl_bank_iban,true);
		Global.SetView(SignupViewController.this,txt_bank_name,false);
		Global.SetView(SignupViewController.this,txt_bank_iban,false);
		Global.SetView(SignupViewController.this,lbl_image_bank_iban,true);
		
	    txt_name.setHint(Global.keyValue(SignupViewController.this, "hint_name"));
	    txt_phone_number.setHint(Global.keyValue(SignupViewController.this, "phone_number"));
	    txt_password.setHint(Global.keyValue(SignupViewController.this, "hint_password"));
	    txt_address.setHint(Global.keyValue(SignupViewController.this, "hint_address"));
	    txt_nationl_id_number.setHint(Global.keyValue(SignupViewController.this, "national_iqama_number"));
	    btn_register.setText(Global.keyValue(SignupViewController.this, "register"));
	    
	    lbl_name.setText(Global.keyValue(SignupViewController.this, "hint_name"));
	    lbl_phone_number.setText(Global.keyValue(SignupViewController.this, "phone_number"));
	    lbl_password.setText(Global.keyValue(SignupViewController.this, "hint_password"));
	    lbl_address.setText(Global.keyValue(SignupViewController.this, "hint_address"));
	    lbl_nationl_id_number.setText(Global.keyValue(SignupViewController.this, "national_iqama_number"));
	    lbl_nationality.setText(Global.keyValue(SignupViewController.this, "hint_nationality"));
	    lbl_city.setText(Global.keyValue(SignupViewController.this, "hint_city"));
	    lbl_terms_condition.setText(Global.keyValue(SignupViewController.this, "by_signup_you_agree_our"));
	    txt_terms_condition.setText(Global.keyValue(SignupViewController.this, "terms_conditions"));
	    
	    lbl_bank_name.setText(Global.keyValue(SignupViewController.this, "bank_name"));
	    txt_bank_name.setHint(Global.keyValue(SignupViewController.this, "bank_name"));
	    lbl_bank_iban.setText(Global.keyValue(SignupViewController.this, "bank_iban"));
	    txt_bank_iban.setHint(Global.keyValue(SignupViewController.this, "bank_iban"));
	    // The underline flag is OR-ed into the existing paint flags, so the flags already set on
	    // the view are kept.
	    txt_terms_condition.setPaintFlags(txt_terms_condition.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
	    txt_terms_condition.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
	    lbl_image_bank_iban.setText(Global.keyValue(SignupViewController.this, "id_image"));
	    
	    // UploadService later reads "device_token" from the app cache and sends it with the
	    // sign-up request.
	    Global.UpdateDeviceToken(SignupViewController.this);
	    
	    InputFilter[] FilterArray = new InputFilter[1];
        // The ID-number length cap reuses Global.max_phone_length rather than a limit of its own.
        FilterArray[0]            = new InputFilter.LengthFilter(Global.max_phone_length);
        txt_nationl_id_number.setFilters(FilterArray);
	    
	    // The phone field starts with Global.country_code, and the second filter below keeps that
	    // prefix from being edited.
	    txt_phone_number.setText(Global.country_code);
	    InputFilter[] FilterArray2 = new InputFilter[2];
        FilterArray2[0]                 = new InputFilter.LengthFilter(Global.max_phone_length);
        // Blocks any edit that starts inside the country-code prefix. Returning
        // dst.subSequence(dstart, dend) puts the replaced text back, so the edit has no effect;
        // returning null accepts the edit. For example, with a 4-character code, typing at
        // position 2 or deleting position 0 is rejected, while typing at position 4 or later goes
        // through. The LengthFilter runs first and counts the prefix toward the maximum.
        FilterArray2[1]                 = new InputFilter() 
        {
        		public CharSequence filter(CharSequence src, int start,int end, Spanned dst, int dstart, int dend)
        		{
        			if(dstart<Global.country_code.length()){return dst.subSequence(dstart, dend);}
        			else                                   {return null;}
        		}
        };
        txt_phone_number.setFilters(FilterArray2);
        
        // Clears the cross-instance statics so a new sign-up starts with no picks, no address and
        // no zip path.
        city_index               = "";
        nationality_index        = "";
        selected_city            = "";
        selected_nationality     = "";
        btmpProfilePic           = null;
        address                  = "";
        zip_path = "";
        
        // Firebase is set up before any path can reach firebaseSignUp. SetImages then shows any
        // photos already stored in the folder from an earlier attempt.
        initFirebase();
        SetImages();
        
        // Tapping a field moves the cursor to the end of its text. For the phone field this keeps
        // the cursor after the protected prefix.
        txt_phone_number.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				txt_phone_number.setSelection(txt_phone_number.getText().length());
			}
        });
        
        txt_password.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				txt_password.setSelection(txt_password.getText().length());
			}
        });
        
        txt_name.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				txt_name.setSelection(txt_name.getText().length());
			}
        });
        
        txt_nationl_id_number.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				txt_nationl_id_number.setSelection(txt_nationl_id_number.getText().length());
			}
        });
        
		btn_back.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			Global.HideKeyBoard(SignupViewController.this, btn_back);
    			finish();
    			
    			if(Global.isAnimatedSwitching){overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);}
    		}
    	});
      
        // Validates the form in a fixed order and shows a toast for the first failing rule only.
        // Only when every rule passes does it set check_permission_for to "uploading", so the
        // permission step continues into UploadService through activityCode.
        btn_register.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
        	{
        		boolean image_exist = false;
        		try
        		{
        			// Looks only for nic_image.jpg in the profile folder. Any storage exception is
        			// swallowed and leaves image_exist false, so the user sees the ID-image alert.
        			File mediaStorageDir          = new File(Environment.getExternalStorageDirectory(), SignupViewController.this.getString(R.string.temp_store_folder));
        			if (!mediaStorageDir.exists()){mediaStorageDir.mkdir();}
        			
        			profileDataDir = new File(mediaStorageDir,".profile_data");
        			if (!profileDataDir.exists()){profileDataDir.mkdir();}
        			
        			File image = new File(profileDataDir,"nic_image.jpg");
        			if(image.exists())
        			{
        				image_exist = true;
        			}
        		}
        		catch(Exception e){}
        		
        		// The address and the other values are read from the fields, not from the static
        		// address field.
        		String name                   = txt_name.getText().toString();
        		String contactNumber          = txt_phone_number.getText().toString();
        		String password               = txt_password.getText().toString();
        		String address                = txt_address.getText().toString();
        		String national_id           = txt_nationl_id_number.getText().toString();
            		
        		Global.ShowLog("name = "+name);
        		Global.ShowLog("contactNumber = "+contactNumber);
        		Global.ShowLog("address = "+address);
        		Global.ShowLog("national_id = "+national_id);
        		Global.ShowLog("nationality_index = "+nationality_index);
        		Global.ShowLog("city_index = "+city_index);
        			
        		if(name.equalsIgnoreCase(""))                      {Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "alert_name"), Toast.LENGTH_SHORT).show();}
        		else if(contactNumber.equalsIgnoreCase(""))        {Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "alert_phone"), Toast.LENGTH_SHORT).show();}
        		else if(password.equalsIgnoreCase(""))             {Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "alert_password"), Toast.LENGTH_SHORT).show();}
        		else if(address.equalsIgnoreCase(""))              {Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "alert_address"), Toast.LENGTH_SHORT).show();}
        		else if(nationality_index.equalsIgnoreCase(""))    {Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "alert_nationality"), Toast.LENGTH_SHORT).show();}
        		else if(city_index.equalsIgnoreCase(""))           {Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "alert_city"), Toast.LENGTH_SHORT).show();}
        		else if(national_id.equalsIgnoreCase(""))          {Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "alert_iqama"), Toast.LENGTH_SHORT).show();}
        		else if(contactNumber.length()!=Global.max_phone_length)  {Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "alert_phone_number_count"), Toast.LENGTH_SHORT).show();}
        		else if(image_exist==false)                        {Toast.makeText(SignupViewController.this, Global.keyValue(SignupViewController.this, "alert_nic_image"), Toast.LENGTH_SHORT).show();}
        		else
        		{
        			Global.check_permission_for = "uploading";
        			CheckPermissionCamera();
        		}
           }
        });
        
        // On every layout pass this measures the window frame that the keyboard leaves visible and
        // caps the result at dpToPx(23). It then re-applies match-parent layout params with zero
        // margins to scrollView2. Exceptions are swallowed so a layout pass never fails on them.
        scrollView2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
			@Override
			public void onGlobalLayout()
			{
				try
				{
					Rect r                 = new Rect();
					scrollView2.getWindowVisibleDisplayFrame(r);
					int screenHeight       = scrollView2.getRootView().getHeight();
	                int keypadHeight       = screenHeight - (r.bottom-r.top);
	                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                		(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	                
	                if(keypadHeight > Global.dpToPx(23)){keypadHeight = Global.dpToPx(23);}
	                layoutParams.bottomMargin = 0;
	                layoutParams.topMargin    = 0;
	                scrollView2.setLayoutParams(layoutParams);
				}
				catch(Exception e){}
			}
        });
        
        // Sets the three globals that later steps read: check_permission_for "camera" routes
        // activityCode to OpenForImage, 700 is the maximum side for scaling, and the file name
        // picks both the save path and the view that shows the result. All three must be set
        // before CheckPermissionCamera runs.
        btn_profile_pic.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v)
			{
				Global.HideKeyBoard(SignupViewController.this, btn_profile_pic);
				Global.check_permission_for = "camera";
				Global.capture_image_width_height = 700;
				Global.image_file_name            = "profile_image.jpg";
				CheckPermissionCamera();
			}
		});
		
		// Same flow as the profile photo, but it saves to nic_image.jpg, the file the register
		// button requires.
		img_bank_iban.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Global.HideKeyBoard(SignupViewController.this, img_bank_iban);
				Global.check_permission_for = "camera";
				Global.capture_image_width_height = 700;
				Global.image_file_name            = "nic_image.jpg";
				CheckPermissionCamera();
			}
		});
		
		// Handles the pre-signup details. Global.signup is replaced with an empty list first, so a
		// failed or malformed answer leaves the pickers empty and their buttons return early. On
		// success it appends three groups named "categories", "nationalities" and "cities", in
		// that order. Each item keeps its id, its name and its raw JSON.
		mCallback = new WebService.myCallback() 
        {
			@Override
			public void onServiceResponse(String jsonString) 
			{
				Global.signup = new ArrayList<>();
				Global.ShowLog("responseJson = "+jsonString);
				try
				{
					JSONObject json = new JSONObject(jsonString);
					WebService.response = json.getString("response");
					WebService.message  = json.getString("message");
					
					// Each group reads its own id and name keys: category_id and title,
					// nationality_id and nationality_name, city_id and city_name. A missing key
					// throws, and the catch below leaves the groups added so far in the list.
					if(WebService.response.equalsIgnoreCase("success"))
					{
						JSONObject data        = new JSONObject(json.getString("data"));
						signupArray temp_categories            = new signupArray();
						temp_categories.name   = "categories";
						temp_categories.array  = new ArrayList<>();
						JSONArray temp_array   = new JSONArray(data.getString("categories"));
						for(int i=0;i<temp_array.length();i++)
						{
							JSONObject temp_json = new JSONObject(temp_array.get(i).toString());
							signupChildArray child_array = new signupChildArray();
							child_array.id               = temp_json.getString("category_id");
							child_array.name             = temp_json.getString("title");
							child_array.complete_json    = temp_json.toString();
							temp_categories.array.add(child_array);
						}
						Global.signup.add(temp_categories);
						
						signupArray temp_nationalities            = new signupArray();
						temp_nationalities.name            = "nationalities";
						temp_nationalities.array      = new ArrayList<>();
						temp_array                    = new JSONArray(data.getString("nationalities"));
						for(int i=0;i<temp_array.length();i++)
						{
							JSONObject temp_json = new JSONObject(temp_array.get(i).toString());
							signupChildArray child_array = new signupChildArray();
							child_array.id               = temp_json.getString("nationality_id");
							child_array.name             = temp_json.getString("nationality_name");
							child_array.complete_json    = temp_json.toString();
							temp_nationalities.array.add(child_array);
						}
						Global.signup.add(temp_nationalities);
						
						signupArray temp_cities            = new signupArray();
						temp_cities.name   = "cities";
						temp_cities.array  = new ArrayList<>();
						temp_array         = new JSONArray(data.getString("cities"));
						for(int i=0;i<temp_array.length();i++)
						{
							JSONObject temp_json = new JSONObject(temp_array.get(i).toString());
							signupChildArray child_array = new signupChildArray();
							child_array.id               = temp_json.getString("city_id");
							child_array.name             = temp_json.getString("city_name");
							child_array.complete_json    = temp_json.toString();
							temp_cities.array.add(child_array);
						}
						Global.signup.add(temp_cities);
					}
					else{Global.ServiceResponseError(SignupViewController.this);}
				}
				catch(Exception e){}
			}
        };
        
        // Routes a plain WebService answer for the sign-up into ParseResponse. UploadProgressbar
        // uses it when the zip file is missing.
        mCallbackSignup = new WebService.myCallback() 
        {
        	public void onServiceResponse(String response){ParseResponse(response);}
        };
        
        // The pre-signup request carries the current and default language ids, and its answer is
        // handled by mCallback above.
        try
        {
        	JSONObject obj = new JSONObject();
        	obj.put("action", "get_presignup_details");
        	obj.put("language_id",Global.language_id);
  			obj.put("default_language_id",Global.default_language_id);
  			mWebService = new WebService(SignupViewController.this, obj.toString(), mCallback, false, null);
        }
        catch(Exception e){}
		
		// Looks up the "nationalities" group by name. index starts at 1, which is that group's
		// position in the order mCallback builds the list. If the name is not found and the list
		// has fewer than two entries, the bounds check returns without a dialog; an empty list
		// gives 1 ≥ 0, so the method returns.
		btn_nationality.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View arg0) 
        	{
        		Global.HideKeyBoard(SignupViewController.this, btn_nationality);
        		int index     = 1;
        		
        		for(int i=0;i<Global.signup.size();i++){if(Global.signup.get(i).name.equalsIgnoreCase("nationalities")){index=i;break;}}
        		if(index>=Global.signup.size()){return;}
        		// Builds parallel name and id arrays so the index chosen in the dialog maps back
        		// to a server id.
        		String []names = new String[Global.signup.get(index).array.size()];
        		String []ids  = new String[Global.signup.get(index).array.size()];
        		for(int i=0;i<names.length;i++)
        		{
        			names[i] = Global.signup.get(index).array.get(i).name;
        			ids[i]  = Global.signup.get(index).array.get(i).id;
        		}
        		selectItem(Global.keyValue(SignupViewController.this, "hint_nationality"),names,Global.signup.get(index).name,ids,false);
        	}
        });
        
        // Same lookup for the "cities" group, which mCallback places at position 2. The fallback
        // index is still 1 when the name is not found.
        btn_city.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View arg0) 
        	{
        		Global.HideKeyBoard(SignupViewController.this, btn_city);
        		int index     = 1;
        		for(int i=0;i<Global.signup.size();i++){if(Global.signup.get(i).name.equalsIgnoreCase("cities")){index=i;break;}}
        		if(index>=Global.signup.size()){return;}
        		String []names = new String[Global.signup.get(index).array.size()];
        		String []ids  = new String[Global.signup.get(index).array.size()];
        		for(int i=0;i<names.length;i++)
        		{
        			names[i] = Global.signup.get(index).array.get(i).name;
        			ids[i]  = Global.signup.get(index).array.get(i).id;
        		}
        		selectItem(Global.keyValue(SignupViewController.this, "hint_city"),names,Global.signup.get(index).name,ids,false);
        	}
        });
        
        // Clears check_permission_for so activityCode takes its last branch and opens
        // AddressViewController. When the GPS provider is off, that branch runs at once without a
        // location-permission check; otherwise the permission check comes first.
        txt_address.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View arg0) 
        	{
        		Global.check_permission_for = "";
        		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){activityCode();}
				else                                                               {CheckLocationPermission();}
        	}
        });
        
        txt_terms_condition.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View arg0) 
        	{
        		Global.HideKeyBoard(SignupViewController.this, txt_terms_condition);
        		// The terms page URL is the static pages link, then the language id, then a fixed
        		// page suffix. The title is passed through Global for WebViewViewController.
        		Global.webviewLink    = WebService.static_pages_link+Global.language_id+"-terms-and-conditions.html";
    			Global.webviewHeading = Global.keyValue(SignupViewController.this, "terms_conditions");
    			Intent intent         = new Intent();
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			intent.setClass(SignupViewController.this,WebViewViewController.class);
    			startActivity(intent);
    			if(Global.isAnimatedSwitching){overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);}
        	}
        });
	}
	
	/**
	 * Used for both photo capture and upload. On API levels above 22, a missing CAMERA grant
	 * triggers a request whose answer arrives in onRequestPermissionsResult. With the grant
	 * present, on older API levels, or on any exception, it calls activityCode directly.
	 */
	public void CheckPermissionCamera()
	{
		try
		{
			if(Build.VERSION.SDK_INT>22)
			{
				if(!checkIfAlreadyhavePermissionCamera()){requestForSpecificPermissionCamera();}
				else
				{
					activityCode();
				}
			}
			else
			{
				activityCode();
			}
		}
		catch(Exception e){activityCode();}
	}
	
	/**
	 * Only CAMERA decides whether a request is made, even though the request below also asks for
	 * the two storage permissions.
	 */
	private boolean checkIfAlreadyhavePermissionCamera() 
	{
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		
		if(result == PackageManager.PERMISSION_GRANTED){return true;}
		else                                           {return false;}
	}

	private void requestForSpecificPermissionCamera() 
	{
		// Request code 101 is shared with the location request, so onRequestPermissionsResult
		// cannot tell the two apart and relies on check_permission_for.
		ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.CAMERA}, 101);
	}
	
	/**
	 * Shows a non-cancelable single-choice dialog with the first row pre-checked. Tapping a row
	 * closes the dialog and stores the matching id and name in the statics chosen by type
	 * ("cities" or "nationalities"), then updates that button's label. Both callers pass hide_all
	 * as false, so the items are always set for them.
	 */
	public void selectItem(String heading,final String names[],final String type,final String ids[],boolean hide_all)
    {
		try
		{
			boolean select[] = new boolean[ids.length];
    		AlertDialog.Builder alert = new AlertDialog.Builder(SignupViewController.this, Global.dialog_theme);
	        alert.setCancelable(false);
	        alert.setTitle(heading);
	        
	        if(hide_all==false)
	        {
	        	alert.setSingleChoiceItems(names, 0 , new DialogInterface.OnClickListener()  
				{
				     public void onClick(final DialogInterface dialog, int which)
				     {
				    	 dialog.dismiss();
				    	 // getCheckedItemPosition returns the row just tapped in single-choice
				    	 // mode. That position indexes both parallel arrays built by the caller.
				    	 int position = ((android.app.AlertDialog)dialog).getListView().getCheckedItemPosition();
				    	 
				    	 if(type.equalsIgnoreCase("cities"))
	        			 {
				    		 city_index         = ids[position];
			            	 selected_city = names[position];
			            	 btn_city.setText(selected_city);
	        			 }
	        			 if(type.equalsIgnoreCase("nationalities"))
	        			 {
	        				 nationality_index         = ids[position];
			            	 selected_nationality = names[position];
			            	 btn_nationality.setText(selected_nationality);
	        			 }
				     }
				});
	        }
	        alert.show();
		}
		catch(Exception e){}
    }
	
	private LocationManager locationManager;
	/**
	 * Same structure as CheckPermissionCamera but keyed on ACCESS_FINE_LOCATION, with no exception
	 * fallback. It ends in activityCode, and because check_permission_for is empty there, that
	 * opens the address screen.
	 */
	public void CheckLocationPermission()
	{
		if(Build.VERSION.SDK_INT>22)
		{
			if(!checkIfAlreadyhavePermission()){requestForSpecificPermission();}
			else
			{
				activityCode();
			}
		}
		else
		{
			activityCode();
		}
	}
	
	private boolean checkIfAlreadyhavePermission() 
	{
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		
		if(result == PackageManager.PERMISSION_GRANTED){return true;}
		else                                           {return false;}
	}

	private void requestForSpecificPermission() 
	{
		// Uses the same request code 101 as the camera request.
		ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION,android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.INSTALL_LOCATION_PROVIDER}, 101);
	}
	
	/**
	 * For code 101, activityCode runs whether the first permission was granted or denied. A denial
	 * therefore still continues the flow that check_permission_for names. Any other request code
	 * goes to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
	    switch (requestCode) 
	    {
	        case 101:
	            if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	            	activityCode();
	            }
	            else
	            {
	            	activityCode();
	            }
	            break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	
	/**
	 * Dispatches on Global.check_permission_for. "camera" opens the image chooser, "uploading"
	 * builds and sends the sign-up, and any other value, including the empty string from the
	 * address tap, opens AddressViewController with CLEAR_TOP.
	 */
	public void activityCode()
	{
		Global.ShowLog("activityCode");
		if(Global.check_permission_for.equalsIgnoreCase("camera"))      {OpenForImage();}
		else if(Global.check_permission_for.equalsIgnoreCase("uploading")){UploadService();}
		else
		{
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(SignupViewController.this,AddressViewController.class);
			startActivity(intent);
			if(Global.isAnimatedSwitching){overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);}
		}
	}
	
	/**
	 * **************************************************************************************************************
	 * ********************************     Web Services      **************************************
	 */
	
	private   WebService.myCallback mCallbackSignup;
	/**
	 * mCallback fills the picker data, and mCallbackSignup handles a sign-up sent without a file.
	 */
	private   WebService.myCallback mCallback;
	/**
	 * One dialog field is shared by the upload progress, image saving and Firebase sign-up. Each
	 * of those overwrites it, and each dismissal acts on whichever dialog was created last.
	 */
	private   ProgressDialog cancelDialog;
	private   ProgressLoaderViewController customLoader;
	
	/**
	 * Created in UploadProgressbar when encryption is on, and reused by the completion callbacks
	 * to decrypt the reply. The callbacks depend on that earlier assignment.
	 */
	private	  ApiCrypter   	    mcrypt;
	/**
	 * uploading and uploading_post belong to the AsyncHttpClient path, and uploading_ion to the
	 * Ion path. Global.is_old_upload_method picks which pair is used.
	 */
	private   AsyncHttpPost     uploading;
	private   Future<String>    uploading_ion;
	private   Future<String>    uploading_post;
	private   WebService        mWebService;
	
	/**
	 * Cancels the future for the active upload path and clears a reference. A cancel before the
	 * future exists throws on null, and the catch absorbs it.
	 */
	void CancelUpload()
	{
		try
		{
			if(Global.is_old_upload_method){uploading_ion.cancel();uploading_ion=null;}
			else                           {uploading_post.cancel();uploading = null;}
		}
		catch(Exception e){}
	}
	
	/**
	 * When the zip file exists, this optionally encrypts the request, shows a cancelable
	 * horizontal progress dialog, and posts a multipart form. The form has a "request" string, the
	 * file under "user_images", and "android" set to "1", with a Basic authorization header built
	 * from WebService credentials. When the file is missing, the bare request goes through
	 * WebService to mCallbackSignup instead.
	 */
	public void UploadProgressbar(File imageFile,String request)
	{
		Global.ShowLog("imageFile = "+imageFile.getAbsolutePath());
		Global.ShowLog("request = "+request);
		
		if(imageFile.exists())
		{
			if(WebService.isEncryptDecrypt==true)
			{
				mcrypt = new ApiCrypter();
	    		try
				{
	    			// The request is encoded in this order: UTF-8 bytes, Base64 text,
	    			// ApiCrypter.encrypt, then hex. The reply decoding below reverses it. If any
	    			// step throws, the request is sent as plain JSON.
	    			String base64 = Base64.encodeToString(request.getBytes("UTF-8"), Base64.DEFAULT);
	    			request       = ApiCrypter.bytesToHex(mcrypt.encrypt(base64));
				}
	    		catch(Exception e){}
			}
			
			Global.ShowLog("request = "+request);
			Global.ShowLog("imageFile.exists = "+imageFile.exists());
			
			cancelDialog                   = new ProgressDialog(SignupViewController.this, Global.dialog_theme);
			cancelDialog.setCanceledOnTouchOutside(false);
			cancelDialog.setCancelable(true);
			cancelDialog.setMessage(Global.keyValue(SignupViewController.this, "alert_please_wait"));
			cancelDialog.setMax(100);
			cancelDialog.setIndeterminate(false);
			cancelDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cancelling the dialog with back cancels the in-flight upload through CancelUpload.
			cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog){CancelUpload();}
		    });
			// The two format slots show the dialog's current progress and maximum values as
			// supplied by the active upload path.
			cancelDialog.setProgressNumberFormat("%1d KB / %2d KB");
			cancelDialog.show();
			
			try 
			{
				if(Global.is_old_upload_method)
				{
					// Ion path: the timeout is 20000 × 100 = 2,000,000 ms, about 33 minutes.
					// uploadProgressDialog lets Ion drive the dialog's progress.
					uploading_ion = Ion.with(SignupViewController.this)
						    .load(WebService.fileUploadLink)
						    .setTimeout(20000*100)
						    .addHeader("Authorization","Basic " + Base64.encodeToString((WebService.auth_username+":"+WebService.auth_password).getBytes(), Base64.NO_WRAP))
						    .uploadProgressDialog(cancelDialog)
						    .setMultipartParameter("request", request)
						    .setMultipartFile("user_images",imageFile)
						    .setMultipartParameter("android", "1")
						    .asString()
						    .setCallback(new FutureCallback<String>()
						    {
						        @Override
						        public void onCompleted(Exception e, String result)
						        {
						            Global.ShowLog("onCompleted");
						            try
									{
							        	// The dialog is closed first so it goes away on both
							        	// success and error.
							        	cancelDialog.dismiss();
							        	cancelDialog.hide();
									}
									catch(Exception e12){}
						            // a failed upload has no result: the vendor is told, unless it was cancelled
						            if(e!=null){if(!(e instanceof CancellationException)){Global.NetworkError(SignupViewController.this);}return;}
						            
						            try
									{
										// Drops one leading newline before decoding. A reply
										// starting with two newlines keeps the second.
										if(result.startsWith("\n")){result = result.substring(1,result.length());}
										
										if(WebService.isEncryptDecrypt==true)
										{
									        try
											{
									        	// Decoding runs decrypt, UTF-8 text, URL-decode,
									        	// Base64 decode, then UTF-8 text again. If a later
									        	// step throws, result keeps the value from the last
									        	// step that succeeded.
									        	String temp = new String(mcrypt.decrypt(result),"UTF-8");
									        	// if URL-decoding fails the decrypted text is used as it is
									        	try{result = URLDecoder.decode(temp, "UTF-8");}
									        	catch(Exception url_error){result = temp;}
									        	Global.ShowLog("res = "+result);
									        	byte [] res_utf8   = Base64.decode(result, Base64.DEFAULT);
										        result             = new String(res_utf8, "UTF-8");
											}
											catch(Exception ee){}
										}
										
								        // replaceAll treats WebService.qMark as a regular
								        // expression. Each match becomes a literal "?" before
								        // parsing.
								        if(result.contains(WebService.qMark)){result = result.replaceAll(WebService.qMark, "?");}
								        
								        Global.ShowLog("response = "+result);
								        ParseResponse(result);
									}
									catch(Exception e12){}
						        }
						    });
				}
				else
				{
					// AsyncHttpClient path: the same header and the same three form parts as the
					// Ion path, but progress is fed by hand in onProgress.
					uploading = new AsyncHttpPost(WebService.fileUploadLink);
					uploading.addHeader("Authorization","Basic " + Base64.encodeToString((WebService.auth_username+":"+WebService.auth_password).getBytes(), Base64.NO_WRAP));
					MultipartFormDataBody fileUploadEntity = new MultipartFormDataBody();
					fileUploadEntity.addStringPart("request", request);
					fileUploadEntity.addFilePart("user_images", imageFile);
					fileUploadEntity.addStringPart("android", "1");
					uploading.setBody(fileUploadEntity);
					
					uploading_post = AsyncHttpClient.getDefaultInstance().executeString(uploading,new AsyncHttpClient.StringCallback() 
					{
					    @Override
					    public void onProgress(AsyncHttpResponse response, long downloaded, long total)
					    {
					    	super.onProgress(response,downloaded,total);
					    	// Each progress callback sets the current value and the maximum from
					    	// the byte counts, cast to int.
					    	cancelDialog.setProgress((int)downloaded);
					    	cancelDialog.setMax((int) total);
					    }
					    @Override
					    public void onCompleted(Exception e, AsyncHttpResponse response, String result) 
					    {
					        // On failure this path prints the stack trace and returns before the
					        // dialog dismissal below, with no network-error message as on the Ion
					        // path.
					        if(e!=null){e.printStackTrace();return;}
					        System.out.println("Server says: " + result);
					        
					        Global.ShowLog("onCompleted");
				            try
							{
					        	cancelDialog.dismiss();
					        	cancelDialog.hide();
							}
							catch(Exception e12){}
				            
				            try
							{
								if(result.startsWith("\n")){result = result.substring(1,result.length());}
								
								if(WebService.isEncryptDecrypt==true)
								{
							        try
									{
							        	String temp = new String(mcrypt.decrypt(result),"UTF-8");
							        	// if URL-decoding fails the decrypted text is used as it is
							        	try{result = URLDecoder.decode(temp, "UTF-8");}
							        	catch(Exception url_error){result = temp;}
							        	Global.ShowLog("res = "+result);
							        	byte [] res_utf8   = Base64.decode(result, Base64.DEFAULT);
								        result             = new String(res_utf8, "UTF-8");
									}
									catch(Exception ee){}
								}
								
						        if(result.contains(WebService.qMark)){result = result.replaceAll(WebService.qMark, "?");}
						        
						        Global.ShowLog("response = "+result);
						        ParseResponse(result);
							}
							catch(Exception e12){}
					    }
					});
				}
	        
			} 
			catch (Exception e){}
		}
		else{mWebService      = new WebService(SignupViewController.this,request,mCallbackSignup,false,null);}
	}
	
	/**
	 * Clears SelectedResponseJson, then records response and message in WebService's statics. On
	 * "success" it stores the data object's text and continues to firebaseSignUp; any other status
	 * shows the shared service error. A parse exception is swallowed, so a malformed reply ends
	 * the flow with no message.
	 */
	public void ParseResponse(String jsonStr)
	{
		Global.SelectedResponseJson = "";
		try
		{
			JSONObject json = new JSONObject(jsonStr);
			WebService.response = json.getString("response");
			WebService.message  = json.getString("message");
			
			if(WebService.response.equalsIgnoreCase("success"))
			{
				Global.SelectedResponseJson        = json.getString("data").toString();
				firebaseSignUp();
			}
			else{Global.ServiceResponseError(SignupViewController.this);}
		}
		catch(Exception e){}
	}
	
	/**
	 * **************************************************************************************************************
	 * ********************************        Upload Image      **************************************
	 */
	
	private   static final int  REQUEST_CODE_TAKE_FROM_CAMERA   = 105;
	/**
	 * These activity-result codes differ from the permission request code 101, so the two kinds of
	 * callback never collide.
	 */
	private   static final int  REQUEST_CODE_UPLOAD_IMAGE1      = 110;

	/**
	 * Ensures the storage folder exists and offers camera or gallery. The camera saves straight to
	 * the folder under Global.image_file_name. The gallery returns a content Uri that
	 * onActivityResult turns into a file path.
	 */
	public void OpenForImage()
	{
		Global.ShowLog("OpenForImage");
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_store_folder));
		if (!mediaStorageDir.exists()){mediaStorageDir.mkdir();}
		profileDataDir       = new File(mediaStorageDir,".profile_data");
		if (!profileDataDir.exists()){profileDataDir.mkdir();}
	    
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignupViewController.this, Global.dialog_theme);
	    alertDialog.setCancelable(true);
	    alertDialog.setPositiveButton(Global.keyValue(SignupViewController.this, "camera"),new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	dialog.dismiss();
	        	try
    			{
    				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    				StrictMode.setVmPolicy(builder.build());
    			}
    			catch(Exception e){Global.ShowLog("StrictMode-error = "+e.getMessage());}
	        	
	        	try 
	        	{
	        		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        		File cameraFile  = new File(profileDataDir, Global.image_file_name);
					Global.ShowLog("image file = "+cameraFile.getAbsolutePath());
					// The target file is created empty before the camera opens, and the camera
					// writes into it through EXTRA_OUTPUT. Global.imageUri keeps the same Uri.
					if(!cameraFile.exists()){cameraFile.createNewFile();}
					   
					Global.imageUri         = Uri.fromFile(cameraFile);
					Global.ShowLog("Global.imageUri = "+Global.imageUri);
					try{intent.putExtra(MediaStore.EXTRA_OUTPUT, Global.imageUri);}
					catch(Exception e){Global.ShowLog("uri-error = "+e.getMessage());}
					startActivityForResult(intent, REQUEST_CODE_TAKE_FROM_CAMERA);
				}
	        	catch(Exception e){Global.ShowLog("image file-error = "+e.getMessage());}
	        }
	     });
	    alertDialog.setNegativeButton(Global.keyValue(SignupViewController.this, "choose_from_gallery"),new DialogInterface.OnClickListener() 
	    {
	     public void onClick(DialogInterface dialog, int which)
	     {
	    	dialog.dismiss();
	    	try 
	    	{
			    // Gallery picks return through REQUEST_CODE_UPLOAD_IMAGE1 with the chosen image's
			    // Uri in the result intent.
			    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			    startActivityForResult(intent, REQUEST_CODE_UPLOAD_IMAGE1);
			}
	    	catch(Exception e){}
	     }
	     });
	    alertDialog.show();
	}
	
	/**
	 * Decodes the whole file, scales it so its longer side equals max_width_height when that side
	 * is at or above the bound, then rotates it by the EXIF orientation. For example, 4000×3000
	 * with bound 700 gives scale 4000/700 ≈ 5.714 and height round(3000/5.714) = 525, so 700×525;
	 * an EXIF rotate of 90 then makes it 525×700. A square image takes the height branch. A file
	 * that cannot be decoded gives a null bitmap, and getWidth then throws out of this method.
	 */
	public Bitmap GetBitmap(File aFile,int max_width_height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A 16 KB decode scratch buffer, with inPurgeable set on the decode options.
		options.inTempStorage         = new byte[16 * 1024];
		options.inPurgeable           = true;
		Bitmap bitmap     = BitmapFactory.decodeFile(aFile.getAbsolutePath(), options);
		int rotationAngle = 0;
		
		    int o_width = bitmap.getWidth();
		 	int o_height = bitmap.getHeight();
		 	Global.ShowLog("o_width = "+o_width+" , o_height = "+o_height);
		 	
		 	Bitmap resized = null;
	        if(o_width>o_height) 
	        {
	            if(o_width>=max_width_height)
	            {
	                int width         = max_width_height;
	                float scale       = o_width / (float) width;
	                int height        = Math.round(o_height / scale);
	                bitmap            = Bitmap.createScaledBitmap(bitmap, width, height, false);
	            }
	        }
	        else
	        {
	            if(o_height>=max_width_height)
	            {
	                int height        = max_width_height;
	                float scale       = o_height / (float) height;
	                int width         = Math.round(o_width / scale);
	                bitmap            = Bitmap.createScaledBitmap(bitmap, width, height, false);
	            }
	        }
		 	
		    Global.ShowLog("o_width = "+bitmap.getWidth()+" , o_height = "+bitmap.getHeight());
		    
		    try 
		    {
		    	ExifInterface exif     = new ExifInterface(aFile.getAbsolutePath());
		    	int image_orientation  = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		    
		    	// Only the three plain rotations are handled. Other orientation values, such as
		    	// the flipped ones, leave the angle at 0.
		    	switch (image_orientation) 
		    	{
		    		case ExifInterface.ORIENTATION_ROTATE_90:{rotationAngle = 90;break;}
		    		case ExifInterface.ORIENTATION_ROTATE_180:{rotationAngle = 180;break;}
		    		case ExifInterface.ORIENTATION_ROTATE_270:{rotationAngle = 270;break;}
		    	}
		    	
		    	Global.ShowLog("rotate = "+rotationAngle);
		    	if(rotationAngle!=0)
		    	{
		    		int width  = bitmap.getWidth();
			        int height = bitmap.getHeight();
			        Matrix matrix = new Matrix();
			        matrix.preRotate(rotationAngle);
			        resized    = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
			        bitmap     = resized;
		    	}
			    // saveAttributes writes the EXIF tags back to the source file. An exception
			    // anywhere in this block is swallowed, and the bitmap is returned as it was at
			    // that point, at least scaled.
			    exif.saveAttributes();
		    }
		    catch (Exception e){}
		return bitmap;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
			Global.ShowLog("requestCode = "+requestCode);
	        // Only RESULT_OK is handled. A cancelled camera or gallery leaves the folder as it
	        // was, including the empty file created before the camera opened.
	        if(resultCode == android.app.Activity.RESULT_OK) 
	        {
	        	File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_store_folder));
	    		if (!mediaStorageDir.exists()){mediaStorageDir.mkdir();}
	    		profileDataDir       = new File(mediaStorageDir,".profile_data");
	    		if (!profileDataDir.exists()){profileDataDir.mkdir();}
	    		
		        // Camera result: the saved file is decoded with EXIF rotation, bounded again by
		        // ScaleBitmap to the same size, and rewritten in place at the same path.
		        if(requestCode == REQUEST_CODE_TAKE_FROM_CAMERA) 
		        {
		        	File f   = new File(profileDataDir, Global.image_file_name);
					Global.selectedBitmap = GetBitmap(f,Global.capture_image_width_height);
					Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap,Global.capture_image_width_height);
					String OutPutFilePath = new File(profileDataDir, Global.image_file_name).getAbsolutePath();
					SaveImage(OutPutFilePath);
		        } 
		        else if (requestCode == REQUEST_CODE_UPLOAD_IMAGE1) 
		        {
		        	// Gallery result: the image is decoded from its MediaStore path with no EXIF
		        	// rotation, then scaled and saved into the profile folder under
		        	// Global.image_file_name.
		        	String path = getPathFromCameraData(data, SignupViewController.this);
		        	Global.ShowLog("path = "+path);
		        	Global.selectedBitmap = BitmapFactory.decodeFile(path);
    				Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap,Global.capture_image_width_height);
    				String OutPutFilePath = new File(profileDataDir, Global.image_file_name).getAbsolutePath();
					SaveImage(OutPutFilePath);
		        }
	        }
	}
		
	/**
	 * Resolves a picked image's content Uri to a file path by reading the MediaStore DATA column
	 * from the first row. It expects the query to return a cursor with that row and column; a null
	 * cursor or a missing column throws.
	 */
	public static String getPathFromCameraData(Intent data,Context context) 
	{
	  Uri selectedImage  = data.getData();
	  String[] filePath  = {MediaStore.Images.Media.DATA};
	  Cursor c           = context.getContentResolver().query(selectedImage,filePath, null, null, null);
	  c.moveToFirst();
	  int columnIndex    = c.getColumnIndex(filePath[0]);
	  String picturePath = c.getString(columnIndex);
	  c.close();
	  return picturePath;
	}
	
	/**
	 * Bounds the longer side to max_width_height with the same arithmetic as GetBitmap and returns
	 * the input unchanged when it is already smaller. For example, 1200×1600 with bound 700 gives
	 * scale 1600/700 ≈ 2.286 and width round(1200/2.286) = 525, so 525×700. A null input throws
	 * inside the try, so the method returns null.
	 */
	public Bitmap ScaleBitmap(Bitmap selectedBitmap,int max_width_height) 
	{
		Bitmap btmp = null;
		try
		{
			int o_width  = selectedBitmap.getWidth();
			int o_height = selectedBitmap.getHeight();
			Global.ShowLog("orignal_main_size = "+o_width+"x"+o_height+" , height_width = "+max_width_height);
	         
	        if(o_width>o_height) 
	        {
	            if(o_width>=max_width_height)
	            {
	                int width         = max_width_height;
	                float scale       = o_width / (float) width;
	                int height        = Math.round(o_height / scale);
	                btmp              = Bitmap.createScaledBitmap(selectedBitmap, width, height, false);
	            }
	            else{btmp = selectedBitmap;}
	        }
	        else
	        {
	            if(o_height>=max_width_height)
	            {
	                int height        = max_width_height;
	                float scale       = o_height / (float) height;
	                int width         = Math.round(o_width / scale);
	                btmp              = Bitmap.createScaledBitmap(selectedBitmap, width, height, false);
	            }
	            else{btmp = selectedBitmap;}
	        }
	        
			if(btmp==null){btmp=selectedBitmap;}
		}
		catch(Exception e){btmp=null;}
		return btmp;
	}
	
	/**
	 * Created on the main thread as a field, so the save thread's message is handled on the UI
	 * thread, where views may be touched. Message 1 closes the loader, then shows the saved file
	 * in the view that matches Global.image_file_name. The profile photo is drawn as a 150 dp
	 * circle and the ID image at 250×170 dp, each with a drawable fallback on load error.
	 */
	public Handler SaveImageHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				try
				{
					if(WebService.isCustomLoader==true)
					{
						customLoader.dismiss();
						customLoader.hide();
					}
					else
					{
						cancelDialog.dismiss();
						cancelDialog.hide();
					}
					try
					{
						File mediaStorageDir          = new File(Environment.getExternalStorageDirectory(), SignupViewController.this.getString(R.string.temp_store_folder));
						if (!mediaStorageDir.exists()){mediaStorageDir.mkdir();}
						
						profileDataDir = new File(mediaStorageDir,".profile_data");
						if (!profileDataDir.exists()){profileDataDir.mkdir();}
						
	        			// Checks the file at the path SaveImage just wrote. If the save failed
	        			// before creating the file, nothing is loaded and the old image stays.
	        			File image = new File(profileDataDir,Global.image_file_name);
	        			boolean selected_photo = image.exists();
	        			Global.ShowLog("selected_photo = "+selected_photo);
	        			
	        			if(selected_photo==true)
	        			{
	        				Global.ShowLog("image_file_name = "+Global.image_file_name);
	        				Global.ShowLog("selected_photo_path = "+image.getAbsolutePath());
	        				if(Global.image_file_name.equalsIgnoreCase("profile_image.jpg"))
	        				{
	        					Global.selectedBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
			        			Global.ShowLog("selectedBitmap = "+Global.selectedBitmap.getWidth()+" x "+Global.selectedBitmap.getHeight());
			        			// NO_CACHE makes Picasso read the file again instead of serving
			        			// the earlier bitmap for the same path after a retake.
			        			Picasso.with(SignupViewController.this).load(image).transform(new CircleTransform()).memoryPolicy(MemoryPolicy.NO_CACHE)
								.placeholder(R.drawable.img_avatar).resize(Global.dpToPx(150),Global.dpToPx(150)).centerInside().into(btn_profile_pic, new com.squareup.picasso.Callback() 
								{
									public void onSuccess(){}
									public void onError() 
									{
										Global.ShowLog("selected_photo-profile_image-error");
										Picasso.with(SignupViewController.this).load(R.drawable.img_avatar).memoryPolicy(MemoryPolicy.NO_CACHE)
										.resize(Global.dpToPx(150),Global.dpToPx(150)).centerInside().into(btn_profile_pic);
									}
								});
	        				}
	        				else if(Global.image_file_name.equalsIgnoreCase("nic_image.jpg"))
	        				{
	        					Picasso.with(SignupViewController.this).load(image).memoryPolicy(MemoryPolicy.NO_CACHE)
								.placeholder(R.drawable.progress_animation).resize(Global.dpToPx(250),Global.dpToPx(170)).centerInside().into(img_bank_iban, new com.squareup.picasso.Callback() 
								{
									public void onSuccess(){}
									public void onError() 
									{
										Global.ShowLog("selected_photo-profile_image-error");
										Picasso.with(SignupViewController.this).load(R.drawable.img_id_image_dummy).memoryPolicy(MemoryPolicy.NO_CACHE)
										.resize(Global.dpToPx(250),Global.dpToPx(170)).centerInside().into(img_bank_iban);
									}
								});
	        				}
		    			}
					}
					catch (Exception e){Global.ShowLog("error = "+e.getMessage());}
				}
				catch (Exception e){}
				
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * Shows a loader, then on a new thread compresses Global.selectedBitmap into memory with the
	 * global format and quality and writes the bytes to OutPutFilePath. Message 1 is sent to
	 * SaveImageHandler even when compression or writing throws, so the loader is always dismissed.
	 * A null bitmap from ScaleBitmap fails here and skips the write.
	 */
	public void SaveImage(final String OutPutFilePath)
	{
		if(WebService.isCustomLoader==true)
		{
			customLoader = new ProgressLoaderViewController(SignupViewController.this, Global.dialog_theme);
	        customLoader.setCanceledOnTouchOutside(false);
	        customLoader.setCancelable(true);
	        customLoader.show();
		}
		else
		{
			cancelDialog = new ProgressDialog(SignupViewController.this, Global.dialog_theme);
			cancelDialog.setCanceledOnTouchOutside(false);
			cancelDialog.setCancelable(true);
			cancelDialog.setMessage(Global.keyValue(SignupViewController.this, "alert_please_wait"));
	        cancelDialog.show();
		}
		
		try
		{
			Runnable save_picture = new Runnable()
			{
				public void run() throws OutOfMemoryError
				{
					try
					{
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// The full image is encoded in memory first and written to the file in a
						// single call afterward.
						Global.selectedBitmap.compress(Global.bitmapCompressFormate, Global.bitmapSaveQuality, out);
						File file = new File(OutPutFilePath);
						file.createNewFile();
						FileOutputStream fo = new FileOutputStream(file);
						fo.write(out.toByteArray());
						fo.close();
					}
					catch (Exception e){}
					
					Message message      = new Message();
					message.what  = 1;
					SaveImageHandler.sendMessage(message);
				}
			};
			Thread thread  = new Thread(null, save_picture, "thread");
			thread.start();
		}
		catch(Exception e){}
	}
	

	/**
	 * **************************************************************************************************************
	 * ********************************     Firebase Chating      **************************************
	 */
	
	
	private void initFirebase() 
	{
		// Firebase objects are created only when Global.isFirebaseChating is set. Otherwise mAuth
		// and mDatabase stay null, and firebaseSignUp checks the same flag before using them.
		if(Global.isFirebaseChating==true)
		{
			try
			{
				// Initialize Firebase Auth
				mAuth      = FirebaseAuth.getInstance();
		        mDatabase  = FirebaseDatabase.getInstance().getReference();
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * With Firebase chat on, this shows a loader and creates a Firebase account. On success the
	 * credentials are saved first; on failure, such as an existing account, StoreProfileData still
	 * runs, so the local login goes ahead either way. With Firebase chat off it goes straight to
	 * StoreProfileData.
	 */
	private void firebaseSignUp()
	{
		if(Global.isFirebaseChating==true)
		{
			try
			{
				if(WebService.isCustomLoader==true)
				{
					customLoader = new ProgressLoaderViewController(SignupViewController.this, Global.dialog_theme);
			        customLoader.setCanceledOnTouchOutside(false);
			        customLoader.setCancelable(true);
			        customLoader.show();
				}
				else
				{
					cancelDialog = new ProgressDialog(SignupViewController.this, Global.dialog_theme);
					cancelDialog.setCanceledOnTouchOutside(false);
					cancelDialog.setCancelable(true);
					cancelDialog.setMessage(Global.keyValue(SignupViewController.this, "alert_please_wait"));
			        cancelDialog.show();
				}
			}
			catch(Exception e){}
			 
			// The Firebase e-mail is the whole phone field, country code included, followed by a
			// fixed domain suffix, and every account uses the shared Global.FirebasePassword.
			String username = txt_phone_number.getText().toString()+"@vendorapp.example";
			Global.ShowLog("username = "+username);
			
			mAuth.createUserWithEmailAndPassword(username, Global.FirebasePassword)
	        .addOnCompleteListener(SignupViewController.this, new OnCompleteListener<AuthResult>()
	 		{
	            @Override
	            public void onComplete(@NonNull Task<AuthResult> task) 
	            {
	                Global.ShowLog("firebaseSignUp-isSuccessful = "+task.isSuccessful());
	                if (task.isSuccessful()) 
	                {
	                	FirebaseUser user = mAuth.getCurrentUser();
	                	saveDataToUsersWithUser(user);
	                } 
	                else
	                {
	                	StoreProfileData();
	                }
	            }
	        });
		}
		else{StoreProfileData();}
	}
	
	/**
	 * Closes whichever loader is active, then caches user_id, the full data object and
	 * verification_code from SelectedResponseJson, sets the login and menu-refresh flags, and
	 * finishes. Global.user_id is assigned before verification_code is read. If that key is
	 * missing, the exception leaves user_id set in memory, writes nothing to the cache, and keeps
	 * the screen open.
	 */
	public void StoreProfileData()
	{
		try
		{
			if(WebService.isCustomLoader==true)
			{
				customLoader.dismiss();
				customLoader.hide();
			}
			else
			{
				cancelDialog.dismiss();
				cancelDialog.hide();
			}
		}
		catch(Exception e){}
		
		try
		{
			JSONObject jsonData      = new JSONObject(Global.SelectedResponseJson);
			Global.user_id           = jsonData.getString("user_id");
			String profile_data      = jsonData.toString();
			String verification_code = jsonData.getString("verification_code");
			           
			Global.StoreFileToAppCache(SignupViewController.this,Global.user_id,"user_id");
			Global.StoreFileToAppCache(SignupViewController.this,profile_data,"profile_data");
			Global.StoreFileToAppCache(SignupViewController.this,verification_code,"verification_code");
			         
			Global.isUserLogin = true;
			Global.isUpdateMenu = true;
			finish();
			if(Global.isAnimatedSwitching){overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);}
		}
		catch(Exception e){}
	}
	
	private DatabaseReference mDatabase;
	private FirebaseAuth      mAuth;
	/**
	 * Builds the same four values (email, user type key, profile_name, uid) twice: as JSON cached
	 * under "firebase_user" and as a FirebaseUserModel written to users/<uid>/credentials. It then
	 * calls StoreProfileData. A missing profile_name throws into the catch, and StoreProfileData
	 * is then skipped.
	 */
	public void saveDataToUsersWithUser(FirebaseUser user)
	{
		try{Global.ShowLog("firebase-onComplete-user = "+user.toString());}catch(Exception e){}
		Global.ShowLog("firebase-SelectedResponseJson = "+Global.SelectedResponseJson);
		
		try
		{
			JSONObject dataObj = new JSONObject(Global.SelectedResponseJson);
			Global.ShowLog("firebase-dataObj = "+dataObj.toString());
			
			JSONObject credentialsObj = new JSONObject();
    		credentialsObj.put("email",user.getEmail());
    		credentialsObj.put("user_type",Global.FirebaseUserTypeKey);
    		credentialsObj.put("name",dataObj.getString("profile_name"));
    		credentialsObj.put("uid",user.getUid());
    		Global.ShowLog("firebase-credentialsObj = "+credentialsObj.toString());
    			     		
    		FirebaseUserModel obj = new FirebaseUserModel(user.getEmail(),Global.FirebaseUserTypeKey,dataObj.getString("profile_name"),user.getUid());
    		// The database write is not awaited, so StoreProfileData and finish run while it may
    		// still be in flight.
    		mDatabase.child("users").child(user.getUid()).child("credentials").setValue(obj);
    		Global.StoreFileToAppCache(SignupViewController.this,credentialsObj.toString(),"firebase_user");
    		StoreProfileData();
		}
		catch(Exception e){Global.ShowLog("saveDataToUsersWithUser-error = "+e.getMessage());}
	}
	

	/** *************************************************************************************************************************************
	// ************************************************   Upload Profile Picture     ************************************************
	*/
	
	public void UploadService() 
	{
		 // Rebuilds the sign-up request from the current fields and writes info.json, which names
		 // each image file present or leaves it empty. It zips every file in the profile folder,
		 // then 400 ms later asks ZipHandler to upload the archive. An exception anywhere in the
		 // try, including a null file list, stops the flow with no message.
		 File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_store_folder));
		 if (!mediaStorageDir.exists()){mediaStorageDir.mkdir();}
		 profileDataDir       = new File(mediaStorageDir,".profile_data");
		 if (!profileDataDir.exists()){profileDataDir.mkdir();}
		 
		 File profile_image_file  = new File(profileDataDir,"profile_image.jpg");
		 File nic_image_file  = new File(profileDataDir,"nic_image.jpg");
		
		 String name                   = txt_name.getText().toString();
		 String contactNumber          = txt_phone_number.getText().toString();
		 String password               = txt_password.getText().toString();
		 String address                = txt_address.getText().toString();
		 String national_id           = txt_nationl_id_number.getText().toString();
		
		 try
		 {
			 String device_version   = Global.getDeviceName();
			 String app_version = "";
			 // The app's versionCode is sent as text. It stays empty if the package lookup fails.
			 try {app_version = ""+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			 } 
		     catch (PackageManager.NameNotFoundException e){ e.printStackTrace();}
			 
			 Global.HideKeyBoard(getApplicationContext(), btn_register);
			 String device_token = Global.ReadFileFromAppCache(SignupViewController.this, "device_token"); 
			 JSONArray array = new JSONArray();
			 array.put("129");
			 
		     // Replaces the obj field. ZipHandler reads this field, so the request built here is
		     // the one that gets sent.
		     obj = new JSONObject();
		     obj.put("action","do_vendor_signup");
		     obj.put("language_id",Global.language_id);
		     obj.put("default_language_id",Global.default_language_id);
		     obj.put("device_token",device_token);
		     obj.put("login_type","application");
		     obj.put("profile_name",name);
		     obj.put("contact_number",contactNumber);
		     obj.put("user_password",password);
		     obj.put("address",address);
		     obj.put("latitude",Global.user_latitude);
		     obj.put("longitude",Global.user_longitude);
		     obj.put("national_id_number",national_id);
		     obj.put("nationality_id",nationality_index);
		     obj.put("category_ids",array);
		     obj.put("city_id",city_index);
		     obj.put("experience","Test Experience");
		     obj.put("device_version",device_version);
		     obj.put("app_version",app_version);
		     
		     // Bank name and IBAN are sent as typed, with no empty check, unlike the required
		     // fields above.
		     obj.put("bank_iban",txt_bank_iban.getText().toString());
		     obj.put("bank_name",txt_bank_name.getText().toString());
		     
		     Global.ShowLog("action = "+obj.toString());
		     
		     JSONObject files = new JSONObject();
		     JSONObject _files = new JSONObject();
		     
		     // Each image entry holds the bare file name when the file exists and an empty string
		     // otherwise. The two vehicle entries are always empty.
		     if(profile_image_file.exists()){_files.put("profile_image",profile_image_file.getName());}
		     else                           {_files.put("profile_image","");}
		     
		     if(nic_image_file.exists()){_files.put("nic_image",nic_image_file.getName());}
		     else                           {_files.put("nic_image","");}
		     
		     _files.put("vehicle_no_image","");
		     _files.put("vehicle_reg_image","");
		     
		     files.put("files",_files);
		     
		     // info.json is written inside the profile folder, so the listing below puts it into
		     // the zip next to the photos.
		     File info_json = new File(profileDataDir,"info.json");
		     Global.StoreFileInPath(files.toString(), info_json);
		     // The archive is placed one level up, in the temp folder, as settings.zip, so zipping
		     // the profile folder never includes the archive itself.
		     zip_path = new File(mediaStorageDir,"settings").getAbsolutePath()+".zip";
			 Global.ShowLog("zip_path = "+zip_path);
			 Global.ShowLog("file_json = "+files.toString());
		     
			 // listFiles returns null when the folder is missing or unreadable; the length access
			 // then throws into the outer catch and no upload starts.
			 File[] allFiles_dir = profileDataDir.listFiles();
			 String[] allFiles = new String[allFiles_dir.length];
			 for(int i=0;i<allFiles_dir.length;i++){allFiles[i] = allFiles_dir[i].getAbsolutePath();}
			 
			 _compress = new Compress(allFiles,zip_path);
			 _compress.zip();
			 
			 // The handler belongs to the calling thread's looper. After a 400 ms delay it sends
			 // message 1 to ZipHandler instead of uploading directly.
			 final Handler mHandler = new Handler();
			 mHandler.postDelayed(new Runnable()
			 {
				@Override
				public void run()
				{
					Message message = new Message();
					message.what    = 1;
					ZipHandler.sendMessage(message);
				}
			}, 400);
			 
		 }
		 catch(Exception e){}
	}
	
	/**
	 * zip_path is cleared in onCreate, set by UploadService and read by ZipHandler, so an upload
	 * message only makes sense after UploadService has set it.
	 */
	private Compress   _compress = null;
	private String zip_path      = "";
	/**
	 * Runs on the main thread and hands the archive and the current obj request to
	 * UploadProgressbar.
	 */
	public Handler ZipHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				UploadProgressbar(new File(zip_path),obj.toString());
				super.handleMessage(msg); 
			}
		}
	};
	
	/**
	 * On start, this shows photos left in the profile folder from an earlier capture, or the
	 * placeholder drawables. It uses the same sizes and circle transform as SaveImageHandler, so
	 * the views look the same either way.
	 */
	public void SetImages()
	{
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_store_folder));
		if (!mediaStorageDir.exists()){mediaStorageDir.mkdir();}
		profileDataDir       = new File(mediaStorageDir,".profile_data");
		if (!profileDataDir.exists()){profileDataDir.mkdir();}
		
		File profile_image_file  = new File(profileDataDir,"profile_image.jpg");
		File nic_image_file  = new File(profileDataDir,"nic_image.jpg");
		
		if(profile_image_file.exists())
		{
			// A stored profile photo that fails to load falls back to the avatar drawable.
			Picasso.with(SignupViewController.this).load(profile_image_file).transform(new CircleTransform()).memoryPolicy(MemoryPolicy.NO_CACHE)
			.placeholder(R.drawable.img_avatar).resize(Global.dpToPx(150),Global.dpToPx(150)).centerInside().into(btn_profile_pic, new com.squareup.picasso.Callback() 
			{
				public void onSuccess(){}
				public void onError() 
				{
					Picasso.with(SignupViewController.this).load(R.drawable.img_avatar).memoryPolicy(MemoryPolicy.NO_CACHE)
					.resize(Global.dpToPx(150),Global.dpToPx(150)).centerInside().into(btn_profile_pic);
				}
			});
		}
		else
		{
			Picasso.with(SignupViewController.this).load(R.drawable.img_avatar).memoryPolicy(MemoryPolicy.NO_CACHE)
			.resize(Global.dpToPx(150),Global.dpToPx(150)).centerInside().into(btn_profile_pic);
		}
		
		if(nic_image_file.exists())
		{
			// The stored ID image shows the progress drawable while loading and has no error
			// fallback, unlike the capture handler.
			Picasso.with(SignupViewController.this).load(nic_image_file).memoryPolicy(MemoryPolicy.NO_CACHE)
			.placeholder(R.drawable.progress_animation).resize(Global.dpToPx(250),Global.dpToPx(170)).centerInside().into(img_bank_iban);
		}
		else
		{
			Picasso.with(SignupViewController.this).load(R.drawable.img_id_image_dummy).memoryPolicy(MemoryPolicy.NO_CACHE)
			.resize(Global.dpToPx(250),Global.dpToPx(170)).centerInside().into(img_bank_iban);
		}
	}
}
