package com.selsanor.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** Runs the app under Robolectric against a fresh backend stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer backend;

    @Before
    public void startBackend() {
        backend = BackendServer.start(0);
        WebService.domain_name = backend.domain();
        WebService.base_url = WebService.domain_name + "/webservices_v1.php?request=";
        WebService.fileUploadLink = WebService.domain_name + "/webservices_v1.php";
        WebService.static_pages_link = WebService.domain_name + "/static_pages/";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO",
                "android.permission.CALL_PHONE");
        // Global's static state outlives a test: a new install starts with none of it.
        Global.user_id = "";
        Global.language_data = "";
        Global.languageObj = new JSONObject();
        FirebaseAuth.getInstance().signOut();
        // Login, sign-up and the drawer shell lay themselves out again after every layout: frames wait for the clock.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopBackend() {
        FirebaseDatabase.getInstance().getReference().setValue(null);
        backend.stop();
    }

    /**
     * Runs the main looper, moving its clock on, until the condition holds (the app's web calls
     * run on threads, and it posts delayed steps).
     */
    protected static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper a moment (fragment transactions and posted steps wait for the clock). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the app run a while in real time (its web calls run on threads), for checks that nothing was sent. */
    protected static void idleFor(long millis) {
        long until = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > until);
    }

    /** Waits for the activity that {@code from} starts, checks its class and brings it up. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Starts the app from its launcher and waits for the first screen after the splash. */
    protected static Activity startApp(Class<? extends Activity> expected) {
        SplashViewController splash = Robolectric.buildActivity(SplashViewController.class).setup().get();
        return next(splash, expected);
    }

    /** The texts of the visible views under {@code view}, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    protected static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The message of the alert dialog shown last. */
    protected static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no alert", dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    /** Answers the permission request the screen made last, past the system's screen, with a refusal of each. */
    protected static void refuseAskedPermissions(Activity screen) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen).getNextStartedActivity(); // the system's permission screen
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
    }

    /** Waits for an alert other than a progress dialog. */
    protected static void idleUntilAlert() {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    /** From the start, through the English choice, to the login screen. */
    protected static LoginViewController loginScreen() {
        Activity language = startApp(LanguageSelectionViewController.class);
        language.findViewById(R.id.btn_english).performClick();
        return next(language, LoginViewController.class);
    }

    /** Types the phone (after the "05" the field keeps) and the password, and taps login. */
    protected static void submitLogin(LoginViewController login, String phone, String password) {
        ((EditText) login.findViewById(R.id.txt_phone)).append(phone.substring(2));
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in from the login screen and waits for the drawer shell. */
    protected static SlideMenuViewController logIn(LoginViewController login, String phone, String password) {
        submitLogin(login, phone, password);
        return next(login, SlideMenuViewController.class);
    }

    /** The fragment the shell shows in its content frame. */
    protected static Fragment content(Activity shell) {
        return shell.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the shell shows a fragment of that type with its view, and gives it. */
    protected static <T extends Fragment> T shown(Activity shell, Class<T> type) {
        idleUntil(() -> type.isInstance(content(shell)) && content(shell).getView() != null);
        return type.cast(content(shell));
    }

    /** Taps a drawer row and gives the screen it shows. */
    protected static Fragment openMenu(Activity shell, int index) {
        Global.menu_items.get(index).textview_autofit.performClick();
        idle();
        return content(shell);
    }

    /** Opens "my current orders" on the dashboard, then the row of the given job, and waits for its detail. */
    protected static void openMyJob(Activity shell, String jobId) {
        shell.findViewById(R.id.layout_my_jobs).performClick();
        idleUntil(() -> shell.findViewById(R.id.list_jobs) != null
                && ((ListView) shell.findViewById(R.id.list_jobs)).getAdapter() != null);
        int row = 0;
        while (!Global.jobs.get(row).job_id.equals(jobId)) row++;
        ((ListView) shell.findViewById(R.id.list_jobs)).performItemClick(null, row, row);
        assertEquals(jobId, shownJob(shell));
    }

    /** Waits until the shell shows a job's detail, and gives the job's id. */
    protected static String shownJob(Activity shell) {
        idleUntil(() -> shell.findViewById(R.id.layout_detail_scrollview) != null
                && shell.findViewById(R.id.layout_detail_scrollview).isShown());
        return Global.selected_job.optString("job_id");
    }

    /** The page the screen's web view loaded last, as the backend serves it. */
    protected static String page(Activity screen) throws Exception {
        String url = shadowOf((WebView) screen.findViewById(R.id.webview_browser)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Writes a JPEG of one colour, as a camera or the gallery would, and closes the stream. */
    protected static void jpeg(OutputStream out, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (out) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The value at a path of the database stand-in. */
    protected static Object databaseValue(String path) {
        Object[] value = new Object[2];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idleUntil(() -> value[1] != null);
        return value[0];
    }

    /** The text of the backend's language file for that language id and key. */
    protected String word(String languageId, String key) {
        try {
            return backend.language.getJSONObject(languageId).getString(key);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The backend's vendor of that id. */
    protected JSONObject vendor(String id) {
        return find(backend.vendors, "user_id", id);
    }

    /** The backend's job of that id. */
    protected JSONObject job(String id) {
        return find(backend.jobs, "job_id", id);
    }

    private static JSONObject find(JSONArray list, String key, String id) {
        for (int i = 0; i < list.length(); i++)
            if (list.optJSONObject(i).optString(key).equals(id)) return list.optJSONObject(i);
        throw new AssertionError("no " + key + " " + id);
    }
}
