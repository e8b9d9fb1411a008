/*
 * Shows one image full screen from Global.full_screen_image_link, downloaded over the network or
 * read from a local file. onCreate restores the language and reuses the banner layout. It makes
 * the image and the close icon finish the screen, measures the display and starts the Picasso
 * load, all in one pass. The bitmap arrives in the Target stored in image_target, which hides the
 * progress bar, switches the scale type and sets the bitmap. Every close fades when
 * Global.isAnimatedSwitching is set.
 */
package com.selsanor.vendor;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.MyImageViewEditing;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Locale;

public class FullScreenImageViewController extends FragmentActivity 
{
	//members
	private ImageView img_banner_close;
	/**
	 * The img_banner view from the layout is cast to MyImageViewEditing, so the view in
	 * activity_banner must be of that type for onCreate to succeed.
	 */
	private MyImageViewEditing img_banner;
	private ProgressBar progress_loading;
	// Picasso keeps only a weak reference to its target, so the screen holds the one it loads into.
	private Target image_target;
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		

		// The first back press closes the screen, and held-key repeats fall through to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			
			if(Global.isAnimatedSwitching)
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);   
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
		
		// Resuming only hides the keyboard here. The image is loaded once, in onCreate, and not on
		// every resume as in the banner screen.
		FullScreenImageViewController.this.getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		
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
    	resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
	
	
	
	
	@Override
	protected void onDestroy()
	{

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
		 Global.default_language_id = Global.ReadFileFromAppCache(this, "default_language_id");
		 Global.language_id = Global.ReadFileFromAppCache(this, "language_id");
			
			// The locale is applied before setContentView, and a null cached language makes the
			// Locale constructor throw.
			UpdateResources(new Locale(Global.app_language));
		
		// The banner screen's layout is reused, so the ids below are the same ones
		// BannerViewController looks up.
		setContentView(R.layout.activity_banner);
		
		// [Initialization]
		
		img_banner_close = (ImageView) findViewById(R.id.img_banner_close);
		progress_loading =  (ProgressBar) findViewById(R.id.progressBar5);
		img_banner = (MyImageViewEditing) findViewById(R.id.img_banner); 
		
		
	
	
		
		// [Events]
		img_banner_close.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
				
				if(Global.isAnimatedSwitching)
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);      
			}
		});
	
			
			
			img_banner.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					finish();
					
					if(Global.isAnimatedSwitching)
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);    
				}
			});
		
	
	
		// [Image Height]
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// The measured display size is the bounding box for the decoded bitmap in both load
		// branches.
		Global.deviceHeight 	= metrics.heightPixels;
		Global.deviceWidth 		= metrics.widthPixels;
		
		
		
			
				Global.ShowLog("full_screen_image_link = "+Global.full_screen_image_link);
				
			try 
			{
				// The progress bar is shown first and is hidden in onBitmapLoaded or the catch.
				// onBitmapFailed does nothing, so after a failed load it stays visible.
				progress_loading.setVisibility(View.VISIBLE);
				// CENTER_INSIDE applies only while loading; onBitmapLoaded switches it.
				img_banner.setScaleType(ScaleType.CENTER_INSIDE);
				// Any link starting with "http", including "https", is loaded from the network.
				// Anything else is treated as a file path. A null link throws into the catch,
				// which hides the progress bar and logs the error.
				if(Global.full_screen_image_link.startsWith("http"))
				{
				
					// NO_CACHE makes Picasso skip its memory cache for both reading and writing,
					// so an image whose content changed is fetched again. With resize,
					// centerInside fits the image inside the display without cropping. For
					// example, a 4000x3000 photo on a 1080x1920 display decodes to 1080x810, the
					// smaller ratio 0.27 applied to both sides.
					Picasso.with(this).load(Global.full_screen_image_link).memoryPolicy(MemoryPolicy.NO_CACHE).resize(Global.deviceWidth, Global.deviceHeight).centerInside().into(image_target = new Target() {
						
						@Override
						public void onPrepareLoad(Drawable placeholder) {
							
						}
						
						@Override
						public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
							// Picasso calls this on the main thread after onCreate has returned.
							FullScreenImageViewController.this.progress_loading.setVisibility(View.INVISIBLE);
							// MATRIX makes the view draw the bitmap through its image matrix
							// instead of a fixed scale rule.
							FullScreenImageViewController.this.img_banner.setScaleType(ScaleType.MATRIX) ;
							FullScreenImageViewController.this.img_banner.setImageBitmap(bitmap);
						}
						
						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							
						}
					});			       
					
				
				}
				else
				{
					File img_file = new File(Global.full_screen_image_link);
					// When the file does not exist, nothing is loaded and no message is shown, and
					// the progress bar made visible above stays on screen.
					if(img_file.exists())
					{
							// This branch mirrors the network one and loads from the File with the
							// same cache policy, size and Target handling.
							Picasso.with(this).load(img_file).memoryPolicy(MemoryPolicy.NO_CACHE).resize(Global.deviceWidth, Global.deviceHeight).centerInside().into(image_target = new Target() {
								
								@Override
								public void onPrepareLoad(Drawable placeholder) {
									
								}
								
								@Override
								public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
									FullScreenImageViewController.this.progress_loading.setVisibility(View.INVISIBLE);
									FullScreenImageViewController.this.img_banner.setScaleType(ScaleType.MATRIX) ;
									FullScreenImageViewController.this.img_banner.setImageBitmap(bitmap);
								}
							
								
								@Override
								public void onBitmapFailed(Drawable errorDrawable) {
									
								}
							});		   
										
					}						
				}
			
			
			} 
			catch (Exception e) {
				progress_loading.setVisibility(View.INVISIBLE);
				// Only a log line records the failure; no toast is shown and the screen stays
				// open.
				Global.ShowLog("full_screen_image-error = " + e.getMessage());
			}
	
		
	}

}
