/*
 * Lets the user submit a code together with a new password, and closes once the server reports
 * success. onCreate first reloads the language settings from the app cache into Global and applies
 * the locale. It then inflates the layout, binds and styles the views, and fills their texts
 * through Global.keyValue. The update button checks that both fields are non-empty and that there
 * is connectivity. It then builds a JSON request and hands it to WebService along with mCallback.
 * The callback reads "message" and "response" from the reply into WebService's static fields and
 * decides whether to close the screen.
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
import android.widget.Toast;

import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;

import java.util.Locale;

import org.json.JSONObject;

public class UpdatePasswordViewController extends Activity {

    /**
     * Image used as a back button; its click handler hides the keyboard and closes the screen the
     * same way the hardware back key does.
     */
    private ImageView btn_back;

    private EditText txt_code, txt_new_password;
    private TextView lbl_update_password_heading, lbl_update_password_description, lbl_code, lbl_new_password;
    private Button btn_update_password;

    /**
     * Created in onCreate before the update button's listener is attached, so every request built
     * by that listener receives a non-null callback.
     */
    private WebService.myCallback mCallback;
    /**
     * Replaced on every accepted click; nothing else in this class reads it afterwards.
     */
    private WebService mWebService;

    //on back button pressed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key closes the screen; returning true consumes it so
        // the default back handling does not also run.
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
        Global.ReleaseMemoryOnDestory();
        super.onDestroy();
    }

    //on return to activity
    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, so the soft keyboard stays hidden even when the user returns
        // from another screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Display size is re-read into Global on each resume, so the shared values match the
        // current display.
        Global.deviceHeight = metrics.heightPixels;
        Global.deviceWidth = metrics.widthPixels;
    }

    //update locale resource files
    private void UpdateResources(Locale locale) {
        // Changes the font through Global, then makes the locale the process default and pushes it
        // into this activity's Resources, so formatting and resource lookups follow the chosen
        // language.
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

        // Language settings are reread from the cache on every create and overwrite the shared
        // Global values, before the locale is applied and the layout is inflated.
        Global.app_language = Global.ReadFileFromAppCache(UpdatePasswordViewController.this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(UpdatePasswordViewController.this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(UpdatePasswordViewController.this, "default_language_id");
        Global.language_data = Global.ReadFileFromAppCache(UpdatePasswordViewController.this, "language_data");
        Global.languageObj = Global.getLanguage(Global.language_data);

        // Runs before setContentView so the inflated layout already uses the new configuration.
        UpdateResources(new Locale(Global.app_language));

        setContentView(R.layout.activity_update_password);
        Global.controllerName = "UpdatePasswordViewController";

        btn_back = (ImageView) findViewById(R.id.btn_back);
        txt_code = (EditText) findViewById(R.id.txt_code);
        txt_new_password = (EditText) findViewById(R.id.txt_new_password);
        lbl_update_password_heading = (TextView) findViewById(R.id.lbl_update_password_heading);
        lbl_update_password_description = (TextView) findViewById(R.id.lbl_update_password_description);
        lbl_code = (TextView) findViewById(R.id.lbl_code);
        lbl_new_password = (TextView) findViewById(R.id.lbl_new_password);
        btn_update_password = (Button) findViewById(R.id.btn_update_password);

        Global.SetView(UpdatePasswordViewController.this, txt_code, false);
        Global.SetView(UpdatePasswordViewController.this, txt_new_password, false);
        Global.SetView(UpdatePasswordViewController.this, btn_update_password, true);
        Global.SetView(UpdatePasswordViewController.this, lbl_update_password_heading, true);
        Global.SetView(UpdatePasswordViewController.this, lbl_update_password_description, false);
        Global.SetView(UpdatePasswordViewController.this, lbl_code, true);
        Global.SetView(UpdatePasswordViewController.this, lbl_new_password, true);

        lbl_update_password_heading.setText(Global.keyValue(UpdatePasswordViewController.this, "change_password"));
        // The description label is deliberately left empty on this screen.
        lbl_update_password_description.setText("");

        // The localized "apply" text is shown upper-cased, using the default locale that was just
        // set.
        btn_update_password.setText(Global.keyValue(UpdatePasswordViewController.this, "apply").toUpperCase());
        txt_code.setHint(Global.keyValue(UpdatePasswordViewController.this, "enter_code_here"));
        txt_new_password.setHint(Global.keyValue(UpdatePasswordViewController.this, "enter_new_password"));
        lbl_code.setText(Global.keyValue(UpdatePasswordViewController.this, "hint_code"));
        lbl_new_password.setText(Global.keyValue(UpdatePasswordViewController.this, "hint_new_password"));

        btn_back.setImageResource(R.drawable.back_arrow);
        // In testing mode the code field is prefilled from Global.sms_code, so only the new
        // password needs typing.
        if (Global.isTesting) {
            UpdateVerificationCode();
        }

        //on back button pressed
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before finish so it does not linger over the previous
                // screen.
                Global.HideKeyBoard(UpdatePasswordViewController.this, btn_back);
                finish();
                if (Global.isAnimatedSwitching) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        mCallback = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String result) {
                try {
                    // Any failure, such as a reply that is not JSON or lacks "message" or
                    // "response", lands in the catch below: it is only logged and the screen stays
                    // open.
                    JSONObject jsonObj = new JSONObject(result);
                    WebService.message = jsonObj.getString("message");
                    WebService.response = jsonObj.getString("response");
                    // The comparison ignores case, so "SUCCESS" also counts. On success the
                    // server's message is used as a key for Global.keyValue to produce the toast
                    // text.
                    if (WebService.response.equalsIgnoreCase("success")) {
                        Toast.makeText(UpdatePasswordViewController.this, Global.keyValue(UpdatePasswordViewController.this, WebService.message), Toast.LENGTH_SHORT).show();
                        finish();
                        if (Global.isAnimatedSwitching) {
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    } else {
                        Global.ServiceResponseError(UpdatePasswordViewController.this);
                    }
                } catch (Exception e) {
                    Global.ShowLog("mCallback-error = " + e.getMessage());
                }
            }
        };

        //on update password button pressed
        btn_update_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Global.HideKeyBoard(UpdatePasswordViewController.this, btn_update_password);
                // Field text is used as typed, without trimming, so a code of "  " passes the
                // emptiness checks below.
                String code = txt_code.getText().toString();
                String new_password = txt_new_password.getText().toString();

                // The checks run in order: if both fields are empty, only the missing-code toast
                // is shown.
                if (code.equalsIgnoreCase("")) {
                    Toast.makeText(UpdatePasswordViewController.this, Global.keyValue(UpdatePasswordViewController.this, "alert_code"), Toast.LENGTH_SHORT).show();
                } else if (new_password.equalsIgnoreCase("")) {
                    Toast.makeText(UpdatePasswordViewController.this, Global.keyValue(UpdatePasswordViewController.this, "new_password_required"), Toast.LENGTH_SHORT).show();
                } else {
                    // Without connectivity nothing is sent from here and the fields keep their
                    // contents.
                    if (Global.CheckInternetConnectivity(UpdatePasswordViewController.this)) {
                        try {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("action", "update_forget_passowrd");
                            jsonObj.put("language_id", Global.language_id);
                            jsonObj.put("default_language_id", Global.default_language_id);
                            // The phone number comes from the shared Global.contact_number at
                            // click time, not from any field on this screen.
                            jsonObj.put("contact_number", Global.contact_number);
                            jsonObj.put("temporary_code", code);
                            jsonObj.put("user_password", new_password);
                            // Nothing else is called on the object, so the request is handed off
                            // by construction alone and its reply reaches
                            // mCallback.onServiceResponse. A JSON error while building the request
                            // is swallowed, and then no request is sent.
                            mWebService = new WebService(UpdatePasswordViewController.this, jsonObj.toString(), mCallback, false, null);
                        } catch (Exception e) {
                            //do nothing
                        }
                    }
                }
            }
        });
    }

    // update app verification code from the received sms code
    public void UpdateVerificationCode() {
        // Copies whatever is currently held in Global.sms_code into the code field; it is called
        // from onCreate only in testing mode.
        String temporary_code = Global.sms_code;
        txt_code.setText(temporary_code);
    }

}
