/*
 * Runs the vendor sign-in screen. onCreate loads the cached language settings, localizes the views
 * and wires the phone and password inputs, while onResume leaves the screen at once when a cached
 * user id already exists. A login tap or the Enter key validates the input and calls Login, which
 * posts a do_login request. mCallbackLogin keeps the returned data in Global.SelectedResponseJson
 * and hands off to firebaseLogin. With Global.isFirebaseChating set, a successful Firebase sign-in
 * goes on through saveDataToUsersWithUser and a failed one goes straight to StoreProfileData,
 * which caches the profile and opens SlideMenuViewController. State is shared through static
 * Global and WebService fields, and initFirebase must run before firebaseLogin.
 */
package com.selsanor.vendor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.Spanned;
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
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.LocationMonitoringService;
import com.selsanor.vendor.custom.WebService;
import com.selsanor.vendor.custom.animations.ProgressLoaderViewController;
import com.selsanor.vendor.firebase.users.FirebaseUserModel;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class LoginViewController extends Activity {

    private ImageView btn_back;

    /**
     * Static, so these fields are reachable without an instance and are reassigned by each
     * onCreate; firebaseLogin and mCallbackForgotPassword read txt_phone again after the server
     * has replied.
     */
    public static EditText txt_phone, txt_password;

    private TextView lbl_phone, lbl_password;
    private Button btn_reset_password;

    private Button btn_login;
    private Button btn_register;

    private ScrollView mscrollview;

    /**
     * mAuth and mDatabase are set only by initFirebase when Global.isFirebaseChating is true, and
     * firebaseLogin and saveDataToUsersWithUser use them only under that same flag.
     */
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    /**
     * cancelDialog is used when WebService.isCustomLoader is false and customLoader when it is
     * true; firebaseLogin creates one of them and saveDataToUsersWithUser dismisses the same one
     * by checking the same flag.
     */
    private ProgressDialog cancelDialog;

    private ProgressLoaderViewController customLoader;

    /**
     * Consumes the first Back press by returning true, so the hardware key does not close this
     * screen; repeated key events (repeat count above zero) still fall through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Releases the shared Global memory before the activity is torn down.
        Global.ReleaseMemoryOnDestory();
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Stores the display size in shared Global fields on every resume, so the values follow
        // rotation or window changes.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        Global.deviceHeight = displaymetrics.heightPixels;
        Global.deviceWidth = displaymetrics.widthPixels;

        // A cached user_id that is neither empty nor the text "null" means a session already
        // exists, so the login form is skipped.
        Global.user_id = Global.ReadFileFromAppCache(this, "user_id");

        if(!Global.user_id.equalsIgnoreCase("") && !Global.user_id.equalsIgnoreCase("null"))
        {
            // Clears LocationMonitoringService.is_run before starting the service;
            // StoreProfileData repeats the same pair of steps after a fresh login.
            LocationMonitoringService.is_run = false;
            startService(new Intent(this, LocationMonitoringService.class));

            // Resets the shared navigation state so the menu screen opens at index 0 and not in a
            // chat or notification flow.
            Global.isFromNotification = false;
            Global.isOpenChat = false;
            Global.initIndex = 0;
            Global.clickedMenuIndex = 0;
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, SlideMenuViewController.class);
            this.startActivity(intent);
            // Finishing removes the login screen from the back stack; overridePendingTransition
            // must follow startActivity or finish to take effect.
            this.finish();
            if(Global.isAnimatedSwitching)
                this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Sets the default Locale and pushes a new Configuration into the resources, so layouts
     * inflated afterwards pick up strings for that language; onCreate calls it before
     * setContentView for that reason.
     */
    private void UpdateResources(Locale locale)
    {
        Global.ChangeAppFontFromLanguage();

        Locale.setDefault(locale);
        android.content.res.Configuration config = new Configuration();
        config.locale = locale;
        android.content.res.Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get Stored Language Data and set default language
        Global.app_language = Global.ReadFileFromAppCache(this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(this, "default_language_id");

        // The in-memory value is reloaded from cache only when its text form is shorter than 20
        // characters, which treats short values such as an empty string or "{}" as not yet loaded.
        if(Global.language_data.toString().length() < 20)
            Global.language_data = Global.ReadFileFromAppCache(this, "language_data");

        // languageObj is parsed from language_data, so this check must come after the one above.
        if(Global.languageObj.toString().length() < 20)
            Global.languageObj = Global.getLanguage(Global.language_data);

        UpdateResources(new Locale(Global.app_language));

        setContentView(R.layout.activity_login);

        // Records the active screen's name in shared Global state.
        Global.controllerName = "LoginViewController";

        mscrollview = (ScrollView) findViewById(R.id.mscrollview);

        btn_back = (ImageView)this.findViewById(R.id.btn_back);
        txt_phone = (EditText) this.findViewById(R.id.txt_phone);
        txt_password = (EditText) this.findViewById(R.id.txt_password);
        btn_reset_password = (Button)this.findViewById(R.id.btn_reset_password);
        btn_login = (Button) this.findViewById(R.id.btn_login);
        btn_register = (Button) this.findViewById(R.id.btn_register);

        lbl_phone = (TextView) this.findViewById(R.id.lbl_phone);
        lbl_password = (TextView) this.findViewById(R.id.lbl_password);

        txt_phone.setHint(Global.keyValue(this, "phone_number"));
        txt_password.setHint(Global.keyValue(this, "hint_password"));

        lbl_phone.setText(Global.keyValue(this, "phone_number"));
        lbl_password.setText(Global.keyValue(this, "hint_password"));

        // Pre-fills the country code, which the filter below keeps in place.
        txt_phone.setText(Global.country_code);

        // Limit the length and keep the country code prefix from being edited
        InputFilter[] filterArray = new InputFilter[2];
        // The length cap counts the country code prefix too, so the limit covers the whole number
        // as typed.
        filterArray[0] = new InputFilter.LengthFilter(Global.max_phone_length);
        // Any edit that starts inside the prefix (dstart below its length) returns the replaced
        // part of dest, undoing the change; returning null accepts the edit. With a 3-character
        // prefix, deleting index 1 gives dstart 1 and dend 2, so the original character comes
        // back; inserting at index 1 gives an empty range and the insertion is dropped.
        filterArray[1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (dstart < Global.country_code.length()) {
                    return dest.subSequence(dstart, dend);
                }
                return null;
            }
        };
        txt_phone.setFilters(filterArray);

        Global.SetView(this, txt_phone, false);
        Global.SetView(this, txt_password, false);
        Global.SetView(this, lbl_password, true);
        Global.SetView(this, lbl_phone, true);
        Global.SetView(this, btn_reset_password, true);
        Global.SetView(this, btn_login, true);
        Global.SetView(this, btn_register, true);

        btn_login.setText(Global.keyValue(this, "login").toUpperCase());
        btn_reset_password.setText(Global.keyValue(this, "forgot_password"));
        btn_register.setText(Global.keyValue(this, "registration"));

        // Underlines the two text buttons.
        btn_reset_password.setPaintFlags(btn_reset_password.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btn_register.setPaintFlags(btn_reset_password.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //Update Device Token
        Global.UpdateDeviceToken(this);

        // Must run before any firebaseLogin call, which uses mAuth.
        initFirebase();

        txt_phone.setFocusableInTouchMode(true);
        txt_phone.setFocusable(true);
        txt_phone.requestFocus();

        // Places the cursor after the prefix so typing starts after the country code.
        txt_phone.setSelection(txt_phone.getText().length());

        // Each tap moves the cursor back to the end, keeping it away from the locked prefix.
        txt_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_phone.setSelection(txt_phone.getText().length());
            }
        });
        txt_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_password.setSelection(txt_password.getText().length());
            }
        });

        // The on-screen back button closes the screen, unlike the hardware Back key, which
        // onKeyDown consumes.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(LoginViewController.this, btn_back);

                finish();
                if(Global.isAnimatedSwitching)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // SelectedResponseJson is cleared first so data from an earlier reply cannot be used. On
        // "success" the data is kept and firebaseLogin continues the login; otherwise the login
        // flags are reset and ServiceResponseError is shown. A reply that fails to parse or lacks
        // a field ends in the catch with no further step.
        mCallbackLogin = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String service_response) {

                Global.SelectedResponseJson = "";
                try {
                    JSONObject obj = new JSONObject(service_response);
                    // message and response are kept in static WebService fields where other code,
                    // such as ServiceResponseError, can read them.
                    WebService.message = obj.getString("message");
                    WebService.response = obj.getString("response");
                    if(WebService.response.equalsIgnoreCase("success"))
                    {
                        // Kept as a string; StoreProfileData and saveDataToUsersWithUser parse it
                        // again.
                        Global.SelectedResponseJson = obj.getString("data").toString();

                        firebaseLogin();
                    }
                    else
                    {
                        Global.isUserLogin = false;
                        Global.isUpdateMenu = false;

                        Global.ServiceResponseError(LoginViewController.this);
                    }
                } catch (Exception e) {

                }
            }};

        // On "success" keeps the temporary code and the entered number in Global and opens
        // UpdatePasswordViewController; otherwise it shows the server error.
        mCallbackForgotPassword = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String service_response) {

                try {
                    JSONObject obj = new JSONObject(service_response);
                    WebService.message = obj.getString("message");
                    WebService.response = obj.getString("response");
                    if(WebService.response.equalsIgnoreCase("success"))
                    {
                        // Parsing the string form of "data" works whether the server sent a nested
                        // object or JSON text; optString yields an empty string when
                        // temporary_code is missing.
                        JSONObject data = new JSONObject(obj.getString("data"));
                        Global.sms_code = data.optString("temporary_code");
                        Global.contact_number = txt_phone.getText().toString();

                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(LoginViewController.this, UpdatePasswordViewController.class);
                        startActivity(intent);
                        if(Global.isAnimatedSwitching)
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                    else
                    {
                        Global.ServiceResponseError(LoginViewController.this);
                    }
                } catch (Exception e) {

                }
            }
        };

        // Checks run in order: empty phone, phone shorter than max_phone_length, then empty
        // password, and only the first failure shows a toast. Because the length filter caps input
        // at the same maximum, the number must be exactly max_phone_length long: with a maximum of
        // 12, 11 characters give the count alert.
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Global.HideKeyBoard(LoginViewController.this, btn_login);

                final String _txt_phone = txt_phone.getText().toString();
                final String _txt_password = txt_password.getText().toString();

                if (_txt_phone.equalsIgnoreCase("")) {
                    Toast.makeText(LoginViewController.this, Global.keyValue(LoginViewController.this, "alert_phone"), Toast.LENGTH_SHORT).show();
                } else if (_txt_phone.length() < Global.max_phone_length) {
                    Toast.makeText(LoginViewController.this, Global.keyValue(LoginViewController.this, "alert_phone_number_count"), Toast.LENGTH_SHORT).show();
                } else if (_txt_password.equalsIgnoreCase("")) {
                    Toast.makeText(LoginViewController.this, Global.keyValue(LoginViewController.this, "alert_password"), Toast.LENGTH_SHORT).show();
                } else {
                    // No rely_mobile_number is sent, and login_type marks an ordinary in-app
                    // login.
                    Login(_txt_phone, _txt_password, "", "application");
                }
            }
        });

        // Enter on the password field runs the same checks as the login button. Only the key-down
        // of Enter is consumed (true); other keys return false and keep their default handling.
        txt_password.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    Global.HideKeyBoard(LoginViewController.this, v);

                    final String _txt_phone = txt_phone.getText().toString();
                    final String _txt_password = txt_password.getText().toString();

                    if (_txt_phone.equalsIgnoreCase("")) {
                        Toast.makeText(LoginViewController.this, Global.keyValue(LoginViewController.this, "alert_phone"), Toast.LENGTH_SHORT).show();
                    } else if (_txt_phone.length() < Global.max_phone_length) {
                        Toast.makeText(LoginViewController.this, Global.keyValue(LoginViewController.this, "alert_phone_number_count"), Toast.LENGTH_SHORT).show();
                    } else if (_txt_password.equalsIgnoreCase("")) {
                        Toast.makeText(LoginViewController.this, Global.keyValue(LoginViewController.this, "alert_password"), Toast.LENGTH_SHORT).show();
                    } else {
                        Login(_txt_phone, _txt_password, "", "application");
                    }
                    return true;
                }
                return false;
            }
        });

        // Clears the previous sms_code and contact_number before a new request, then checks the
        // phone number alone, since no password is needed for a reset.
        btn_reset_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Global.HideKeyBoard(LoginViewController.this, btn_back);

                Global.sms_code = "";
                Global.contact_number = "";

                final String enter = " " + Global.keyValue(LoginViewController.this, "required");

                final String _txt_phone = txt_phone.getText().toString();

                if (_txt_phone.equalsIgnoreCase("")) {
                    Toast.makeText(LoginViewController.this, Global.keyValue(LoginViewController.this, "alert_phone"), Toast.LENGTH_SHORT).show();
                } else if (_txt_phone.length() < Global.max_phone_length) {
                    Toast.makeText(LoginViewController.this, Global.keyValue(LoginViewController.this, "alert_phone_number_count"), Toast.LENGTH_SHORT).show();
                }
                else {
                    //Send Reset Password Request
                    if (Global.CheckInternetConnectivity(LoginViewController.this)) {
                        try {

                            JSONObject object = new JSONObject();
                            object.put("action", "send_forget_passowrd");
                            object.put("language_id", Global.language_id);
                            object.put("default_language_id", Global.default_language_id);
                            object.put("contact_number", _txt_phone);

                            // Creating the WebService is the only step that issues this request;
                            // its reply arrives in mCallbackForgotPassword.
                            mWebService = new WebService(LoginViewController.this, object.toString(), mCallbackForgotPassword, false, null);

                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });

        // Deletes any leftover profile and nic images in a hidden folder under external storage,
        // resets the shared location values, then opens SignupViewController so signup starts
        // empty.
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Global.HideKeyBoard(LoginViewController.this, btn_register);

                try
                {
                    // mkdir creates one level at a time, so the parent folder is made before
                    // .profile_data; any failure in this block is caught and signup still opens.
                    File temp_dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_store_folder));
                    if(!temp_dir.exists())
                        temp_dir.mkdir();

                    File photo_directory = new File(temp_dir, ".profile_data");
                    if (!photo_directory.exists())
                        photo_directory.mkdir();

                    File mProfileImageFile = new File(photo_directory, "profile_image.jpg");
                    File mNICImageFile = new File(photo_directory, "nic_image.jpg");

                    if(mProfileImageFile.exists())
                        mProfileImageFile.delete();

                    if(mNICImageFile.exists())
                        mNICImageFile.delete();
                }
                catch(Exception ex){}

                Global.user_latitude = 0;
                Global.user_longitude = 0;
                Global.location_name = "";

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(LoginViewController.this, SignupViewController.class);
                startActivity(intent);
                if(Global.isAnimatedSwitching)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Runs on every layout pass. When the root view is taller than the visible frame by more
        // than 23dp, the keyboard is taken to be showing and the scroll view gets a 23dp bottom
        // margin. Example: root height 1920px and visible frame 1100px give a difference of 820px,
        // above the threshold, so the margin is applied; otherwise it is reset to 0.
        mscrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();

                    mscrollview.getWindowVisibleDisplayFrame(r);
                    int heightDiff = mscrollview.getRootView().getHeight() - (r.bottom - r.top);

                    RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    if (heightDiff > Global.dpToPx(23)) {
                        mParams.bottomMargin = Global.dpToPx(23);
                    } else {
                        mParams.bottomMargin = 0;
                    }
                    mParams.topMargin = 0;
                    mscrollview.setLayoutParams(mParams);
                }
                catch (Exception ex)
                {}
            }
        });
    }

    /**
     * Sends a do_login request for a vendor account, including the cached device token, only when
     * the device is online; the reply goes to mCallbackLogin. Offline, nothing happens and no
     * message is shown.
     */
    public void Login(String contact_number, String password, String rely_mobile_number, String login_type) {

        String device_token = Global.ReadFileFromAppCache(this, "device_token");

        if (Global.CheckInternetConnectivity(this)) {

            try {
                JSONObject object = new JSONObject();
                object.put("action", "do_login");
                object.put("language_id", Global.language_id);
                object.put("default_language_id", Global.default_language_id);
                object.put("device_token", device_token);
                object.put("login_type", login_type);
                object.put("user_type", "vendor");
                object.put("contact_number", contact_number);
                object.put("user_password", password);

                mWebService = new WebService(this, object.toString(), mCallbackLogin, false, null);

            } catch (Exception ex) {
            }
        }
    }

    /**
     * These fields are assigned in onCreate, before any click can call Login.
     */
    private WebService mWebService;
    private WebService.myCallback mCallbackLogin;
    private WebService.myCallback mCallbackForgotPassword;

    /**
     * Fetches the Firebase Auth and Database handles only when Firebase chat is enabled.
     */
    private void initFirebase() {

        if (Global.isFirebaseChating) {
            try {
                mAuth = FirebaseAuth.getInstance();
                mDatabase = FirebaseDatabase.getInstance().getReference();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Shows a cancelable loader, then signs into Firebase with an email address built from the
     * entered phone and the shared Global.FirebasePassword. The listener is tied to this activity,
     * so it is dropped if the activity stops. A successful sign-in goes on to
     * saveDataToUsersWithUser; a failed one goes directly to StoreProfileData.
     */
    private void firebaseLogin() {

        if (Global.isFirebaseChating) {
            if(WebService.isCustomLoader)
            {
                customLoader = new ProgressLoaderViewController(LoginViewController.this, Global.dialog_theme);
                customLoader.setCanceledOnTouchOutside(false);
                customLoader.setCancelable(true);
                customLoader.show();
            }
            else
            {
                cancelDialog = new ProgressDialog(LoginViewController.this, Global.dialog_theme);
                cancelDialog.setCanceledOnTouchOutside(false);
                cancelDialog.setCancelable(true);
                cancelDialog.setMessage(Global.keyValue(LoginViewController.this, "alert_please_wait"));
                cancelDialog.show();
            }

            // The Firebase account is keyed by the whole phone text, country code prefix included.
            final String username = txt_phone.getText().toString() + "@vendorapp.example";
            Global.ShowLog("username = " + username);

            mAuth.signInWithEmailAndPassword(username, Global.FirebasePassword)
                    .addOnCompleteListener(LoginViewController.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            Global.ShowLog("firebaseSignUp-isSuccessful = " + task.isSuccessful());

                            if (task.isSuccessful()) {

                                // Sign in success, store the signed-in user's information
                                FirebaseUser user = mAuth.getCurrentUser();
                                saveDataToUsersWithUser(user);
                            } else {
                                StoreProfileData();
                            }
                        }
                    });
        }
        else
        {
            // With Firebase chat disabled, the login ends here without any Firebase step.
            StoreProfileData();
        }
    }

    /**
     * Parses the saved login data; user_id and verification_code must be present, or the catch
     * ends the method with nothing cached and no navigation. The cached user_id is what onResume
     * checks on later launches to skip this screen.
     */
    public void StoreProfileData()
    {
        try {
            JSONObject jObj = new JSONObject(Global.SelectedResponseJson);
            Global.user_id = jObj.getString("user_id");
            String profile_data = jObj.toString();
            String verification_code = jObj.getString("verification_code");

            // The value comes before the key here, while ReadFileFromAppCache takes only the key.
            Global.StoreFileToAppCache(this, Global.user_id, "user_id");
            Global.StoreFileToAppCache(this, profile_data, "profile_data");
            Global.StoreFileToAppCache(this, verification_code, "verification_code");

            LocationMonitoringService.is_run = false;
            startService(new Intent(this, LocationMonitoringService.class));

            Global.isFromNotification = false;
            Global.isOpenChat = false;
            // Set to true here, the opposite of the failed-login branch in mCallbackLogin.
            Global.isUserLogin = true;
            Global.isUpdateMenu = true;
            Global.initIndex = 0;
            Global.clickedMenuIndex = 0;
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(LoginViewController.this, SlideMenuViewController.class);
            startActivity(intent);

            finish();
            if(Global.isAnimatedSwitching)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        catch(Exception ex){}
    }

    /**
     * Builds the user's credentials from the Firebase user and the profile_name in the login data
     * and writes them under users/<uid>/credentials. It caches the same fields as firebase_user,
     * dismisses the loader and finishes through StoreProfileData. Any exception, such as a missing
     * profile_name, is logged and ends the method before StoreProfileData.
     */
    public void saveDataToUsersWithUser(FirebaseUser user)
    {
        JSONObject credentialsObj;

        try {
            Global.ShowLog("firebase-onComplete-user = " + user.toString());
        }
        catch (Exception ex){}

        Global.ShowLog("firebase-SelectedResponseJson = " + Global.SelectedResponseJson);

        try {
            final JSONObject dataObj = new JSONObject(Global.SelectedResponseJson);

            Global.ShowLog("firebase-dataObj = " + dataObj.toString());

            credentialsObj = new JSONObject();
            credentialsObj.put("email", user.getEmail());
            credentialsObj.put("user_type", Global.FirebaseUserTypeKey);
            credentialsObj.put("name", dataObj.getString("profile_name"));
            credentialsObj.put("uid", user.getUid());

            Global.ShowLog("firebase-credentialsObj = " + credentialsObj.toString());

            FirebaseUserModel model = new FirebaseUserModel(user.getEmail(), Global.FirebaseUserTypeKey, dataObj.getString("profile_name"), user.getUid());
            // setValue returns without waiting, so the flow continues to StoreProfileData whatever
            // the outcome of the database write.
            mDatabase.child("users").child(user.getUid()).child("credentials").setValue(model);

            // The cached JSON holds the same four fields as the model written to the database.
            Global.StoreFileToAppCache(this, credentialsObj.toString(), "firebase_user");

            if(WebService.isCustomLoader)
            {
                customLoader.dismiss();
                customLoader.hide();
            }
            else
            {
                cancelDialog.dismiss();
                cancelDialog.hide();
            }

            StoreProfileData();
        }
        catch(Exception ex)
        {
            Global.ShowLog("saveDataToUsersWithUser-error = " + ex.getMessage());
        }
    }
}
