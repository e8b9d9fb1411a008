package com.selsanor.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.LocationMonitoringService;
import com.selsanor.vendor.firebase.MyFirebaseMessagingService;
import com.selsanor.vendor.fragments.JobDetailFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

/** J19 location tracking and J20 push notifications, from the app's start. */
public class BackgroundTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private ServiceController<LocationMonitoringService> service;
    private int startId;

    @Before
    public void freshProcess() {
        // The login screen and the drawer shell lay themselves out again after every layout:
        // frames run only as the clock moves, as on a device.
        ShadowChoreographer.setPaused(true);
        // The tracking flags and the job pin are static: a new process starts with their defaults.
        LocationMonitoringService.updateHomeLocation = true;
        LocationMonitoringService.job_detail = false;
        JobDetailFragment.driver_marker = null;
        Global.device_back_tag = "";
        Global.controllerName = "";
    }

    @Test
    public void trackingFollowsTheDriverOnAJobOnItsWay() throws Exception {
        backend.settings.put("intervals", new JSONObject().put("location_update_interval", 10));
        SlideMenuViewController shell = login("0551234567", "secret123");
        clock(8);
        fix(24.70, 46.60); // on the dashboard: sent at once
        openMyJob(shell, "512"); // started, on its way
        idleUntil(() -> JobDetailFragment.driver_marker != null);
        assertEquals(46.60, pin().longitude, 1e-9);
        int sent = backend.locations.size();

        clock(8);
        fix(24.71, 46.61);
        idleUntil(() -> pin().latitude > 24.70);
        assertTrue("the pin glides", pin().latitude < 24.71);
        clock(7);
        assertEquals("and stays at the new fix", 24.71, pin().latitude, 1e-9);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("24.71", value("users/" + uid + "/location/latitude"));
        for (Object point : ((Map<?, ?>) value("projects/512/driver_location")).values())
            assertEquals(Collections.singletonMap("location", "24.71,46.61"), point);
        assertEquals("nothing sent within the interval", sent, backend.locations.size());

        clock(8);
        fix(24.72, 46.62);
        idleUntil(() -> backend.locations.size() == sent + 1);
        assertEquals(24.72, backend.locations.get(sent).getDouble("latitude"), 1e-9);
    }

    @Test
    public void anInactiveVendorOnAJobNotYetStartedIsOnlyStored() throws Exception {
        vendor("0551234567").put("user_status", "inactive");
        SlideMenuViewController shell = login("0551234567", "secret123");
        clock(8);
        openMyJob(shell, "511"); // accepted, not started
        fix(24.70, 46.60);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        idleUntil(() -> "24.7".equals(value("users/" + uid + "/location/latitude")));
        assertNull(value("projects/511"));
        long waited = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > waited);
        assertEquals(0, backend.locations.size());
    }

    @Test
    public void aPushOpensItsJobFromTheNotification() {
        login("0551234567", "secret123");
        push("511", "get_my_jobs");
        Notification shown = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Job update", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your job has news", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("511", shownJob(next(tap(), SlideMenuViewController.class)));
    }

    @Test
    public void aTapWithNoStoredVendorOpensTheSplash() {
        startApp(LanguageSelectionViewController.class);
        push("501", "get_available_jobs");
        next(tap(), SplashViewController.class);
    }

    @Test
    public void aTapOnAJobScreenReloadsItInTheShell() {
        SlideMenuViewController shell = login("0551234567", "secret123");
        openMyJob(shell, "512");
        android.app.Fragment open = shell.getFragmentManager().findFragmentById(R.id.content_frame);
        push("512", "get_my_jobs");
        Activity read = tap();
        idleUntil(() -> shell.getFragmentManager().findFragmentById(R.id.content_frame) != open);
        assertEquals("512", shownJob(shell));
        assertTrue("the shell shows it", read.isFinishing());
    }

    @Test
    public void aTapThatStartsTheProcessOpensTheJob() throws Exception {
        login("0551234567", "secret123");
        // The process ends; the stored vendor stays. A new one starts for the push.
        for (Field field : SlideMenuViewController.class.getFields())
            if (Modifier.isStatic(field.getModifiers()) && View.class.isAssignableFrom(field.getType()))
                field.set(null, null);
        Global.mController = null;
        Global.device_back_tag = "";
        push("511", "get_my_jobs");
        assertEquals("511", shownJob(next(tap(), SlideMenuViewController.class)));
    }

    /** A push for a job, handed to the app's messaging service as the push server would. */
    private static void push(String jobId, String controller) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Job update");
        data.put("message", "Your job has news");
        data.put("chat", "0");
        data.put("job_id", jobId);
        data.put("controller", controller);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Taps the latest notification and brings up the screen it opens. */
    private ReadNotificationViewController tap() {
        List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the screens opened so far
        try {
            shown.get(shown.size() - 1).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadNotificationViewController.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ReadNotificationViewController.class, started).setup().get();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Logs in from the start as a new user would and waits for the dashboard. */
    private SlideMenuViewController login(String phone, String password) {
        Activity language = startApp(LanguageSelectionViewController.class);
        language.findViewById(R.id.btn_english).performClick();
        LoginViewController login = next(language, LoginViewController.class);
        ((EditText) login.findViewById(R.id.txt_phone)).append(phone.substring(2)); // after its fixed "05"
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        startServices();
        SlideMenuViewController shell = next(login, SlideMenuViewController.class);
        String name = vendor(phone).optString("profile_name");
        idleUntil(() -> texts(shell).contains(name));
        return shell;
    }

    /**
     * Plays the platform's part for the location service: creates it at its first start, lists
     * it among the running services, and hands it each start command.
     */
    private void startServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (!started.getComponent().getClassName().equals(LocationMonitoringService.class.getName())) continue;
            if (service == null) {
                service = Robolectric.buildService(LocationMonitoringService.class, started).create();
                ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
                running.service = new ComponentName(app, LocationMonitoringService.class);
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                        .setServices(Collections.singletonList(running));
            }
            service.get().onStartCommand(started, 0, ++startId);
        }
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        startServices();
    }

    private static void clock(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static LatLng pin() {
        return JobDetailFragment.driver_marker.getPosition();
    }

    /** Opens "my current orders" on the dashboard and the row of the given job. */
    private void openMyJob(SlideMenuViewController shell, String jobId) {
        shell.findViewById(R.id.layout_my_jobs).performClick();
        idleUntil(() -> shell.findViewById(R.id.list_jobs) != null
                && ((ListView) shell.findViewById(R.id.list_jobs)).getAdapter() != null);
        ListView jobs = (ListView) shell.findViewById(R.id.list_jobs);
        int row = -1;
        for (int i = 0; i < Global.jobs.size(); i++) if (Global.jobs.get(i).job_id.equals(jobId)) row = i;
        jobs.performItemClick(null, row, row);
        assertEquals(jobId, shownJob(shell));
    }

    /** Waits until the shell shows a job's detail, and gives the job's id. */
    private static String shownJob(SlideMenuViewController shell) {
        idleUntil(() -> shell.findViewById(R.id.layout_detail_scrollview) != null
                && shell.findViewById(R.id.layout_detail_scrollview).isShown());
        return Global.selected_job.optString("job_id");
    }

    private JSONObject vendor(String phone) {
        for (int i = 0; i < backend.vendors.length(); i++)
            if (backend.vendors.optJSONObject(i).optString("contact_number").equals(phone)) return backend.vendors.optJSONObject(i);
        return null;
    }

    /** The value at a path of the database stand-in. */
    private static Object value(String path) {
        Object[] value = new Object[2];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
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
}
