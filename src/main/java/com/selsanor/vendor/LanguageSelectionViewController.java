/*
 * Language picker whose two buttons set Global.app_language and Global.language_id, then post
 * message 1 to ResponseHandler. The handler stores the choice in the app cache and reads all
 * language values back. It then reloads the language data, applies the locale, opens
 * LoginViewController and finishes this screen. onCreate does the same cache read and locale setup
 * before inflating the layout, and it also calls Global.UpdateDeviceToken. The back key is
 * consumed, so back does not leave this screen.
 */
package com.selsanor.vendor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.google.firebase.database.FirebaseDatabase;
import com.selsanor.vendor.custom.Global;

import java.util.Locale;

public class LanguageSelectionViewController extends Activity
{
	//members
	private Button btn_english;
	private Button btn_arabic;
	
	
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first back press is consumed without closing anything, so the user cannot back out
		// of the choice.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
		
	}
	
	@Override
	public void onDestroy()
	{
		Global.ReleaseMemoryOnDestory();
		super.onDestroy();
	}
	
	
	
	///////////////////////////////////////////////
	/////onResume
	///////////////////////////////////////////////
	
	@Override
	protected void onResume() {
		super.onResume();
		
		LanguageSelectionViewController.this.getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// The display size is re-measured on every resume and shared through Global.
		Global.deviceHeight 	= metrics.heightPixels;
		Global.deviceWidth 		= metrics.widthPixels;
		
		
	}
	private void UpdateResources(Locale locale)
    {
		// The font is switched from the language state already in Global before the locale is set.
		Global.ChangeAppFontFromLanguage();
    	
    	// Set the given locale as default
    	Locale.setDefault(locale);
    	
    	// Creating the configuration and setting the locale
    	Configuration config = new Configuration();
    	config.locale = locale;
    	
    	// Updating the resource
    	Resources resources = getResources();
    	resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		
		//READ CACHE
		 
		 Global.app_language = Global.ReadFileFromAppCache(this, "app_language");
		 Global.language_id = Global.ReadFileFromAppCache(this, "language_id");
		 Global.default_language_id = Global.ReadFileFromAppCache(this, "default_language_id");
		 Global.language_data = Global.ReadFileFromAppCache(this, "language_data");
		 
		 // The cached language data is parsed into Global.languageObj before the locale is applied
		 // and the layout inflated.
		 Global.languageObj = Global.getLanguage(Global.language_data);
		 
			
		 UpdateResources(new Locale(Global.app_language));
		 
		
		setContentView(R.layout.activity_language);
		
		Global.controllerName = "LanguageSelectionViewController";
		
		// [Initialization]
	
		btn_english 	= (Button) findViewById(R.id.btn_english);
		btn_arabic 	= (Button) findViewById(R.id.btn_arabic);
		
		
		Global.SetView(LanguageSelectionViewController.this, btn_english, false);
		// Both buttons get the false flag of Global.SetView.
		Global.SetView(LanguageSelectionViewController.this, btn_arabic, false);
	
		
		
		// [Events]
		Global.UpdateDeviceToken(this);
		
		btn_english.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Global.app_language = "en";
				// English maps to language_id "2", and the Arabic button below uses "1". These two
				// codes are the only ones set in this screen.
				Global.language_id = "2";
				Message msg = new Message();
				msg.what = 1;
				// The rest of the work is posted instead of done inline, so it runs after this
				// click handler returns.
				ResponseHandler.sendMessage(msg);
			}
		});
		
		
		btn_arabic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				Global.app_language = "ar";
				Global.language_id = "1";
				Message msg = new Message();
				msg.what = 1;
				ResponseHandler.sendMessage(msg);
			
			}
		});
		
		
	
	
		
	
		
	}
	
	
	/**
	 * A Handler built with no Looper binds to the looper of the thread that constructs the
	 * activity, the main thread. handleMessage can therefore touch views and start activities.
	 */
	public Handler ResponseHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg)
		{
			
		
		// Only what == 1 is handled; any other code is ignored.
		switch(msg.what)
		{
		
case 1:
			
			if(Global.isFirebaseChating){
				try{
				// Firebase accepts setPersistenceEnabled only before the database instance is
				// first used. A later call throws, and the empty catch absorbs it, so choosing a
				// language again does not crash.
				FirebaseDatabase.getInstance().setPersistenceEnabled(true);
				}catch(Exception ex){
					
				}
				
			}
			
			// These shared flags and indexes are reset before the login screen starts.
			Global.isFromNotification = false;
			Global.isOpenChat = false;
			Global.initIndex = 0;
			Global.clickedMenuIndex = 0;
			// The arguments are value, then key. default_language_id is written back unchanged
			// from what onCreate read.
			Global.StoreFileToAppCache(LanguageSelectionViewController.this, Global.language_id, "language_id");
			Global.StoreFileToAppCache(LanguageSelectionViewController.this, Global.default_language_id, "default_language_id");
			Global.StoreFileToAppCache(LanguageSelectionViewController.this, Global.app_language, "app_language");	
			
			// Reading the values back makes Global hold exactly what the cache now stores.
			Global.app_language = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "app_language");
			Global.language_id = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "language_id");
			Global.default_language_id = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "default_language_id");
			Global.language_data = Global.ReadFileFromAppCache(LanguageSelectionViewController.this, "language_data");
			 
			Global.languageObj = Global.getLanguage(Global.language_data);
			// The locale is applied before LoginViewController starts, so that screen inflates
			// with the new language.
			UpdateResources(new Locale(Global.app_language));
			
			Intent intent=new Intent();
			// If a LoginViewController is already in the task, the activities above it are closed.
			// finish() then removes this picker as well.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(LanguageSelectionViewController.this, LoginViewController.class);
			startActivity(intent);
			finish();
			
			if(Global.isAnimatedSwitching)
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);   
			
			super.handleMessage(msg);
			break ;
		}
		}
	};

}
