/*
 * Change-password form with two text fields, a back icon and an apply button, whose labels and
 * hints come from Global.keyValue. onCreate reads the cached language settings and parses the
 * cached language data into Global.languageObj. It applies the font and locale, and only then
 * inflates the layout and fills in the texts. Apply copies both entries into shared Global fields
 * and closes the screen; the back icon and the back key close it without copying. onResume
 * re-measures the display into the shared Global size fields.
 */
package com.selsanor.vendor;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsanor.vendor.custom.Global;

import java.util.Locale;

public class ChangePasswordViewController extends Activity
{
	//members
	private ImageView btn_back;
	private EditText txt_old_password;
	private EditText txt_new_password;
	private TextView lbl_change_password_heading;
	private TextView lbl_new_password;
	private TextView lbl_old_password;
	private Button btn_apply;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		

		// The first back press closes the screen, and held-key repeats go to the default handling.
		// Unlike the banner screen, the close fades when Global.isAnimatedSwitching is set.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			
			// overridePendingTransition must follow finish() so that it replaces the exit
			// animation of this close.
			if(Global.isAnimatedSwitching)
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);  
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
		
		ChangePasswordViewController.this.getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// The display size is re-measured on every resume and shared through Global, so it tracks
		// changes such as rotation.
		Global.deviceHeight 	= metrics.heightPixels;
		Global.deviceWidth 		= metrics.widthPixels;
		
		
	}
	private void UpdateResources(Locale locale)
    {
		// Global.ChangeAppFontFromLanguage runs before the locale is set, after onCreate has
		// loaded Global.app_language from the cache.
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
		 
		 // getLanguage turns the cached language_data into Global.languageObj, and both steps
		 // finish before any keyValue lookup below.
		 Global.languageObj = Global.getLanguage(Global.language_data);
		 
			
		 // The locale is applied before setContentView, so the layout inflates with the chosen
		 // language. A null cached language makes the Locale constructor throw here.
		 UpdateResources(new Locale(Global.app_language));
		 
		
		setContentView(R.layout.activity_change_password);
		
		// [Initialization]
		btn_back				=	(ImageView) findViewById(R.id.btn_back);
		txt_old_password                            =	(EditText) findViewById(R.id.txt_old_password);
		txt_new_password                            =	(EditText) findViewById(R.id.txt_new_password);
		
		lbl_change_password_heading                         =	(TextView) findViewById(R.id.lbl_change_password_heading);
		lbl_old_password                                   =	(TextView) findViewById(R.id.lbl_old_password);
		lbl_new_password									=	(TextView) findViewById(R.id.lbl_new_password);
		
		btn_apply											=	(Button) findViewById(R.id.btn_apply);
		
		// [SetFont]
				Global.SetView(this, txt_old_password, false);
				Global.SetView(this, txt_new_password, false);
				
				Global.SetView(this, btn_apply, true);
				Global.SetView(this, lbl_change_password_heading, true);
				
				Global.SetView(this, lbl_new_password, true);
				Global.SetView(this, lbl_old_password, true);
				
				// Hints and label texts are set from the loaded language data, replacing whatever
				// the layout defines, so they follow the language chosen at runtime.
				txt_old_password.setHint(Global.keyValue(ChangePasswordViewController.this, "enter_old_password"));
				txt_new_password.setHint(Global.keyValue(ChangePasswordViewController.this, "enter_new_password"));
				btn_apply.setText(Global.keyValue(ChangePasswordViewController.this, "apply"));
				lbl_change_password_heading.setText(Global.keyValue(ChangePasswordViewController.this, "change_password"));
				lbl_old_password.setText(Global.keyValue(ChangePasswordViewController.this, "hint_old_password"));
				lbl_new_password.setText(Global.keyValue(ChangePasswordViewController.this, "hint_new_password"));
				
		// [Events]
		btn_back.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// The keyboard is hidden before finishing, with btn_back passed as the view to
				// HideKeyBoard.
				Global.HideKeyBoard(ChangePasswordViewController.this, btn_back);
				finish();
				
				if(Global.isAnimatedSwitching)
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);      
			}
		});
		
		
		btn_apply.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				Global.HideKeyBoard(ChangePasswordViewController.this, btn_back);
				// Both entries are copied as typed, empty strings included, into shared Global
				// fields. The screen then closes without checking them here.
				Global.old_password = txt_old_password.getText().toString();
				Global.new_password = txt_new_password.getText().toString();
				finish();
				
				if(Global.isAnimatedSwitching)
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);      
			}
		});
		
	}
	

}
