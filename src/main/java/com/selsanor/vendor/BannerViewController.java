/*
 * Shows a full-screen banner image whose URL comes from the cached "banner_info" JSON, and closes
 * when the image or the close icon is tapped. onCreate restores the cached language values,
 * applies the locale before inflating the layout, and makes both views call finish(). onResume
 * then calls LoadBanner. Each return to the screen therefore re-measures the display, re-reads the
 * cache and reloads the image through Picasso. Any failure ends with the progress bar hidden and a
 * localized error toast.
 */
package com.selsanor.vendor;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selsanor.vendor.custom.Global;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONObject;

public class BannerViewController extends FragmentActivity 
{
	//members
	private ImageView img_banner_close,img_banner;
	private ProgressBar progress_loading;
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		

		// Only the first press is handled here, and it closes the screen with no custom
		// transition. Auto-repeat events while the key is held fall through to the default
		// handling below.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			
			return true;
		}

		return super.onKeyDown(keyCode, event);
		
	}
	
	
	///////////////////////////////////////////////
	/////onResume
	///////////////////////////////////////////////
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Keeps the soft keyboard hidden whenever the screen comes to the foreground.
		BannerViewController.this.getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		LoadBanner();
		
	}
	///////////////////////////////////////////////
	/////UpdateResources
	///////////////////////////////////////////////
	private void UpdateResources(Locale locale)
    {
    	// Set the given locale as default
    	Locale.setDefault(locale);
    	
    	// Creating the configuration and setting the locale
    	Configuration config = new Configuration();
    	config.locale = locale;
    	
    	// Updating the resource
    	Resources resources = getResources();
    	// Locale.setDefault changes the process-wide default, and updateConfiguration rebinds this
    	// activity's resources, so later string and layout lookups resolve for the new language.
    	resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
	
	
	
	
	@Override
	public void onDestroy()
	{

		// The Global cleanup runs before the framework teardown in super.onDestroy().
		Global.ReleaseMemoryOnDestory();
		
	    
		super.onDestroy();
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		
		
		
		
		 //READ CACHE
		 
		 Global.app_language = Global.ReadFileFromAppCache(this, "app_language");
		 // These statics are shared with the other screens and are refreshed from the cache before
		 // anything here uses them.
		 Global.default_language_id = Global.ReadFileFromAppCache(this, "default_language_id");
		 Global.language_id = Global.ReadFileFromAppCache(this, "language_id");
			
			// The locale must be applied before setContentView so the inflated layout picks up
			// language-specific resources. A null cached language makes the Locale constructor
			// throw here.
			UpdateResources(new Locale(Global.app_language));
		
		setContentView(R.layout.activity_banner);
		
		// [Initialization]
		
		img_banner_close = (ImageView) findViewById(R.id.img_banner_close);
		progress_loading =  (ProgressBar) findViewById(R.id.progressBar5);
		img_banner = (ImageView) findViewById(R.id.img_banner); 
		
		
	
	
		
		// [Events]
		img_banner_close.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		{
			
			
			// Tapping the banner itself closes the screen, the same as the close icon.
			img_banner.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			});
		}
	}
	public void LoadBanner()
	{
	
		// [Image Height]
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// The measured size is stored in shared Global fields and used below as the Picasso target
		// size.
		Global.deviceHeight 	= metrics.heightPixels;
		Global.deviceWidth 		= metrics.widthPixels;
		
		try 
	{
			String banner_info = Global.ReadFileFromAppCache(BannerViewController.this, "banner_info");
			// A missing cache entry, invalid JSON or a missing "banner_image" key throws into the
			// catch below, which handles it as a failed load.
			JSONObject json = new JSONObject(banner_info);
			String banner_image = json.getString("banner_image");
		
			// With resize, centerCrop scales the image until it covers the whole display and trims
			// the overflow. For example, a 1000x1000 image on a 1080x1920 display becomes
			// 1920x1920 and is then cropped to 1080x1920 around its center.
			Picasso.with(this).load(banner_image).centerCrop().resize(Global.deviceWidth, Global.deviceHeight).into(img_banner, new Callback() 
			{
				
				@Override
				public void onSuccess() 
				{
					// Picasso calls these on the main thread after LoadBanner has returned, so
					// they reach the views through the outer instance.
					BannerViewController.this.progress_loading.setVisibility(View.INVISIBLE);
					
					
				}
				
				@Override
				public void onError() 
				{
					BannerViewController.this.progress_loading.setVisibility(View.INVISIBLE);
					// A failed download shows the same localized message as the catch below.
					Toast.makeText(BannerViewController.this, Global.keyValue(BannerViewController.this, "alert_error_loading_banner"), Toast.LENGTH_LONG).show();
				}
			});
		} 
		catch (Exception e) {
			progress_loading.setVisibility(View.INVISIBLE);
			Toast.makeText(BannerViewController.this, Global.keyValue(BannerViewController.this, "alert_error_loading_banner"), Toast.LENGTH_LONG).show();
		}	
	
	}
}
