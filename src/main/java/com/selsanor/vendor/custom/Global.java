/*
 * Holds app-wide state as public static fields, plus static helpers that screens call directly.
 * Profile data, user id and device token are stored as URL-encoded text files in the app's private
 * files directory through StoreFileToAppCache and ReadFileFromAppCache, and helpers re-read those
 * files instead of caching them. Text shown to the user goes through keyValue, which checks
 * languageObj first and then Android string resources. Each alert dialog is built with
 * dialog_theme and that lookup. Several helpers reach the UI through the static mController and
 * the static views of SlideMenuViewController, so those must be set before the helpers run.
 * Routing after a notification depends on user_id and device_back_tag.
 */
package com.selsanor.vendor.custom;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selsanor.vendor.LoginViewController;
import com.selsanor.vendor.R;
import com.selsanor.vendor.SlideMenuViewController;
import com.selsanor.vendor.SplashViewController;
import com.selsanor.vendor.custom.array.JobsArray;
import com.selsanor.vendor.custom.array.MenuArray;
import com.selsanor.vendor.custom.array.ReviewsArray;
import com.selsanor.vendor.custom.array.chatting.chatArray;
import com.selsanor.vendor.custom.array.languageArray;
import com.selsanor.vendor.custom.array.notificationArray;
import com.selsanor.vendor.custom.array.reasonArray;
import com.selsanor.vendor.custom.array.signupArray;
import com.selsanor.vendor.firebase.MyFirebaseMessagingService;
import com.selsanor.vendor.fragments.ChatMessengerFragment;
import com.selsanor.vendor.fragments.HomeFragment;
import com.selsanor.vendor.fragments.JobDetailFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Every member is static, so a value set by one screen is seen by all others in the same process
 * and is lost when the process ends.
 */
public class Global {

    public static String FirebasePassword = "YOUR_FIREBASE_PASSWORD";
    public static String FirebaseUserTypeKey = "vendor";
    public static String PlacesPhotoBaseUrl = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=400&photoreference=";
    public static String PlacesPhotoPostUrl = "&key=YOUR_API_KEY";

    public static boolean isAnimatedSwitching = true;
    public static boolean isTesting = false;
    /**
     * When false, every SetView overload leaves the view's typeface as it was.
     */
    public static boolean useFontFotViews = true;
    /**
     * These are asset file names passed to Typeface.createFromAsset, and ChangeAppFontFromLanguage
     * reassigns both.
     */
    public static String appFontName = "Cairo-Regular.ttf";
    public static String appFontNameBold = "Cairo-Bold.ttf";

    /**
     * Every AlertDialog.Builder in this class uses this value, so changing it restyles all alerts
     * shown from here.
     */
    public static int dialog_theme = AlertDialog.THEME_HOLO_LIGHT;                // dialog theme for app
    public static float map_default_zoom = 17;        // default map zoom for map zoom
    public static float map_max_zoom = 17;            // map maximum zoom level for map zoom
    public static float map_min_zoom = 0;            // map minimum zoom level for map zoom
    public static String controllerName = "";            // used for controller name for finding current controller name

    /**
     * Maps translation keys to text for the current language, as produced by getLanguage. keyValue
     * reads it first and falls back to string resources when a key is absent.
     */
    public static JSONObject languageObj = new JSONObject();
    public static String language_data = "";
    /**
     * getLanguage reads the outer language JSON under this key, and the value there must be a
     * string that itself holds a JSON object.
     */
    public static String language_id = "1";
    public static String default_language_id = "2";
    public static String app_language = "en";

    /**
     * An empty value or the text "null" means no user is logged in. SMSVerificationAlert,
     * UpdateSideMenuProfileDetails and ManageNotificationController test both forms, and
     * ManageNotificationController reloads this from the cached user_id file.
     */
    public static String user_id = "";
    public static String full_screen_image_link = "";    // used for full screen image when click on thumb

    public static int clickedMenuIndex = 0;                // index of clicked menu in data population

    public static String SelectedResponseJson = "";
    public static ArrayList<MenuArray> menu_items = new ArrayList<MenuArray>();

    /**
     * Indexed by a whole-number rating from 0 to 5. A rating outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Integer stars[] = new Integer[]{
            R.drawable.img_star0, R.drawable.img_star1, R.drawable.img_star2, R.drawable.img_star3,
            R.drawable.img_star4, R.drawable.img_star5
    };
    /**
     * Uses the same 0 to 5 indexing and is read by UpdateSideMenuProfileDetails, which catches an
     * out-of-range rating and leaves the image cleared.
     */
    public static Integer stars_side_menu[] = new Integer[]{
            R.drawable.img_side_menu_star0, R.drawable.img_side_menu_star1, R.drawable.img_side_menu_star2, R.drawable.img_side_menu_star3,
            R.drawable.img_side_menu_star4, R.drawable.img_side_menu_star5
    };


    /**
     * These defaults apply until real sizes are stored. Because slideMenuWidth is a percentage,
     * 100 makes the menu as wide as the screen.
     */
    public static int deviceHeight = 1280;        // device real height
    public static int deviceWidth = 720;        // device real width
    public static int slideMenuWidth = 100;        // slide menu width in percentage from whole screen

    public static boolean isUpdateMenu = false; // used for forcefully update menu while switching
    public static int initIndex = 0; // used for open current selected fragment
    public static boolean isUserLogin = false; // used for check user already login or not
    public static boolean isBackFunctionally = false;
    public static boolean isFingerGestureEnable = false;
    public static boolean isFirebaseChating = true;
    public static boolean isFromThankyou = false;
    /**
     * FragmentBackButtonClick pops back to this tag, and ManageNotificationController picks its
     * route from it, then sets it to "job_detail" or "home" when it pushes a screen.
     */
    public static String device_back_tag = "";    // used for device back button tag
    /**
     * ManageNotificationController sets this true before popping a job screen and false before
     * opening job detail.
     */
    public static boolean gotoHome = false;    // used for reload home screen after backpressed

    /**
     * ManageNotificationController, ChangeAppFontFromLanguage and isMyServiceRunning use this as
     * context and fragment host, so it must be assigned before any of them run.
     */
    public static SlideMenuViewController mController;  // contain object of SlideMenuViewController class

    /**
     * Uses the system display density and truncates toward zero. At density 2.0, 16 dp gives 32
     * px; at 1.5, 7 dp gives 10 px because 10.5 is truncated.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) ((float) dp * density);
    }

    /**
     * This is the inverse of dpToPx and also truncates. At density 2.0, 45 px gives 22 dp, so a
     * round trip can lose a pixel.
     */
    public static int PxToDp(int px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) ((float) px / density);
    }

    public static int maxTextSize = 20;                // used for app main font default size
    public static int minTextSize = 6;                // used for app main font default size
    public static int maxHeadingTextSize = 26;                // used for app main font default size
    public static String check_permission_for = "";
    public static String location_name = "";
    public static double user_longitude = 0.0;    // used for store user longitude
    public static double user_latitude = 0.0;        // used for store user latitude
    public static boolean is_old_upload_method = true;
    public static String ImageCaptureFor = "";            // used for save image link while image captured
    public static ArrayList<languageArray> language = new ArrayList<languageArray>();
    public static ArrayList<signupArray> signup = new ArrayList<signupArray>();

    public static Bitmap.CompressFormat bitmapCompressFormate = Bitmap.CompressFormat.JPEG;


    //region Other Declaration
    public static int bitmapSaveQuality = 100;            // bitmap save quality while image store to uri
    public static Bitmap selectedBitmap = null; // used for switch bitmap image between fragment
    public static int capture_image_width_height = 600;    // used for bitmap width and height

    public static Uri imageUri = null;

    public static String image_file_name = "";
    public static String notification_title = "";
    public static String notification_chat = "";
    public static String notification_message = "";
    public static String notification_controller = "";
    public static String notification_static_code = "";
    public static String notification_job_id = "";

    public static boolean isFromNotification = false;
    public static String openControllerNameForNotification = "";
    public static JSONObject dashboard_main = new JSONObject();
    public static JSONObject dashboard_vander = new JSONObject();
    public static ArrayList<JobsArray> jobs = new ArrayList<JobsArray>();
    public static boolean isMyJobPress = false;
    public static String jobLinkData = "";

    public static int ResendSMSDelayCount = 100;
    public static int selectedJobIndex = 0;
    public static ArrayList<ReviewsArray> reviews = new ArrayList<ReviewsArray>();
    public static String old_password = "";
    public static String new_password = "";
    public static JSONObject selected_job = new JSONObject();
    public static ArrayList<String> image_paths = new ArrayList<String>();
    public static ArrayList<File> take_photos = new ArrayList<File>();
    public static ArrayList<reasonArray> reasons = new ArrayList<reasonArray>();
    public static String country_code = "05";
    public static String sms_code = "";
    public static String contact_number = "";
    public static ArrayList<chatArray> chatting = new ArrayList<chatArray>();
    public static ArrayList<String> driver_location = new ArrayList<String>();
    public static double auto_location_job_longitude = 0.0;
    public static double auto_location_job_latitude = 0.0;
    public static String chat_header_job_status = "";
    public static String chat_header_place_name = "";
    public static String chat_job_id = "";
    public static boolean isOpenChat = false;
    public static String delivery_charges = "0.0";
    public static String webviewLink = "";
    public static String webviewHeading = "";
    public static ChatMessengerFragment chat_controller = null;
    public static ImageView btn_play_stop = null;
    public static ArrayList<notificationArray> notifications = new ArrayList<notificationArray>();
    public static int max_phone_length = 10;            // max phone number length
    //endregion

    public static boolean SMSVerificationAlert(Context mContext) {
        // Returns true only when a user is logged in, the cached profile parses, and
        // number_verified is "n" in any case. A missing file, bad JSON or a missing key all leave
        // the result false.
        boolean is_sms_verify = false;
        if (!user_id.equalsIgnoreCase("") && !user_id.equalsIgnoreCase("null")) {
            String profile_data = ReadFileFromAppCache(mContext, "profile_data");
            ShowLog("SMSVerificationAlert-profile_data = " + profile_data);
            try {
                JSONObject object = new JSONObject(profile_data);
                // contains tests the whole JSON text, so a match inside a value also passes.
                // getString then throws and the catch keeps the result false.
                if (object.toString().contains("number_verified")) {

                    //region checking number verified or not

                    ShowLog("SMSVerificationAlert-contains = " + "number_verified");
                    is_sms_verify = object.getString("number_verified").toLowerCase().equalsIgnoreCase("n") ? true : false;
                    ShowLog("SMSVerificationAlert-is_sms_verify = " + is_sms_verify + " , key = " + "number_verified");

                    //endregion
                }
            } catch (Exception e) {
                ShowLog("SMSVerificationAlert-is_sms_verify-error = " + e.getMessage());
            }
        }
        return is_sms_verify;
    }

    //to hide keypad
    public static void HideKeyBoard(Context passObj, View view) {
        // The view supplies the window token. A null view or context throws inside the try and is
        // only printed, so the keyboard stays up.
        try {
            InputMethodManager inputManager = (InputMethodManager) passObj.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reverses StoreFileToAppCache. It reads bytes one at a time as chars, which works because the
     * stored text is URL-encoded ASCII, then URL-decodes them as UTF-8.
     */
    public static String ReadFileFromAppCache(Context mContext, String file_name) {
        File path = new File(mContext.getFilesDir() + "/" + file_name);
        String output = "";
        StringBuffer buf = new StringBuffer("");
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
            int c;
            while ((c = stream.read()) != -1) {
                buf.append((char) c);
            }
            stream.close();
        } catch (FileNotFoundException e) {
            // A missing file leaves buf empty, so the decode below replaces this value with an
            // empty string. Callers therefore check for both "" and "null".
            output = "null";
        } catch (IOException e) {
        }
        try {
            // Decoding turns "+" back into a space and percent escapes back into UTF-8 characters,
            // so text saved by StoreFileToAppCache comes back as it was given.
            output = URLDecoder.decode(buf.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        ShowLog("ReadFileFromAppCache-file_name = " + file_name);
        ShowLog("ReadFileFromAppCache-output = " + output);
        return output;
    }

    /**
     * The file is overwritten rather than appended, and any error is caught and dropped.
     */
    public static void StoreFileToAppCache(Context mContext, String passValue, String fileName) {
        ShowLog("StoreFileToAppCache = " + fileName);
        try {
            String passStrValue = "";
            try {
                // For example, "a b" is written as "a+b" and "é" as "%C3%A9", so the file holds
                // only ASCII that ReadFileFromAppCache can read byte by byte.
                passStrValue = URLEncoder.encode(passValue, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
            }
            File path = new File(mContext.getFilesDir() + "/" + fileName);
            FileOutputStream stream = new FileOutputStream(path, false);
            if (path.exists() == true) {
                stream.write(passStrValue.toString().getBytes());
                stream.flush();
                stream.close();
            } else {
                System.out.println("This file is not exist");
            }
        } catch (Exception e) {
            ShowLog("StoreFileToAppCache-error = " + e.getMessage());
        }
    }

    /**
     * System.gc and Runtime.gc only request a collection, which the JVM may ignore, and any
     * failure is caught and dropped.
     */
    public static void ReleaseMemoryOnDestory() {
        try {
            System.gc();
        } catch (Exception e) {
        }
        try {
            Runtime.getRuntime().gc();
        } catch (Exception e) {
        }
    }

    /**
     * Makes the same two collection requests as ReleaseMemoryOnDestory, for use on back
     * navigation.
     */
    public static void ReleaseMemoryOnBackButton() {
        try {
            System.gc();
        } catch (Exception e) {
        }
        try {
            Runtime.getRuntime().gc();
        } catch (Exception e) {
        }
    }

    /**
     * Recycles the bitmap once. A null bitmap throws NullPointerException inside the try and is
     * ignored, so the call does nothing. A recycled bitmap must not be drawn or read afterwards.
     */
    public static void RecycleBitmap(Bitmap mBitmap) {
        try {
            if (mBitmap.isRecycled() == false) {
                mBitmap.recycle();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the regular and bold asset names that SetView uses, then starts the location service
     * through mController, which must not be null.
     */
    public static void ChangeAppFontFromLanguage() {
        if (app_language.equalsIgnoreCase("en")) {
            appFontName = "Cairo-Regular.ttf";
            appFontNameBold = "Cairo-Bold.ttf";
        } else {
            appFontName = "Cairo-Regular.ttf";
            appFontNameBold = "Cairo-Bold.ttf";
        }
        setLocationService(Global.mController);
    }

    /**
     * Applies the regular or bold app font when useFontFotViews is on. Each call loads a new
     * Typeface from the assets, and a missing asset file throws RuntimeException to the caller.
     */
    public static void SetView(Context context, Button button, boolean bold) {
        if (Global.useFontFotViews) {
            String font_name = Global.appFontName;
            if (bold) {
                font_name = Global.appFontNameBold;
            }
            button.setTypeface(Typeface.createFromAsset(context.getAssets(), font_name));
        }
    }

    /**
     * Button and EditText are TextView subclasses, but Java picks the most specific overload, so
     * this one runs only for other TextView types.
     */
    public static void SetView(Context context, TextView textView, boolean bold) {
        if (Global.useFontFotViews) {
            String font_name = Global.appFontName;
            if (bold) {
                font_name = Global.appFontNameBold;
            }
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), font_name));
        }
    }

    /**
     * Works the same as the Button overload, for an EditText.
     */
    public static void SetView(Context context, EditText editText, boolean bold) {
        if (Global.useFontFotViews) {
            String font_name = Global.appFontName;
            if (bold) {
                font_name = Global.appFontNameBold;
            }
            editText.setTypeface(Typeface.createFromAsset(context.getAssets(), font_name));
        }
    }

    // logging is disabled
    public static void ShowLog(String log) {
    }

    public static void FragmentBackButtonClick(Activity activity) {
        // POP_BACK_STACK_INCLUSIVE pops the entry tagged device_back_tag along with everything
        // above it. If no entry has that tag, nothing is popped.
        activity.getFragmentManager().popBackStack(Global.device_back_tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Parses the outer JSON, then parses the string stored under language_id as the language map.
     * With language_id "1", {"1":"{\"alert_ok\":\"OK\"}"} yields {"alert_ok":"OK"}. Empty or
     * "null" input gives an empty object. If the outer parse works but the inner step fails, the
     * outer object is returned.
     */
    public static JSONObject getLanguage(String jsonString) {
        ShowLog("language_id = " + language_id + " . getLanguage = " + jsonString);
        JSONObject object = new JSONObject();
        if (!jsonString.equalsIgnoreCase("") && !jsonString.equalsIgnoreCase("null")) {
            try {
                object = new JSONObject(jsonString);
                object = new JSONObject(object.getString(language_id));
            } catch (Exception e) {
            }
        } else {
            object = new JSONObject();
        }
        ShowLog("selectedLanguege = " + object.toString());
        return object;
    }

    /**
     * Requires an active network that reports both available and connected. Otherwise it shows the
     * network error dialog before returning false, so passObj must be able to host a dialog.
     */
    public static boolean CheckInternetConnectivity(Context passObj) {
        ConnectivityManager connectivity = (ConnectivityManager) passObj.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().isAvailable() && connectivity.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            NetworkError(passObj);
            return false;
        }
    }

    /**
     * The dialog cannot be cancelled, so only the OK button closes it. Its message and button text
     * come from keyValue with the network_error and alert_ok keys.
     */
    public static void NetworkError(final Context passObj) {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(passObj, Global.dialog_theme);
        builder.setCancelable(false);
        builder.setMessage(Global.keyValue(passObj, "network_error"));
        builder.setPositiveButton(Global.keyValue(passObj, "alert_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Unlike NetworkError, this dialog closes on back press or a tap outside. The message is shown
     * as given, without translation.
     */
    public static void ShowAlertMessage(final Context passObj, final String message) {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(passObj, Global.dialog_theme);
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setPositiveButton(Global.keyValue(passObj, "alert_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Looks up the key in languageObj and, if the key is missing or unreadable, falls back to a
     * string resource of the same name. With languageObj {"alert_ok":"OK"}, alert_ok gives "OK".
     * With an empty languageObj it gives the alert_ok resource text, or "" if no such resource
     * exists.
     */
    public static String keyValue(Context passObj, String key) {
        String value = "";
        try {
            value = languageObj.getString(key);
        } catch (Exception e) {
            value = getResponseMessage(passObj, key);
        }
        ShowLog("key = " + key + " , value = " + value);
        return value;
    }

    /**
     * Resolves s as the name of a string resource in this package. An unknown name returns id 0
     * and so gives "", while an exception leaves s unchanged and returns the name itself.
     */
    public static String getResponseMessage(Context passObj, String s) {
        try {
            int resId = passObj.getResources().getIdentifier(s, "string", passObj.getPackageName());
            if (resId != 0) s = passObj.getResources().getString(resId);
            else s = "";
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * Fills the side menu's name and rating star from the cached profile. The rating image is
     * cleared first so it stays empty whenever the rating cannot be shown.
     */
    public static void UpdateSideMenuProfileDetails(Context passObj) {
        SlideMenuViewController.img_user_reviews.setImageBitmap(null);
        if (!user_id.equalsIgnoreCase("") && !user_id.equalsIgnoreCase("null")) {

            //region checking for profile keys

            String profile_data = ReadFileFromAppCache(passObj, "profile_data");
            ShowLog("UpdateSideMenuProfileDetails-profile_data = " + profile_data);
            JSONObject object = null;
            try {
                object = new JSONObject(profile_data);
                if (object.toString().contains("profile_name")) {
                    String name = object.getString("profile_name");
                    SlideMenuViewController.txt_user_name.setText(name);
                }
            } catch (Exception e) {
                ShowLog("UpdateSideMenuProfileDetails-is_sms_verify-error = " + e.getMessage());
                // Returning here also skips the rating lookup below, which would otherwise run on
                // a null object and leave the previous name in place.
                return;
            }

            try {
                if (object.toString().contains("user_rating")) {
                    // getInt accepts a number or a numeric string. A value outside 0 to 5 overruns
                    // stars_side_menu, the exception is caught and dropped, and the image stays
                    // cleared.
                    int user_rating = object.getInt("user_rating");
                    SlideMenuViewController.img_user_reviews.setImageResource(stars_side_menu[user_rating]);
                }
            } catch (Exception e) {
            }
            //endregion
        } else {
            // With no logged-in user, the name is blanked as well as the rating.
            SlideMenuViewController.txt_user_name.setText("");
        }
    }

    /**
     * Treats WebService.message as a translation key. If keyValue finds neither a translation nor
     * a resource, the raw message text is shown instead.
     */
    public static void ServiceResponseError(final Context passObj) {
        String message = keyValue(passObj, WebService.message);
        if (message.equalsIgnoreCase("")) {
            message = WebService.message;
        }
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(passObj, Global.dialog_theme);
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setPositiveButton(Global.keyValue(passObj, "alert_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // region FCM Token key
    public static void UpdateDeviceToken(Context passObj) {
        // The token goes through StoreFileToAppCache, so it is stored URL-encoded under the name
        // device_token and read back with ReadFileFromAppCache.
        String device_token = FirebaseInstanceId.getInstance().getToken();
        ShowLog("device_token = " + device_token);
        StoreFileToAppCache(passObj, device_token, "device_token");
    }

    //endregion

    //region DEVICE NAME

    public static String getDeviceName() {
        // Avoids repeating the maker when the model already starts with it, and the match is
        // case-sensitive. Manufacturer "acme" with model "acme Z5" gives "Acme Z5"; with model
        // "Z5" it also gives "Acme Z5".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and keeps the rest, and null or empty input yields "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    //endregion

    public static String GetJsonKeyValue(JSONObject obj, String key) {
        // Returns the value as a string, or "" when the key is absent or unreadable. The contains
        // check runs on the whole JSON text, so a key found only inside a value passes it, and
        // getString then throws into the catch.
        String tempData = "";
        try {
            if (obj.toString().contains(key)) {
                tempData = obj.getString(key);
            }
        } catch (Exception e) {
        }
        return tempData;
    }

    /**
     * Rounds a numeric string to decimalPlace digits with half-even rounding: "2.5" with 0 places
     * gives "2", "3.5" gives "4", and "1" with 2 places gives "1.00". Input that does not parse as
     * a float is returned as given. The value passes through a float, so long inputs are rounded
     * from the float's binary value.
     */
    public static String bigDecimalConvert(String input, int decimalPlace) {
        String output = input;
        try {
            float temp = Float.parseFloat(input);
            BigDecimal bd = new BigDecimal(temp);
            bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_EVEN);
            output = bd.toString();
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Routes the user after a notification. With no cached user_id it opens login when the app is
     * in the foreground and splash otherwise. For a logged-in user it picks the fragment from
     * device_back_tag. Any exception, such as one from a null mController, is caught and dropped.
     */
    public static void ManageNotificationController(Context passObj) {
        ShowLog("ManageNotificationController-device_back_tag = " + device_back_tag);
        try {
            user_id = Global.ReadFileFromAppCache(passObj, "user_id");
            ShowLog("ManageNotificationController-user_id = " + user_id);
            if (user_id.equalsIgnoreCase("") || user_id.equalsIgnoreCase("null")) { //for splash
                if (!MyFirebaseMessagingService.isAppIsInBackground(passObj)) { // for foreground
                    Intent i = new Intent();
                    i.setClass(passObj, LoginViewController.class);
                    // CLEAR_TOP removes the activities above an existing instance of the target in
                    // the task.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    passObj.startActivity(i);
                } else { // for background
                    Intent i = new Intent();
                    i.setClass(passObj, SplashViewController.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    passObj.startActivity(i);
                }
            } else {
                if (device_back_tag.equalsIgnoreCase("job_detail")) {
                    gotoHome = false;
                    // When notification_chat is "1", isOpenChat is cleared instead of
                    // isFromNotification.
                    if (!notification_chat.equalsIgnoreCase("1")) {
                        isFromNotification = false;
                    } else {
                        isOpenChat = false;
                    }
                    device_back_tag = "job_detail";
                    android.app.FragmentManager fragmentManager = Global.mController.getFragmentManager();
                    // A fresh JobDetailFragment replaces the content and is pushed under the same
                    // tag, so a later FragmentBackButtonClick pops back through it.
                    fragmentManager.beginTransaction().replace(R.id.content_frame, new JobDetailFragment()).addToBackStack(device_back_tag).commit();
                } else if (device_back_tag.startsWith("job")) {
                    gotoHome = true;
                    Global.FragmentBackButtonClick(Global.mController);
                } else {
                    // Every remaining tag, including an empty one, leads to a new HomeFragment
                    // tagged "home".
                    device_back_tag = "home";
                    android.app.FragmentManager fragmentManager = Global.mController.getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, new HomeFragment()).addToBackStack(device_back_tag).commit();
                }
            }
        } catch (Exception e) {
            ShowLog("ManageNotificationController-error = " + e.getMessage());
        }
    }

    /**
     * Switches the heading to two lines when its text contains a newline and back to a single line
     * otherwise. It must run on the UI thread after txt_heading has its text.
     */
    public static void UpdateHeadingLines() {
        String textValue = SlideMenuViewController.txt_heading.getText().toString();
        ShowLog("UpdateHeadingLines-text = " + textValue);
        if (textValue.contains("\n")) {
            SlideMenuViewController.txt_heading.setSingleLine(false);
            SlideMenuViewController.txt_heading.setLines(2);
        } else {
            SlideMenuViewController.txt_heading.setSingleLine(true);
        }
    }

    /**
     * Unlike StoreFileToAppCache, this writes passValue unencoded, in the platform default
     * charset, to any given path. The file is overwritten and errors are caught and dropped.
     */
    public static void StoreFileInPath(String passValue, File path) {
        try {
            FileOutputStream stream = new FileOutputStream(path, false);
            if (path.exists() == true) {
                stream.write(passValue.toString().getBytes());
                stream.flush();
                stream.close();
            } else {
                System.out.println("This file is not exist");
            }
        } catch (Exception e) {
            ShowLog("StoreFileToAppCache-error = " + e.getMessage());
        }
    }

//GPS SERVICE

    public static void setLocationService(Context mContext) {
        // Starts LocationMonitoringService only when isMyServiceRunning does not find it, then
        // sets is_run true in either case. A failed check reports the service as not running, so
        // startService is tried.
        Log.d("applog", "applog-setLocationService");
        try {
            if (!isMyServiceRunning(LocationMonitoringService.class)) {
                mContext.startService(new Intent(mContext, LocationMonitoringService.class));
            }
            LocationMonitoringService.is_run = true;
        } catch (Exception e) {
            Log.d("applog", "applog-setLocationService-error = " + e.getMessage());
        }
    }

    //to check service running in background or not
    private static boolean isMyServiceRunning(Class<?> serviceClass) {
        // Matches running services by fully qualified class name. It uses mController rather than
        // a passed context, so a null mController lands in the catch and the method returns false.
        boolean check_service = false;
        Log.d("applog", "applog-isMyServiceRunning");
        try {
            ActivityManager manager = (ActivityManager) Global.mController.getSystemService(Context.ACTIVITY_SERVICE);
            // On newer Android versions this list holds only the caller's own services, which
            // covers this check because the service belongs to this app.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    check_service = true;
                }
            }
        } catch (Exception e) {
            Log.d("applog", "applog-isMyServiceRunning-error = " + e.getMessage());
        }
        ShowLog("isMyServiceRunning-check_service = " + check_service);
        Log.d("applog", "applog-isMyServiceRunning-service = " + check_service);
        return check_service;
    }
}
