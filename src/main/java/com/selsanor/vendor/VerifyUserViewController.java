/*
 * Confirms a phone number with a code of up to four characters and lets the user ask for a new
 * code, with a countdown before the next request is allowed. onCreate reloads the language
 * settings from the app cache, binds and labels the views, and appends the cached profile's
 * contact number to the description. Verify sends "verify_code" with the user id reread from the
 * cache. Resend sends "resend_verify_code" with the in-memory Global.user_id. On success, each
 * callback writes user_id, profile_data and verification_code back to the cache. Verify then
 * closes the screen, while resend starts StartResendCounterCounter, which keeps the resend button
 * disabled and shows the remaining time. The timer field is shared by that method and onDestroy,
 * which cancels a running countdown.
 */
package com.selsanor.vendor;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VerifyUserViewController extends Activity {

    private ImageView btn_back;

    private EditText txt_code;
    private TextView lbl_verify_heading, lbl_verify_description, lbl_code;
    private Button btn_verify, btn_resend_code;

    /**
     * Each callback is created in onCreate before the button listeners that pass it to WebService
     * are attached.
     */
    private WebService.myCallback mCallbackVerify, mCallbackResend;
    private WebService mWebService;

    /**
     * Stays null until the first successful resend reply; it is reassigned on each later one.
     */
    private CountDownTimer timer;


    //on back button pressed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key closes the screen, and returning true stops the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            if (Global.isAnimatedSwitching) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //on destroy activity
    @Override
    public void onDestroy() {
        // The null check covers the case where no resend ever succeeded, so no countdown exists to
        // cancel.
        if (timer != null) {
            timer.cancel();
        }
        Global.ReleaseMemoryOnDestory();
        super.onDestroy();
    }

    //on return to activity
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume so the keyboard stays hidden after returning from another
        // screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Global.deviceHeight = metrics.heightPixels;
        Global.deviceWidth = metrics.widthPixels;
    }

    //update locale resource files
    private void UpdateResources(Locale locale) {
        // Switches the font, then sets the process default locale and this activity's resource
        // configuration, so String.format with Locale.getDefault() in the countdown also follows
        // the app language.
        Global.ChangeAppFontFromLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    //onCreate Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Language settings are reread from the cache and overwrite Global before the locale is
        // applied and the layout is inflated.
        Global.app_language = Global.ReadFileFromAppCache(VerifyUserViewController.this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(VerifyUserViewController.this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(VerifyUserViewController.this, "default_language_id");
        Global.language_data = Global.ReadFileFromAppCache(VerifyUserViewController.this, "language_data");
        Global.languageObj = Global.getLanguage(Global.language_data);

        UpdateResources(new Locale(Global.app_language));

        setContentView(R.layout.activity_verify_account);
        Global.controllerName = "VerifyUserViewController";

        btn_back = (ImageView) findViewById(R.id.btn_back);
        txt_code = (EditText) findViewById(R.id.txt_code);
        lbl_verify_heading = (TextView) findViewById(R.id.lbl_verify_heading);
        lbl_verify_description = (TextView) findViewById(R.id.lbl_verify_description);
        lbl_code = (TextView) findViewById(R.id.lbl_code);
        btn_verify = (Button) findViewById(R.id.btn_verify);
        btn_resend_code = (Button) findViewById(R.id.btn_resend_code);

        Global.SetView(VerifyUserViewController.this, txt_code, false);
        Global.SetView(VerifyUserViewController.this, btn_verify, true);
        Global.SetView(VerifyUserViewController.this, btn_resend_code, true);
        Global.SetView(VerifyUserViewController.this, lbl_verify_heading, true);
        Global.SetView(VerifyUserViewController.this, lbl_verify_description, false);
        Global.SetView(VerifyUserViewController.this, lbl_code, true);

        InputFilter[] FilterArray = new InputFilter[1];
        // Limits the code field to 4 characters; further input is dropped by the filter.
        FilterArray[0] = new InputFilter.LengthFilter(4);
        txt_code.setFilters(FilterArray);


        txt_code.setHint(Global.keyValue(VerifyUserViewController.this, "enter_code_here"));
        lbl_verify_heading.setText(Global.keyValue(VerifyUserViewController.this, "phone_verification").toUpperCase());
        // The description is the localized text plus a space and the contact number from the
        // cached profile. If profile_data is missing, is not JSON or has no "contact_number", the
        // exception is ignored and only the localized text is shown.
        String verification_description = Global.keyValue(VerifyUserViewController.this, "an_sms_has_been_sent");
        try {
            String profile_data = Global.ReadFileFromAppCache(VerifyUserViewController.this, "profile_data");
            JSONObject jsonObj = new JSONObject(profile_data);
            String contact_number = jsonObj.getString("contact_number");
            verification_description += " " + contact_number;
        } catch (Exception e) {
            //do nothing
        }
        lbl_verify_description.setText(verification_description);
        btn_verify.setText(Global.keyValue(VerifyUserViewController.this, "verify"));
        btn_resend_code.setText(Global.keyValue(VerifyUserViewController.this, "re_send"));
        lbl_code.setText(Global.keyValue(VerifyUserViewController.this, "hint_code"));

        // In testing mode the code field is prefilled from the cached "verification_code".
        if (Global.isTesting) {
            UpdateVerificationCode();
        }

        //on back button pressed
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(VerifyUserViewController.this, btn_back);
                finish();
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        // After the success branch, the testing prefill and Global.ServiceResponseError run
        // whatever the response was; any parse exception skips them silently.
        mCallbackResend = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    WebService.message = jsonObj.getString("message");
                    WebService.response = jsonObj.getString("response");
                    if (WebService.response.equalsIgnoreCase("success")) {
                        // On success the returned "data" object becomes the new cached profile,
                        // and its user_id and verification_code are cached separately. The
                        // arguments are value first, then cache key.
                        JSONObject dataObj = jsonObj.getJSONObject("data");
                        Global.user_id = dataObj.getString("user_id");
                        String response_data = dataObj.toString();
                        String resend_verification_code = dataObj.getString("verification_code");
                        Global.StoreFileToAppCache(VerifyUserViewController.this, Global.user_id, "user_id");
                        Global.StoreFileToAppCache(VerifyUserViewController.this, response_data, "profile_data");
                        Global.StoreFileToAppCache(VerifyUserViewController.this, resend_verification_code, "verification_code");
                        // The countdown starts only after the cache has been updated, so a failed
                        // reply leaves the resend button enabled.
                        StartResendCounterCounter();
                    }
                    if (Global.isTesting) {
                        UpdateVerificationCode();
                    }
                    Global.ServiceResponseError(VerifyUserViewController.this);
                } catch (Exception e) {
                    //do nothing
                }
            }
        };

        // On success the server message is used as a keyValue key for the toast, and the returned
        // data is cached under the same three keys as a resend. Failures go to
        // ServiceResponseError, and exceptions are logged with the screen left open.
        mCallbackVerify = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    WebService.message = jsonObj.getString("message");
                    WebService.response = jsonObj.getString("response");
                    if (WebService.response.equalsIgnoreCase("success")) {
                        Toast.makeText(VerifyUserViewController.this, Global.keyValue(VerifyUserViewController.this, WebService.message), Toast.LENGTH_SHORT).show();
                        JSONObject dataObj = jsonObj.getJSONObject("data");
                        Global.user_id = dataObj.getString("user_id");
                        String response_data = dataObj.toString();
                        String verification_code = dataObj.getString("verification_code");
                        Global.StoreFileToAppCache(VerifyUserViewController.this, Global.user_id, "user_id");
                        Global.StoreFileToAppCache(VerifyUserViewController.this, response_data, "profile_data");
                        Global.StoreFileToAppCache(VerifyUserViewController.this, verification_code, "verification_code");
                        // Finish happens only after the cache writes, so the updated user_id,
                        // profile_data and verification_code are already stored when the screen
                        // closes.
                        finish();
                        if (Global.isAnimatedSwitching) {
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    } else {
                        Global.ServiceResponseError(VerifyUserViewController.this);
                    }
                } catch (Exception e) {
                    Global.ShowLog("mCallbackVerify-error = " + e.getMessage());
                }
            }
        };

        //on verify code button pressed
        btn_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Global.HideKeyBoard(VerifyUserViewController.this, btn_verify);
                // The user id is reread from the cache on each click, so a value stored by a
                // successful resend is picked up.
                Global.user_id = Global.ReadFileFromAppCache(VerifyUserViewController.this, "user_id");
                String verification_code = txt_code.getText().toString();

                // An empty code sends nothing and shows no message.
                if (!verification_code.equalsIgnoreCase("")) {
                    if (Global.CheckInternetConnectivity(VerifyUserViewController.this)) {
                        try {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("action", "verify_code");
                            jsonObj.put("language_id", Global.language_id);
                            jsonObj.put("default_language_id", Global.default_language_id);
                            jsonObj.put("user_id", Global.user_id);
                            jsonObj.put("verification_code", verification_code);
                            mWebService = new WebService(VerifyUserViewController.this, jsonObj.toString(), mCallbackVerify, false, null);
                        } catch (Exception e) {
                            //do nothing
                        }
                    }
                }
            }
        });

        //on resend code button pressed
        btn_resend_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(VerifyUserViewController.this, btn_resend_code);
                if (Global.CheckInternetConnectivity(VerifyUserViewController.this)) {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("action", "resend_verify_code");
                        jsonObj.put("language_id", Global.language_id);
                        jsonObj.put("default_language_id", Global.default_language_id);
                        // Unlike verify, this uses Global.user_id as currently held in memory
                        // rather than rereading the cache.
                        jsonObj.put("user_id", Global.user_id);
                        mWebService = new WebService(VerifyUserViewController.this, jsonObj.toString(), mCallbackResend, false, null);
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            }
        });
    }

    // update app verification code from appcache
    public void UpdateVerificationCode() {
        String verification_code = Global.ReadFileFromAppCache(VerifyUserViewController.this, "verification_code");
        txt_code.setText(verification_code);
    }

    // start counter
    public void StartResendCounterCounter() {
        // The button is disabled for the full countdown; only onFinish re-enables it.
        btn_resend_code.setEnabled(false);
        String sms_resend_interval = Global.ReadFileFromAppCache(VerifyUserViewController.this, "sms_resend_interval");
        Global.ShowLog("sms_resend_interval = " + sms_resend_interval);
        // The default of 3 minutes stays in effect when the cached interval is missing or is not
        // an integer.
        int time = 3; //in minutes
        try {
            time = Integer.parseInt(sms_resend_interval);
        } catch (Exception e) {
            //do nothing
        }
        // The interval is minutes converted to milliseconds; for example, a cached "2" gives 2 *
        // 60000 = 120000 ms.
        long timeInMilliSeconds = time * 60000;
        Global.ShowLog("time = " + time);
        Global.ShowLog("timeInMilliSeconds = " + timeInMilliSeconds);
        // Ticks once per second.
        timer = new CountDownTimer(timeInMilliSeconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Button text is only updated while Global.controllerName still names this screen,
                // since that shared field is reassigned by other screens.
                if (Global.controllerName.equalsIgnoreCase("VerifyUserViewController")) {
                    // Example: 125000 ms left gives 2 minutes and 125 % 60 = 5 seconds, shown as
                    // "02 : 05". The minutes wrap at 60 because of the % 60.
                    String timeFormatted = String.format(Locale.getDefault(), "%02d : %02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                    btn_resend_code.setText(Global.keyValue(VerifyUserViewController.this, "re_send") + " (" + timeFormatted + ")");
                }
            }

            @Override
            public void onFinish() {
                // Under the same guard, the button is re-enabled and its plain "re_send" label is
                // restored. Otherwise the button keeps its disabled state and last countdown text.
                if (Global.controllerName.equalsIgnoreCase("VerifyUserViewController")) {
                    try {
                        timer.cancel();
                    } catch (Exception e) {
                        //do nothing
                    }
                    btn_resend_code.setEnabled(true);
                    btn_resend_code.setText(Global.keyValue(VerifyUserViewController.this, "re_send"));
                }
            }
        };
        // Starting happens only here, after a successful resend reply.
        timer.start();
    }
}
