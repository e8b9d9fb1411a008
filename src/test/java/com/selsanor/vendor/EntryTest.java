/*
 * Covers the start of the app up to a logged-in vendor: the splash checks for a required update
 * and for location permission, fetches the settings and the language file, and then hands over to
 * language selection, login, password reset or number verification. Each test drives real
 * activities under Robolectric against the test backend, which is inherited together with helpers
 * such as startApp, next, idleUntil and word. The tests share state through the app cache that
 * Global reads and writes, and through the records the backend keeps for each vendor. Several
 * tests change the backend's settings, or stop it, before the splash starts.
 */
package com.selsanor.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selsanor.vendor.custom.Global;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1-J4 and J6: startup, language choice, login, password reset and phone verification. */
public class EntryTest extends AppTestBase {

    /**
     * The application context, used with Global to seed and read the app cache the screens share.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void storedUserStartsInTheDrawerWithTheDashboard() {
        // With a user id already in the app cache, starting the drawer screen is expected to show
        // that vendor's dashboard, and the wait checks for its welcome line.
        Global.StoreFileToAppCache(app, "101", "user_id");
        Activity menu = startApp(SlideMenuViewController.class);
        idleUntil(() -> texts(menu).contains("Welcome Khalid Al-Harbi"));
    }

    @Test
    public void forcedUpdateStopsTheStart() throws Exception {
        // Requiring version 2 in the settings makes the splash ask for an update; the dialog
        // cannot be dismissed and shows no negative button, so updating is the only way on.
        backend.settings.getJSONObject("version_info").put("driver_android_version", 2);
        SplashViewController splash = Robolectric.buildActivity(SplashViewController.class).setup().get();
        idleUntilAlert();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(word("2", "app_update_message_makin_android"), alertMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The first started activity is the store page; the null that follows shows that the
        // splash opened nothing else after it.
        assertEquals("market://details?id=com.selsanor.vendor", shadowOf(splash).getNextStartedActivity().getDataString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void startGoesOnWithoutLocationAndTellsWhenTheBackendIsGone() {
        // Even with location refused, the splash must still move on to language selection.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        SplashViewController splash = Robolectric.buildActivity(SplashViewController.class).setup().get();
        refuseAskedPermissions(splash);
        next(splash, LanguageSelectionViewController.class);

        // Granting location again lets the next two starts reach the settings request, so the
        // alert they show can only come from that request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // settings without the language file's date are told as well
        backend.settings.remove("alert_file_modified");
        Robolectric.buildActivity(SplashViewController.class).setup();
        idleUntilAlert();
        assertEquals(word("2", "network_error"), alertMessage());

        // Clears the shadow's record of dialogs, so the next check can only see a dialog raised
        // after the backend is stopped.
        ShadowAlertDialog.reset();
        backend.stop();
        Robolectric.buildActivity(SplashViewController.class).setup();
        idleUntilAlert();
        assertEquals(word("2", "network_error"), alertMessage());
    }

    @Test
    public void languageFileLostOnTheWayIsFetchedAtTheNextStart() throws Exception {
        SplashViewController splash;
        // The splash starts and idles once while this thread holds the backend object's lock.
        synchronized (backend) {
            splash = Robolectric.buildActivity(SplashViewController.class).setup().get();
            idle();
        }
        // the settings come back, and the backend is gone before the language file is fetched
        long deadline = System.currentTimeMillis() + 20000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        backend.stop();
        next(splash, LanguageSelectionViewController.class);
        // An empty read from the cache means that no language file was stored.
        assertEquals("", Global.ReadFileFromAppCache(app, "language_data"));

        startBackend();
        startApp(LanguageSelectionViewController.class);
        // After a restart against a running backend, the file that was lost is now stored.
        assertFalse(Global.ReadFileFromAppCache(app, "language_data").isEmpty());
    }

    @Test
    public void eachLanguageIsStoredAndLoginSpeaksIt() throws Exception {
        String[] languageIds = {"1", "2"};
        int[] buttons = {R.id.btn_arabic, R.id.btn_english};
        // Index i pairs a button with its language id: Arabic gives "1" and English gives "2". The
        // login screen is then checked in that language, with the login label in upper case.
        for (int i = 0; i < 2; i++) {
            Activity screen = startApp(LanguageSelectionViewController.class);
            screen.findViewById(buttons[i]).performClick();
            Activity login = next(screen, LoginViewController.class);
            assertEquals(languageIds[i], Global.ReadFileFromAppCache(app, "language_id"));
            assertTrue(texts(login).contains(word(languageIds[i], "forgot_password")));
            assertTrue(texts(login).contains(word(languageIds[i], "login").toUpperCase()));
        }
    }

    @Test
    public void vendorLogsInToTheDashboard() throws Exception {
        Activity menu = logIn(loginScreen(), "0551234567", "secret123");
        idleUntil(() -> texts(menu).contains("Welcome Khalid Al-Harbi"));
        assertEquals("101", Global.ReadFileFromAppCache(app, "user_id"));
        // The backend's record for vendor 101 must hold this device's Firebase token, and the
        // Firebase user is created under the phone number's e-mail form.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), vendor("101").getString("device_token"));
        assertEquals("0551234567@vendorapp.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void loginRefusesWrongShortAndMissingInput() throws Exception {
        LoginViewController login = loginScreen();
        EditText phone = login.findViewById(R.id.txt_phone);
        submitLogin(login, "0551234567", "wrong");
        idleUntilAlert();
        assertEquals(word("2", "invalid_login"), alertMessage());

        // Counting the dialogs now lets the last assert prove that the two bad inputs sent no
        // request.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Removing characters 6 to 9 turns a ten-digit number such as 0551234567 into 055123,
        // which is too short and yields the count toast; an empty field yields the missing-phone
        // toast instead.
        phone.getText().delete(6, 10);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(word("2", "alert_phone_number_count"), ShadowToast.getTextOfLatestToast());
        phone.setText("");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(word("2", "alert_phone"), ShadowToast.getTextOfLatestToast());
        // each request shows its loader dialog at once: none was sent
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        Activity login = loginScreen();
        ((EditText) login.findViewById(R.id.txt_phone)).append("51234567");
        login.findViewById(R.id.btn_reset_password).performClick();
        Activity reset = next(login, UpdatePasswordViewController.class);
        // The backend's current code is read so that a code certain to differ can be chosen:
        // "1111" when the real one is "0000", and "0000" otherwise.
        String code = vendor("101").getString("temporary_code");
        ((EditText) reset.findViewById(R.id.txt_new_password)).setText("newpass77");
        enterCode(reset, R.id.btn_update_password, code.equals("0000") ? "1111" : "0000");
        idleUntilAlert();
        assertEquals(word("2", "invalid_code"), alertMessage());

        enterCode(reset, R.id.btn_update_password, code);
        // The reset screen finishes once the right code is accepted, and the backend then holds
        // the new password.
        idleUntil(reset::isFinishing);
        assertEquals(word("2", "password_updated"), ShadowToast.getTextOfLatestToast());
        assertEquals("newpass77", vendor("101").getString("user_password"));
        ((EditText) login.findViewById(R.id.txt_password)).setText("newpass77");
        login.findViewById(R.id.btn_login).performClick();
        next(login, SlideMenuViewController.class);
    }

    @Test
    public void unverifiedNumberIsVerifiedWithTheSmsCode() throws Exception {
        // Vendor 102 has an unverified number, so the dashboard opens the verification screen.
        Activity menu = logIn(loginScreen(), "0559876543", "secret456");
        // the dashboard opens the verification, and the banner over it
        next(menu, BannerViewController.class).finish();
        Activity verify = next(menu, VerifyUserViewController.class);
        enterCode(verify, R.id.btn_verify, "0000");
        idleUntilAlert();
        assertEquals(word("2", "invalid_code"), alertMessage());

        Button resend = verify.findViewById(R.id.btn_resend_code);
        resend.performClick();
        // Resending disables the button while its countdown runs.
        idleUntil(() -> !resend.isEnabled());
        assertEquals(word("2", "an_sms_has_been_sent"), alertMessage());
        String code = vendor("102").getString("verification_code");
        // The code the backend sent is also stored in the app cache.
        assertEquals(code, Global.ReadFileFromAppCache(app, "verification_code"));
        // The countdown label reads the resend word followed by minutes and seconds, so the prefix
        // "(02 : 5" matches any time from 2:50 to 2:59.
        String counting = word("2", "re_send") + " (02 : 5";
        idleUntil(() -> resend.getText().toString().startsWith(counting));

        enterCode(verify, R.id.btn_verify, code);
        idleUntil(verify::isFinishing);
        assertEquals(word("2", "code_verified"), ShadowToast.getTextOfLatestToast());
        assertEquals("Y", vendor("102").getString("number_verified"));
    }

    /**
     * Types the code into the shared code field and presses the given button, whether that is
     * reset or verify.
     */
    private static void enterCode(Activity screen, int button, String code) {
        ((EditText) screen.findViewById(R.id.txt_code)).setText(code);
        screen.findViewById(button).performClick();
    }
}
