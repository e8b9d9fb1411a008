/*
 * Shows and edits the vendor's profile inside the slide-menu screen. The profile comes from the
 * cached "profile_data" JSON or, when that is empty, from a "get_user_profile" request, and
 * ParseService fills the views from it. Picking a photo or ID image goes through
 * CheckPermissionCamera, OpenForImage and onActivityResult, and SaveImage writes the scaled
 * picture into the ".settings" folder, which SaveImageHandler then shows. The update button builds
 * the "do_update_vendor" request in obj, writes info.json and zips the folder; 400 ms later
 * ZipHandler calls UploadProgressbar, whose reply goes to ParseResponse, which caches the new
 * profile and language and restarts the menu activity.
 */
package com.selsanor.vendor.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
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
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.ion.Ion;
import com.selsanor.vendor.ChangePasswordViewController;
import com.selsanor.vendor.R;
import com.selsanor.vendor.SlideMenuViewController;
import com.selsanor.vendor.custom.ApiCrypter;
import com.selsanor.vendor.custom.CircleTransform;
import com.selsanor.vendor.custom.Compress;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

public class SettingsFragment extends Fragment {

	private ImageView img_profile_image, img_bank_iban, img_language;
	/**
	 * Static, so it outlives this fragment instance. onCreateView sets it from Global.language_id,
	 * ParseService overwrites it with the server value, and the language button toggles it. It is
	 * sent as "profile_language_id" with the next update.
	 */
	private static String profile_language_id = "";

	/**
	 * Value views are filled by ParseService; labels get their text from Global.keyValue in
	 * onCreateView.
	 */
	private TextView lbl_profile_name, txt_profile_name, lbl_contact_number, txt_contact_number, lbl_version_info, lbl_address, txt_address,
	lbl_national_iqama,txt_national_iqama, lbl_bank_name, lbl_bank_iban, lbl_nationality, txt_nationality, lbl_city, txt_city;
	/**
	 * Caption above img_bank_iban, which shows the picture stored as "nic_image.jpg".
	 */
	private TextView lbl_image_bank_iban;
	private Button btn_change_password, btn_update_profile;
	private EditText txt_bank_name, txt_bank_iban;

	/**
	 * The update request. The update click replaces it, and ZipHandler reads it 400 ms later
	 * through obj.toString(), so it must be built before that delayed message fires.
	 */
	private JSONObject obj = new JSONObject();

	/**
	 * Request of the newer upload path; CancelUpload sets it to null.
	 */
	private AsyncHttpPost uploading;

	/**
	 * The ".settings" folder under the temp store folder. It is rebuilt before each use because
	 * several callbacks run independently of each other.
	 */
	private File resources = null;
	/**
	 * Upload progress dialog. It can be cancelled but not dismissed by an outside touch, and
	 * cancelling it calls CancelUpload.
	 */
	private ProgressDialog cancelDialog;
	private Compress _compress = null;

	/**
	 * Futures of the two upload paths. CancelUpload picks one by Global.is_old_upload_method.
	 */
	private Future<String> uploading_ion;
	private Future<String> uploading_post;
	private WebService mWebService;
	/**
	 * mCallback handles the reply to an update sent without a zip; mCallbackGetProfile handles the
	 * reply to "get_user_profile".
	 */
	private WebService.myCallback mCallback;
	private WebService.myCallback mCallbackGetProfile;

	/**
	 * Absolute path of settings.zip. It is reset in onCreateView and set by the update click
	 * before ZipHandler uses it.
	 */
	private String zip_path = "";
	/**
	 * Set only when encryption is on. The upload callbacks decrypt the reply with this same
	 * instance.
	 */
	private ApiCrypter mcrypt;

	@Override
	public void onDestroyView() {

		Global.ReleaseMemoryOnDestory();

		super.onDestroyView();
	}

	/**
	 * Sets the default locale and pushes a Configuration carrying only that locale into this
	 * fragment's Resources, so that later resource lookups use the chosen language.
	 */
	private void UpdateResources(Locale locale) {
		Global.ChangeAppFontFromLanguage();
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;

		Resources resources = getResources();
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The three language values are read from the app cache on every view creation, so the
		// values ParseResponse stores before it restarts the activity are picked up here.
		Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
		Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
		Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");

		// Language data is loaded from the cache only while the in-memory copy is empty.
		if(Global.language_data.equalsIgnoreCase("")) {
			Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
		}

		// The parsed language object is rebuilt only when its text form is shorter than 10
		// characters, for example an empty object "{}" (2 characters).
		if(Global.languageObj.toString().length() < 10) {

			Global.languageObj = Global.getLanguage(Global.language_data);
		}

		// Runs before inflate, so the layout and the resources it uses are resolved in the new
		// locale.
		UpdateResources(new Locale(Global.app_language));

		View view = inflater.inflate(R.layout.fragment_settings,
				container, false);

		Global.controllerName = "SettingsFragment";
		Global.isBackFunctionally = false;
		Global.device_back_tag = "";

		// The header views are statics of SlideMenuViewController, so the host activity must
		// already have created them.
		SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "settings"));
		Global.UpdateHeadingLines();
		SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
		SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
		SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);

		// Swiping the drawer open is allowed only when finger gestures are enabled. Otherwise the
		// drawer stays locked closed and opens only through btn_left.
		if(Global.isFingerGestureEnable) {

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
		SlideMenuViewController.btn_left.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {

				SlideMenuViewController.mDrawerLayout.openDrawer(SlideMenuViewController.layout_menu);
			}
		});

		///////////////////////////////////////////////////////

		profile_language_id = Global.language_id;
		zip_path = "";
		// Clears images left in ".settings" by an earlier visit. Otherwise info.json would report
		// them, because it lists files only by whether they exist.
		DeleteAll();

		img_profile_image = (ImageView) view.findViewById(R.id.img_profile_image);
		img_language = (ImageView) view.findViewById(R.id.img_language);
		lbl_profile_name = (TextView) view.findViewById(R.id.lbl_profile_name);
		txt_profile_name = (TextView) view.findViewById(R.id.txt_profile_name);
		lbl_contact_number = (TextView) view.findViewById(R.id.lbl_contact_number);
		txt_contact_number = (TextView) view.findViewById(R.id.txt_contact_number);
		lbl_version_info = (TextView) view.findViewById(R.id.lbl_version_info);
		lbl_address = (TextView) view.findViewById(R.id.lbl_address);
		txt_address = (TextView) view.findViewById(R.id.txt_address);
		lbl_national_iqama = (TextView) view.findViewById(R.id.lbl_national_iqama);
		txt_national_iqama = (TextView) view.findViewById(R.id.txt_national_iqama);
		lbl_bank_name = (TextView) view.findViewById(R.id.lbl_bank_name);
		lbl_bank_iban = (TextView) view.findViewById(R.id.lbl_bank_iban);
		lbl_nationality = (TextView) view.findViewById(R.id.lbl_nationality);
		txt_nationality = (TextView) view.findViewById(R.id.txt_nationality);
		lbl_city = (TextView) view.findViewById(R.id.lbl_city);
		txt_city = (TextView) view.findViewById(R.id.txt_city);
		lbl_image_bank_iban = (TextView) view.findViewById(R.id.lbl_image_bank_iban);
		img_bank_iban = (ImageView) view.findViewById(R.id.img_bank_iban);
		img_bank_iban.setTag("");
		btn_change_password = (Button) view.findViewById(R.id.btn_change_password);
		btn_update_profile = (Button) view.findViewById(R.id.btn_update_profile);
		txt_bank_name = (EditText) view.findViewById(R.id.txt_bank_name);
		txt_bank_iban = (EditText) view.findViewById(R.id.txt_bank_iban);

		Global.SetView(getActivity(), lbl_profile_name, true);
		Global.SetView(getActivity(), txt_profile_name, false);
		Global.SetView(getActivity(), lbl_contact_number, true);
		Global.SetView(getActivity(), txt_contact_number, false);
		Global.SetView(getActivity(), lbl_address, true);
		Global.SetView(getActivity(), txt_address, false);
		Global.SetView(getActivity(), lbl_national_iqama, true);
		Global.SetView(getActivity(), txt_national_iqama, false);
		Global.SetView(getActivity(), lbl_bank_name, true);
		Global.SetView(getActivity(), lbl_bank_iban, true);
		Global.SetView(getActivity(), lbl_nationality, true);
		Global.SetView(getActivity(), txt_nationality, false);
		Global.SetView(getActivity(), lbl_city, true);
		Global.SetView(getActivity(), txt_city, false);
		Global.SetView(getActivity(), txt_bank_name, false);
		Global.SetView(getActivity(), txt_bank_iban, false);
		Global.SetView(getActivity(), lbl_image_bank_iban, true);
		Global.SetView(getActivity(), btn_change_password, true);
		Global.SetView(getActivity(), btn_update_profile, true);

		try {

			// Only the numeric versionCode is shown. Any failure here leaves the version label as
			// inflated.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			int version = pInfo.versionCode;

			lbl_version_info.setText(Global.keyValue(getActivity(), "current_version")+" "+version);

		} catch(Exception e) {}

		// Each label and its input share one language key, used once as text and once as hint.
		lbl_profile_name.setText(Global.keyValue(getActivity(), "hint_name"));
		txt_profile_name.setHint(Global.keyValue(getActivity(), "hint_name"));

		lbl_contact_number.setText(Global.keyValue(getActivity(), "phone_number"));
		txt_contact_number.setHint(Global.keyValue(getActivity(), "phone_number"));

		lbl_address.setText(Global.keyValue(getActivity(), "hint_address"));
		txt_address.setHint(Global.keyValue(getActivity(), "hint_address"));

		lbl_national_iqama.setText(Global.keyValue(getActivity(), "national_iqama_number"));
		txt_national_iqama.setHint(Global.keyValue(getActivity(), "national_iqama_number"));

		lbl_bank_name.setText(Global.keyValue(getActivity(), "bank_name"));
		txt_bank_name.setHint(Global.keyValue(getActivity(), "bank_name"));

		lbl_bank_iban.setText(Global.keyValue(getActivity(), "bank_iban"));
		txt_bank_iban.setHint(Global.keyValue(getActivity(), "bank_iban"));

		lbl_nationality.setText(Global.keyValue(getActivity(), "nationality"));
		txt_nationality.setHint(Global.keyValue(getActivity(), "nationality"));

		lbl_city.setText(Global.keyValue(getActivity(), "hint_city"));
		txt_city.setHint(Global.keyValue(getActivity(), "hint_city"));

		btn_change_password.setText(Global.keyValue(getActivity(), "change_password"));
		btn_update_profile.setText(Global.keyValue(getActivity(), "update_profile"));

		lbl_image_bank_iban.setText(Global.keyValue(getActivity(), "id_image"));

		///////////////////////////////////////////////////////////////////

		mCallback = new WebService.myCallback() {

			// Reply to an update that was sent as a plain request because no zip existed.
			@Override
			public void onServiceResponse(String responseJson) {

				Global.ShowLog("responseJson = " + responseJson);
				ParseResponse(responseJson);
			}
		};

		mCallbackGetProfile = new WebService.myCallback() {

			@Override
			public void onServiceResponse(String responseJson) {

				Global.ShowLog("responseJson = " + responseJson);

				try {

					// A reply without "response", "message" or "data" throws and is dropped
					// silently.
					JSONObject jsonParent = new JSONObject(responseJson);

					// Stored in WebService statics, so other screens can read the last response
					// and message.
					WebService.response = jsonParent.getString("response");
					WebService.message = jsonParent.getString("message");

					if(WebService.response.equalsIgnoreCase("success")) {

						String data = jsonParent.getString("data");

						// Cached before parsing, so the next onCreateView finds the profile and
						// skips the request.
						Global.StoreFileToAppCache(getActivity(), data, "profile_data");
						ParseService(data);

					} else {
						// service error

						Global.ServiceResponseError(
								getActivity());
					}

				} catch (Exception e) {
				}
			}
		};

		///////////////////////////////////////////////////////////////

		String profile_data = Global.ReadFileFromAppCache(getActivity(), "profile_data");

		Global.ShowLog("profile_data = "+profile_data);

		// The profile is requested when the cache is empty or holds the literal text "null"; any
		// other cached text is parsed directly.
		if(profile_data.equalsIgnoreCase("")
				|| profile_data.equalsIgnoreCase("null")) {

			try { 

				JSONObject obj = new JSONObject();
				obj.put("action", "get_user_profile");
				obj.put("user_id", Global.user_id);
				obj.put("language_id", Global.language_id);
				obj.put("default_language_id", Global.default_language_id);

				// The request goes to WebService with mCallbackGetProfile as its callback. A JSON
				// error while building it means no request is sent.
				mWebService = new WebService(getActivity(), obj.toString(), mCallbackGetProfile, false, null);

			} catch (Exception jk){}

		} else {

			ParseService(profile_data);
		}

		///////////////////////////////////////////////////////////////////

		btn_change_password.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Global.HideKeyBoard(getActivity(), btn_change_password);

				Intent goNext = new Intent();
				// CLEAR_TOP removes any ChangePasswordViewController already above in the back
				// stack before the new one starts.
				goNext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				goNext.setClass(getActivity(), ChangePasswordViewController.class);
				startActivity(goNext);

				if(Global.isAnimatedSwitching) {

					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});

		btn_update_profile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Global.HideKeyBoard(getActivity(), btn_update_profile);

                // The device token is sent with every update, read from the app cache at click
                // time.
                String device_token = Global.ReadFileFromAppCache(
                        getActivity(), "device_token");

				File file = new File(Environment.getExternalStorageDirectory(),
						getString(R.string.temp_store_folder));
				if (!file.exists())
					file.mkdir();

				resources = new File(file, ".settings");
				if (!resources.exists())
					resources.mkdir();

				// These names must match the Global.image_file_name values set by the two image
				// clicks, because info.json reports each file by whether it exists.
				File file_image = new File(resources, "profile_image.jpg");
				File file_nic_image = new File(resources, "nic_image.jpg");

				try {

					// Each click replaces obj. The old and new passwords come from Global, and
					// notifications are always sent as "Y".
					obj = new JSONObject();
					obj.put("action", "do_update_vendor");
					obj.put("user_id", Global.user_id);
					obj.put("language_id", Global.language_id);
					obj.put("default_language_id", Global.default_language_id);
					obj.put("device_token", device_token);
					obj.put("old_user_password", Global.old_password);
					obj.put("user_password", Global.new_password);
					obj.put("phone_notification_enabled", "Y");
					obj.put("bank_iban", txt_bank_iban.getText().toString());
					obj.put("bank_name", txt_bank_name.getText().toString());
					obj.put("profile_language_id", profile_language_id);

                    // The result has this shape:
                    // {"files":{"profile_image":..,"nic_image":..,"vehicle_no_image":"","vehicle_reg_image":""}}.
                    // For example, with only an ID picture taken, profile_image is "" and
                    // nic_image is "nic_image.jpg".
                    JSONObject file_json = new JSONObject();
                    JSONObject files = new JSONObject();

                    if (file_image.exists()) {
                        files.put("profile_image", file_image.getName());
                    } else {
                        files.put("profile_image", "");
                    }

                    if (file_nic_image.exists()) {
                        files.put("nic_image", file_nic_image.getName());
                    } else {
                        files.put("nic_image", "");
                    }

                    files.put("vehicle_no_image", "");
                    files.put("vehicle_reg_image", "");

                    file_json.put("files", files);

                    File info_file = new File(resources, "info.json");

                    Global.StoreFileInPath(file_json.toString(), info_file);

					// The zip sits beside ".settings" as <temp folder>/settings.zip. It is
					// therefore not listed into itself, and DeleteAll does not remove it.
					File zip_file = new File(file, "settings");
					zip_path = zip_file.getAbsolutePath()+".zip";

					Global.ShowLog("zip_path = "+zip_path);
					Global.ShowLog("file_json = "+file_json.toString());

					// Lists info.json plus whichever image files exist.
					File[] children = resources.listFiles();
					// A folder that cannot be made or read (no storage permission) lists nothing,
					// so the update still goes out, without images.
					if (children == null)
						children = new File[0];
					String file_str[] = new String[children.length];

					for (int i=0; i < children.length; i++) {
						file_str[i] = children[i].getAbsolutePath();
					}

					// Compress receives absolute paths and writes the archive to zip_path.
					_compress = new Compress(file_str, zip_path);
					_compress.zip();

					// The Handler is made on the main thread inside the click, so the upload
					// starts there 400 ms later through ZipHandler with message 1.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() { 

						@Override
						public void run() { 

							Message msg = new Message();
							msg.what = 1;

							ZipHandler.sendMessage(msg);
						} 
					}, 400);

				} catch (Exception e) {
				}
			}
		});

		img_profile_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Global.HideKeyBoard(getActivity(), img_profile_image);

				// The size limit and file name are shared Global state. onActivityResult and
				// SaveImageHandler read them later, and the name decides which view receives the
				// picture.
				Global.capture_image_width_height = 700;
				Global.image_file_name = "profile_image.jpg";
				CheckPermissionCamera();
			}
		});

		img_bank_iban.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Global.HideKeyBoard(getActivity(), img_bank_iban);

				Global.capture_image_width_height = 700;
				Global.image_file_name = "nic_image.jpg";
				CheckPermissionCamera();
			}
		});

		////////////////////////////////////////////////////

		return view;
	}

	/**
	 * Fills the views from a profile JSON string. The two images are loaded from the network only
	 * when their value starts with "http"; otherwise a bundled drawable is shown. A missing key
	 * throws and skips every step after it. For example, with no "nic_image" key none of the text
	 * fields are set. SetLanguageViews and the language button listener sit outside the try, so
	 * they still run.
	 */
	public void ParseService(String service) {

		try {

			JSONObject profile = new JSONObject(service);

			String profile_image = profile.getString("profile_image");
			String nic_image = profile.getString("nic_image");

			Global.ShowLog("profile_image = "+profile_image);
			Global.ShowLog("nic_image = "+nic_image);

			// Profile picture: cropped to a circle in a 150 dp square, with the avatar as
			// placeholder and again as the fallback on error. NO_CACHE makes Picasso skip its
			// memory cache.
			if(profile_image.startsWith("http")) {

				Picasso.with(getActivity())
						.load(profile_image)
						.transform(new CircleTransform())
						.memoryPolicy(MemoryPolicy.NO_CACHE)
						.placeholder(R.drawable.img_avatar)
						.resize(Global.dpToPx(150), Global.dpToPx(150))
						.centerInside()
						.into(img_profile_image, new Callback() {

							@Override
							public void onSuccess() {

							}

							@Override
							public void onError() {

								Picasso.with(getActivity())
										.load(R.drawable.img_avatar)
										.memoryPolicy(MemoryPolicy.NO_CACHE)
										.resize(Global.dpToPx(150), Global.dpToPx(150))
										.centerInside()
										.into(img_profile_image);
							}
						});

			} else {

				Picasso.with(getActivity())
						.load(R.drawable.img_avatar)
						.memoryPolicy(MemoryPolicy.NO_CACHE)
						.resize(Global.dpToPx(150), Global.dpToPx(150))
						.centerInside()
						.into(img_profile_image);
			}

			// ID picture: 250 x 170 dp, with a progress placeholder and the dummy ID drawable as
			// fallback.
			if(nic_image.startsWith("http")) {

				Picasso.with(getActivity())
						.load(nic_image)
						.memoryPolicy(MemoryPolicy.NO_CACHE)
						.placeholder(R.drawable.progress_animation)
						.resize(Global.dpToPx(250), Global.dpToPx(170))
						.centerInside()
						.into(img_bank_iban, new Callback() {

							@Override
							public void onSuccess() {
							}

							@Override
							public void onError() {

								Picasso.with(getActivity())
										.load(R.drawable.img_id_image_dummy)
										.memoryPolicy(MemoryPolicy.NO_CACHE)
										.resize(Global.dpToPx(250), Global.dpToPx(170))
										.centerInside()
										.into(img_bank_iban);
							}
						});

			} else {

				Picasso.with(getActivity())
						.load(R.drawable.img_id_image_dummy)
						.memoryPolicy(MemoryPolicy.NO_CACHE)
						.resize(Global.dpToPx(250), Global.dpToPx(170))
						.centerInside()
						.into(img_bank_iban);
			}

			txt_profile_name.setText(profile.getString("profile_name"));
			txt_contact_number.setText(profile.getString("contact_number"));
			txt_address.setText(profile.getString("address"));

			txt_national_iqama.setText(profile.getString("national_id_number"));
			txt_bank_name.setText(profile.getString("bank_name"));
			txt_bank_iban.setText(profile.getString("bank_iban"));

			txt_nationality.setText(profile.getString("nationality_name"));
			// The nationality and city ids are kept in the view tags, next to the names shown.
			txt_nationality.setTag(profile.getString("nationality_id"));

			txt_city.setText(profile.getString("city_name"));
			txt_city.setTag(profile.getString("city_id"));

			// The server's language replaces the one copied from Global.language_id in
			// onCreateView.
			profile_language_id = profile.getString("profile_language_id");

		} catch (Exception e) {

			Global.ShowLog("settings-error = "+e.getMessage());
		}

		SetLanguageViews();

		// The listener is set again on every ParseService call. A tag of "2" switches to "1", and
		// any other tag switches to "2". For example, "1" becomes "2" and shows btn_en. The choice
		// only takes effect on the server with the next update.
		img_language.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Global.HideKeyBoard(getActivity(), img_language);

				if(img_language.getTag().toString().equalsIgnoreCase("2")) {

					profile_language_id = "1";
				} else {

					profile_language_id = "2";
				}

				SetLanguageViews();
			}
		});
	}

	/**
	 * Id "2" shows btn_en and any other id shows btn_ar. The tag mirrors the id so the toggle can
	 * read the current value.
	 */
	public void SetLanguageViews() {

		Global.ShowLog("profile_language_id = "+profile_language_id);

		if(profile_language_id.equalsIgnoreCase("2")) {

			img_language.setImageResource(R.drawable.btn_en);
		} else {

			img_language.setImageResource(R.drawable.btn_ar);
		}

		img_language.setTag(profile_language_id);
	}

	////////////////////////////////////////////////////////////

	public void CheckPermissionCamera() {

		try {

			// Runtime permissions exist from API 23. When camera permission is missing, this call
			// only requests it and does not open the chooser. Any exception falls back to opening
			// the chooser.
			if(Build.VERSION.SDK_INT > 22) {

				if(!checkIfAlreadyhavePermissionCamera()) {

					requestForSpecificPermissionCamera();

				} else {

					OpenForImage();
				}

			} else {

				OpenForImage();
			}

		} catch(Exception e) {

			OpenForImage();
		}
	}

	/**
	 * Returns whether the camera permission is already granted
	 */
	private boolean checkIfAlreadyhavePermissionCamera() {

		// Only CAMERA is checked. The storage permissions are requested alongside it, but only
		// while camera permission is missing.
		int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
		if (result == PackageManager.PERMISSION_GRANTED) {

			return true;

		} else {

			return false;
		}
	}

	private void requestForSpecificPermissionCamera() {

		// Request code 101 asks for both storage permissions and the camera together.
		ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
	}

	////////////////////////////////////////////////////////////

	public void OpenForImage() {

		Global.ShowLog("OpenForImage");

		// The folder must exist before the camera is told to write into it.
		File file = new File(Environment.getExternalStorageDirectory(),
				getString(R.string.temp_store_folder));
		if (!file.exists())
			file.mkdir();

		resources = new File(file, ".settings");
		if (!resources.exists())
			resources.mkdir();

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), Global.dialog_theme);

		alert.setCancelable(true);

		alert.setPositiveButton(Global
				.keyValue(getActivity(), "camera"),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int which) {

						dialog.dismiss();

						try {
							StrictMode
							.setVmPolicy(new StrictMode.VmPolicy.Builder()
							.build());
						} catch (Exception e) {
							Global.ShowLog("StrictMode-error = "+e.getMessage());
						}

						try {

							Intent intent = new Intent();
							intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

							// The empty target file is created in advance. The camera writes the
							// full photo into it through EXTRA_OUTPUT, and onActivityResult reads
							// it back from the same path with request code 105.
							File photo = new File(resources,
									Global.image_file_name);

							Global.ShowLog("image file = "+photo.getAbsolutePath());

							if (!photo.exists())
								photo.createNewFile();

							Global.imageUri = Uri
									.fromFile(photo);

							Global.ShowLog("Global.imageUri = "+Global.imageUri);

							try {
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Global.imageUri);
							}
							catch(Exception e) {

								Global.ShowLog("uri-error = "+e.getMessage());
							}

							startActivityForResult(intent, 105);

						} catch (Exception e) {

							Global.ShowLog("image file-error = "+e.getMessage());
						}
					}
				});

		alert.setNegativeButton(Global
				.keyValue(getActivity(),
						"choose_from_gallery"),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int which) {

						dialog.dismiss();

						try {
							// Gallery pick with request code 110. The chosen Uri comes back in the
							// result Intent.
							Intent intent = new Intent(
									Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

							startActivityForResult(intent, 110);

						} catch (Exception e) {
						}
					}
				});

		alert.show();
	}

	/**
	 * Decodes the file so that its longer side is at most height_width, then turns it upright
	 * according to its EXIF orientation.
	 */
	public Bitmap GetBitmap(File image_file, int height_width)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A 16 KB decode buffer is reused while reading the file.
		options.inTempStorage = new byte[16 * 1024];
		options.inPurgeable = true;

		// The photo is read at the largest power-of-two reduction whose longer side still reaches
		// height_width, so a large camera photo does not run out of memory. A file that cannot be
		// read as a picture gives null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image_file.getAbsolutePath(), options);
		// Worked example: a 4000 x 3000 photo with height_width 700. 4000/2 = 2000 and 4000/4 =
		// 1000 are both at least 700, but 4000/8 = 500 is not, so inSampleSize stops at 4 and the
		// decode gives about 1000 x 750.
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= height_width)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(image_file.getAbsolutePath(), options);
		if (bitmap == null)
			return null;

		int o_width =  bitmap.getWidth();
		int o_height =  bitmap.getHeight();

		Global.ShowLog("o_width = "+o_width+" , o_height = "+o_height);

		//////////////////////////////

		float ratio;

		// Continuing the example: ratio = 1000/700 ≈ 1.43, so the bitmap becomes 700 x 525. A
		// square picture takes the portrait branch. A picture already smaller than the limit is
		// kept as decoded.
		if(o_width > o_height) {

			// landscape

			if(o_width >= height_width) {

				ratio = (float)o_width / (float)height_width;
				bitmap = Bitmap.createScaledBitmap(bitmap, height_width, Math.round((float)o_height / ratio), false);
			}

		} else {

			// portrait

			if(o_height >= height_width) {

				ratio = (float)o_height / (float)height_width;
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.round((float)o_width / ratio), height_width, false);
			}
		}

		o_width =  bitmap.getWidth();
		o_height =  bitmap.getHeight();

		Global.ShowLog("o_width = "+o_width+" , o_height = "+o_height);

		//////////////////////////////

		try {

			// Orientation is read from the original file, and rotation is applied after scaling.
			// 90 and 270 swap the sides, so 700 x 525 becomes 525 x 700. Any other orientation
			// value leaves rotate at 0.
			ExifInterface exif = null;
			exif = new ExifInterface(image_file.getAbsolutePath());

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			int rotate = 0;

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			}

			Global.ShowLog("rotate = "+rotate);

			if(rotate != 0) {

				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				// Setting pre rotate
				Matrix mtx = new Matrix();
				mtx.preRotate(rotate);

				// Rotating Bitmap
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
			}

			exif.saveAttributes();

		} catch (Exception e) {
		}

		// An EXIF read failure returns the scaled bitmap without rotation.
		return bitmap;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Global.ShowLog("requestCode = "+requestCode);

		// A cancelled camera or gallery leaves the fragment unchanged.
		if (resultCode != Activity.RESULT_OK) return;

		//////////////////////////////////////////////////////////////////

		File file = new File(Environment.getExternalStorageDirectory(),
				getString(R.string.temp_store_folder));
		if (!file.exists())
			file.mkdir();

		resources = new File(file, ".settings");
		if (!resources.exists())
			resources.mkdir();

		//////////////////////////////////////////////////////////////////

		if(requestCode == 105){

			// Camera result: GetBitmap already limits the size, so ScaleBitmap normally leaves it
			// as is. SaveImage then overwrites the same file with the compressed result. If the
			// file cannot be decoded, GetBitmap gives null, ScaleBitmap turns that into null, and
			// SaveImage's write fails without changing the file.
			Global.selectedBitmap = GetBitmap(new File(resources, Global.image_file_name), Global.capture_image_width_height);
			Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap, Global.capture_image_width_height);
			SaveImage(new File(resources, Global.image_file_name).getAbsolutePath());


		} else if (requestCode == 110) {

			// Gallery result: the picture is decoded at full size, with no sampling and no EXIF
			// rotation, and then limited by ScaleBitmap to the capture size.
			String path = getPathFromCameraData(data, getActivity());

			Global.ShowLog("path = "+path);

			Global.selectedBitmap = BitmapFactory.decodeFile(path);
			// A provider that gives no file path (or an unreadable one): the picture is read from its URI.
			if (Global.selectedBitmap == null) {
				try {
					InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
					Global.selectedBitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {}
			}
			Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap, Global.capture_image_width_height);
			SaveImage(new File(resources, Global.image_file_name).getAbsolutePath());
		}
	}

	public static String getPathFromCameraData(Intent data, Context context) {
		// Static and stateless: it only asks the content resolver for the DATA column of the
		// picked Uri.
		Uri selectedImageUri = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver()
				.query(selectedImageUri, filePathColumn, null, null, null);
		// No cursor, no row or no DATA column gives no path (null).
		if (cursor == null)
			return null;
		boolean hasRow = cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
		cursor.close();
		return picturePath;
	}

	/**
	 * Shrinks the bitmap so its longer side equals height_width, keeping the aspect ratio. Smaller
	 * bitmaps are returned unchanged as the same object, and a null input ends in the catch and
	 * gives null. Example: 1200 x 1600 with limit 700 gives ratio 1600/700 ≈ 2.29, so width
	 * round(1200/2.29) = 525 and the result is 525 x 700. Here a square takes the first branch,
	 * with the same outcome.
	 */
	public Bitmap ScaleBitmap(Bitmap originalImage, int height_width)
	{
		Bitmap scaledBitmap = null;

		try {

			int originalWidth = originalImage.getWidth();
			int originalHeight = originalImage.getHeight();

			Global.ShowLog("orignal_main_size = "+originalWidth+"x"+originalHeight+" , height_width = "+height_width);

			float ratio;
			if (originalHeight <= originalWidth) {

				ratio = (float) originalWidth / (float) height_width;
				if(originalWidth >= height_width) {

					scaledBitmap = Bitmap.createScaledBitmap(originalImage, height_width, Math.round((float) originalHeight / ratio), false);
				} else
					scaledBitmap = originalImage;
			} else {

				ratio = (float) originalHeight / (float) height_width;

				if(originalHeight >= height_width) {

					scaledBitmap = Bitmap.createScaledBitmap(originalImage, Math.round((float) originalWidth / ratio), height_width, false);
				} else
					scaledBitmap = originalImage;
			}

		} catch(Exception e) {

			scaledBitmap = null;
		}

		return scaledBitmap;
	}

	///////////////////////////////////////////////////////////////////////

	// save image to disk
	public void SaveImage(final String OutPutFilePath) {
		try {
			Runnable r = new Runnable() {

				@Override
				public void run() throws OutOfMemoryError {

					try {

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Format and quality come from Global, and the bytes are built in memory
						// before the file is opened.
						Global.selectedBitmap.compress(Global.bitmapCompressFormate, Global.bitmapSaveQuality, baos);
						byte[] byteArray = baos.toByteArray();

                        File f = new File(OutPutFilePath);

						f.createNewFile();
						// FileOutputStream replaces any earlier contents, so a new pick overwrites
						// the old picture of the same name.
						FileOutputStream fo = new FileOutputStream(f);
						fo.write(byteArray);
						fo.close();

					} catch (Exception e) {
					}

					Message msg = new Message();
					msg.what = 1;
					SaveImageHandler.sendMessage(msg);
				}
			};
			new Thread(null, r, "thread").start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Created with the no-argument Handler constructor when the fragment is built, so it runs on
	 * that thread's looper and may touch views. It reloads the saved file from disk, and
	 * Global.image_file_name picks the target view. Any other name shows nothing.
	 */
	public Handler SaveImageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {

                try {

					File file = new File(Environment.getExternalStorageDirectory(),
							getString(R.string.temp_store_folder));
					if (!file.exists())
						file.mkdir();

					resources = new File(file, ".settings");
					if (!resources.exists())
						resources.mkdir();

                    File selected_photo = new File(resources, Global.image_file_name);

                    Global.ShowLog("selected_photo = " + selected_photo.getName() + " , exists " + selected_photo.exists());

                    if (selected_photo.exists()) {

                        if (Global.image_file_name.equalsIgnoreCase("profile_image.jpg")) {

                            Picasso.with(getActivity())
                                    .load(selected_photo)
                                    .transform(new CircleTransform())
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.img_avatar)
                                    .resize(Global.dpToPx(150), Global.dpToPx(150))
                                    .centerInside()
                                    .into(img_profile_image, new com.squareup.picasso.Callback() {

                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onError() {

                                            Picasso.with(getActivity())
                                                    .load(R.drawable.img_avatar)
                                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                                    .resize(Global.dpToPx(150), Global.dpToPx(150))
                                                    .centerInside()
                                                    .into(img_profile_image);
                                        }
                                    });

                        } else if(Global.image_file_name.equalsIgnoreCase("nic_image.jpg")) {

                            Picasso.with(getActivity())
                                    .load(selected_photo)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.progress_animation)
                                    .resize(Global.dpToPx(250), Global.dpToPx(170))
                                    .centerInside()
                                    .into(img_bank_iban);
                        }
                    }

                } catch (Exception e) {

                }

				super.handleMessage(msg);
			}
		}
	};


	//////////////////////////////////////////////////////////////////////

	public Handler ZipHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {

				UploadProgressbar(new File(zip_path), obj.toString());

				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Cancels the future of whichever upload path Global.is_old_upload_method selects when cancel
	 * is pressed. An exception, for example when no upload was started, is ignored.
	 */
	void CancelUpload()
	{
		boolean is_old_upload_method = Global.is_old_upload_method;

		try
		{
			if(is_old_upload_method)
			{
				uploading_ion.cancel();
				uploading_ion = null;
			}
			else
			{
				uploading_post.cancel();
				uploading = null;
			}
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Sends the zip and the request as a multipart POST, or sends the request alone through
	 * WebService when the zip file does not exist. Both paths end in ParseResponse.
	 */
	public void UploadProgressbar(File imageFile, String request)
	{
		Global.ShowLog("imageFile = " + imageFile.getAbsolutePath());
		Global.ShowLog("request length = " + request.length());


		if(imageFile.exists()) {

			if(WebService.isEncryptDecrypt) {

				mcrypt = new ApiCrypter();

				try {

					// Encoding chain: UTF-8 bytes, then Base64, then ApiCrypter encryption, then
					// hex text. If any step throws, the request is sent unencrypted.
					String base64_string = Base64.encodeToString(request.getBytes("UTF-8"), Base64.DEFAULT);

					request = ApiCrypter.bytesToHex(mcrypt.encrypt(base64_string));

				} catch (Exception e) { }
			}

			Global.ShowLog("request length = " + request.length());
			Global.ShowLog("imageFile.exists = " + imageFile.exists());

			cancelDialog = new ProgressDialog(getActivity(), Global.dialog_theme);
			cancelDialog.setCanceledOnTouchOutside(false);
			cancelDialog.setCancelable(true);
			cancelDialog.setMessage(Global.keyValue(getActivity(), "alert_please_wait"));
			cancelDialog.setMax(100);
			cancelDialog.setIndeterminate(false);
			cancelDialog
			.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					CancelUpload();
				}
			});

			// The progress dialog shows the progress and maximum values with this format.
			cancelDialog.setProgressNumberFormat("%1d KB / %2d KB");

			cancelDialog.show();

			try {

				boolean is_old_upload_method = Global.is_old_upload_method;

				if(is_old_upload_method) {

					// The timeout is 2000 * 1000 ms, about 33 minutes. Basic auth is built from
					// WebService.auth_username:auth_password in Base64 without line wraps. The
					// parts are "request", the zip as "user_images", and "android" = "1". Ion
					// drives the dialog's progress itself.
					uploading_ion = Ion.with(getActivity()).load(WebService.fileUploadLink)
							.setTimeout(2000 * 1000)
							.addHeader("Authorization", "Basic " + Base64.encodeToString((WebService.auth_username + ":" + WebService.auth_password).getBytes(), Base64.NO_WRAP))
							.uploadProgressDialog(cancelDialog)
							.setMultipartParameter("request", request)
							.setMultipartFile("user_images", imageFile)
							.setMultipartParameter("android", "1")
							.asString()
							.setCallback(new FutureCallback<String>() {

								@Override
								public void onCompleted(Exception e, String result) {

									Global.ShowLog("onCompleted");

									try {

										cancelDialog.dismiss();
										cancelDialog.hide();

									} catch (Exception ke) {
									}

									// A failed upload has no result: the vendor is told, unless it was cancelled.
									if (e != null) {
										if (!(e instanceof CancellationException))
											Global.NetworkError(getActivity());
										return;
									}

									///////////////////////////////////////

									try {

										// One leading newline is removed before decrypting or
										// parsing.
										if (result.startsWith("\n")) {
											result = result.substring(1, result.length());
										}

										try {

											// Reply decoding reverses the request chain: decrypt,
											// UTF-8, URL-decode, then Base64. If the Base64 step
											// fails, the URL-decoded text is kept. If URL-decoding
											// fails, the raw decrypted text is used. If decryption
											// fails, the reply stays as received.
											if(WebService.isEncryptDecrypt) {

												String decrypted = new String(mcrypt.decrypt(result), "UTF-8");

												try {

													result = URLDecoder.decode(decrypted, "UTF-8");


													try {

														Global.ShowLog("res = " + result);
														byte[] data = Base64.decode(result, Base64.DEFAULT);
														result = new String(data, "UTF-8");

													} catch (Exception hg) {
													}

												} catch (Exception g) {
													result = decrypted;
												}
											}

										} catch(Exception e1) {}

										// replaceAll treats WebService.qMark as a regular
										// expression; each match becomes "?".
										result = result.contains(WebService.qMark) ? result.replaceAll(WebService.qMark, "?") : result;

										Global.ShowLog("response = " + result);

										ParseResponse(result);

									} catch (Exception f) {

									}

								}
							});

				} else {

					uploading = new AsyncHttpPost(WebService.fileUploadLink);

					uploading.addHeader("Authorization", "Basic " + Base64.encodeToString((WebService.auth_username + ":" + WebService.auth_password).getBytes(), Base64.NO_WRAP));

					MultipartFormDataBody body = new MultipartFormDataBody();
					body.addStringPart("request", request);
					body.addFilePart("user_images", imageFile);
					body.addStringPart("android", "1");

					uploading.setBody(body);

					uploading_post = AsyncHttpClient.getDefaultInstance().executeString(uploading, new AsyncHttpClient.StringCallback() {

						@Override
						public void onProgress(AsyncHttpResponse response, long uploaded, long total) {
							super.onProgress(response, uploaded, total);

							// Progress and maximum are byte counts from the client, cast to int.
							cancelDialog.setProgress((int) uploaded);
							cancelDialog.setMax((int) total);
						}

						@Override
						public void onCompleted(Exception e, AsyncHttpResponse source, String result) {

							System.out.println("Server says: " + result);

							Global.ShowLog("onCompleted");

							try {

								cancelDialog.dismiss();
								cancelDialog.hide();

							} catch (Exception ke) {
							}

							///////////////////////////////////////

							try {

								if (result.startsWith("\n")) {
									result = result.substring(1, result.length());
								}

								try {

									if(WebService.isEncryptDecrypt) {

										String decrypted = new String(mcrypt.decrypt(result), "UTF-8");

										try {

											result = URLDecoder.decode(decrypted, "UTF-8");

											try {

												Global.ShowLog("res = " + result);
												byte[] data = Base64.decode(result, Base64.DEFAULT);
												result = new String(data, "UTF-8");

											} catch (Exception hg) {
											}

										} catch (Exception g) {
											result = decrypted;
										}
									}

								} catch(Exception e1) {}

								result = result.contains(WebService.qMark) ? result.replaceAll(WebService.qMark, "?") : result;

								Global.ShowLog("response = " + result);

								ParseResponse(result);

							} catch (Exception f) {

							}
						}
					});
				}

			} catch (Exception ex) {
			}

		} else {

			// no file to upload, call normal service call

			mWebService = new WebService(getActivity(), request, mCallback, false, null);
		}
	}

	/**
	 * Deletes every entry directly inside ".settings", creating the folders first if they are
	 * missing. settings.zip, which sits outside that folder, is kept. If listFiles gives null, the
	 * loop throws and the catch ends the method.
	 */
	public void DeleteAll() {

		try {

			File file = new File(Environment.getExternalStorageDirectory(),
					getString(R.string.temp_store_folder));
			if (!file.exists())
				file.mkdir();

			File settings_dir = new File(file, ".settings");
			if (!settings_dir.exists())
				settings_dir.mkdir();

			File[] children = settings_dir.listFiles();

			for (int i = 0; i < children.length; i++) {

				if (children[i].exists()) {
					children[i].delete();
				}
			}

		} catch(Exception e) {}
	}

	/**
	 * Handles the reply to both the zip upload and the plain update. On "success" it clears the
	 * picked images and caches the returned profile, its language code and its language id. The
	 * cache writes come before the restart because the new onCreateView reads them. Any other
	 * response goes to Global.ServiceResponseError, and unparsable JSON is ignored.
	 */
	public void ParseResponse(String responseJson) {

		try {

			JSONObject jsonParent = new JSONObject(responseJson);

			WebService.response = jsonParent.getString("response");
			WebService.message = jsonParent.getString("message");

			if(WebService.response.equalsIgnoreCase("success"))
			{
				JSONObject profile = new JSONObject(jsonParent.getString("data"));

				DeleteAll();

				Global.StoreFileToAppCache(getActivity(), profile.toString(), "profile_data");

				// A missing "profile_language_id" or "profile_language" key throws here, after the
				// folder was cleared and the profile cached, so the restart is skipped.
				profile_language_id = profile.getString("profile_language_id");

				Global.app_language = profile.getString("profile_language");
				Global.language_id = profile_language_id;

				Global.StoreFileToAppCache(getActivity(), Global.app_language, "app_language");
				Global.StoreFileToAppCache(getActivity(), Global.language_id, "language_id");

				Intent goNext = new Intent();
				// CLEAR_TASK with NEW_TASK starts SlideMenuViewController as a new task, so the
				// whole UI is built again in the language just stored.
				goNext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				goNext.setClass(getActivity(), SlideMenuViewController.class);
				startActivity(goNext);

				getActivity().finish();

				if(Global.isAnimatedSwitching) {

					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}

			} else {
				// service error

				Global.ServiceResponseError(
						getActivity());
			}

		} catch (Exception kj) {

		}
	}
}
