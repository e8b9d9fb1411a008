/*
 * Drives location tracking and push notifications from a real login, with the test acting as the
 * platform where Robolectric does not. login hands queued service starts to startServices, which
 * creates LocationMonitoringService once and passes it each start command. fix injects a GPS fix,
 * delivers it on the main looper, then forwards any service starts it caused. clock moves virtual
 * time so interval-based behaviour can be checked. Static flags on the service, JobDetailFragment
 * and Global are reset before each test because they outlive a test in the same JVM. Pushes go
 * straight to the messaging service, and tap fires the newest notification's PendingIntent.
 */
package com.selsanor.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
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

/** J19 location tracking and J20 push notifications, from the app's start. */
public class BackgroundTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Null until the first LocationMonitoringService start is seen; later starts reuse this same
     * created service, as the platform keeps one instance running.
     */
    private ServiceController<LocationMonitoringService> service;
    /**
     * Start id for onStartCommand, incremented before each call, so the first start gets 1 and
     * later ids keep growing.
     */
    private int startId;

    @Before
    public void freshProcess() {
        // The tracking flags and the job pin are static: a new process starts with their defaults.
        LocationMonitoringService.updateHomeLocation = true;
        LocationMonitoringService.job_detail = false;
        JobDetailFragment.driver_marker = null;
        // Clearing the back tag and controller name makes navigation state look like a fresh
        // launch.
        Global.device_back_tag = "";
        Global.controllerName = "";
    }

    @Test
    public void trackingFollowsTheDriverOnAJobOnItsWay() throws Exception {
        // The clock steps below are sized against this interval of 10: the fix 8 s after the
        // dashboard send falls inside it, and the one after a further 15 s falls outside it.
        backend.settings.put("intervals", new JSONObject().put("location_update_interval", 10));
        SlideMenuViewController shell = login();
        clock(8);
        fix(24.70, 46.60); // on the dashboard: sent at once
        openMyJob(shell, "512"); // started, on its way
        // The marker exists only once the job detail has placed the driver, and its longitude must
        // already match the dashboard fix.
        idleUntil(() -> JobDetailFragment.driver_marker != null);
        assertEquals(46.60, pin().longitude, 1e-9);
        // Baseline count of backend location posts, so the checks below count only posts made
        // after this point.
        int sent = backend.locations.size();

        clock(8);
        // simulateLocation reaches only registered listeners, so the service must have asked for
        // GPS updates itself.
        assertFalse("the service asks for fixes itself", shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        fix(24.71, 46.61);
        // Waiting until the pin leaves 24.70 while requiring it still short of 24.71 shows it
        // moves in steps instead of jumping to the fix.
        idleUntil(() -> pin().latitude > 24.70);
        assertTrue("the pin glides", pin().latitude < 24.71);
        // Seven more seconds of virtual time let the movement finish, and the pin must then sit
        // exactly on the fix.
        clock(7);
        assertEquals("and stays at the new fix", 24.71, pin().latitude, 1e-9);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The expected strings show coordinates stored as the text of the double: 24.71 reads back
        // as "24.71", and 24.70 as "24.7" in the next test.
        assertEquals("24.71", databaseValue("users/" + uid + "/location/latitude"));
        // driver_location holds pushed points, and every point present must carry the latest fix
        // as "latitude,longitude".
        for (Object point : ((Map<?, ?>) databaseValue("projects/512/driver_location")).values())
            assertEquals(Collections.singletonMap("location", "24.71,46.61"), point);
        assertEquals("nothing sent within the interval", sent, backend.locations.size());

        clock(8);
        fix(24.72, 46.62);
        // Past the interval, the next fix adds exactly one backend post, found at index sent.
        idleUntil(() -> backend.locations.size() == sent + 1);
        assertEquals(24.72, backend.locations.get(sent).getDouble("latitude"), 1e-9);
    }

    @Test
    public void anInactiveVendorOnAJobNotYetStartedIsOnlyStored() throws Exception {
        // Changes the backend's vendor record before login, so the app receives an inactive
        // status.
        vendor("101").put("user_status", "inactive");
        SlideMenuViewController shell = login();
        clock(8);
        openMyJob(shell, "511"); // accepted, not started
        fix(24.70, 46.60);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The fix still reaches the user's own location node, but with job 511 not started no
        // project entry may appear.
        idleUntil(() -> "24.7".equals(databaseValue("users/" + uid + "/location/latitude")));
        assertNull(databaseValue("projects/511"));
        // Two seconds of real time give any background post a chance to arrive before checking
        // that none did.
        idleFor(2000);
        assertEquals(0, backend.locations.size());
    }

    @Test
    public void aPushOpensItsJobFromTheNotification() {
        login();
        push("511", "get_my_jobs");
        // The first notification the manager holds is the one this push posted; its title and text
        // come straight from the push data.
        Notification shown = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Job update", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your job has news", shown.extras.getString(Notification.EXTRA_TEXT));
        // The tap goes through ReadNotificationViewController, which, with a logged-in vendor,
        // starts the drawer shell showing job 511.
        assertEquals("511", shownJob(next(tap(), SlideMenuViewController.class)));
    }

    @Test
    public void aTapWithNoStoredVendorOpensTheSplash() {
        // Stopping at the language screen leaves no vendor logged in, so the tap must route back
        // to the splash.
        startApp(LanguageSelectionViewController.class);
        push("501", "get_available_jobs");
        next(tap(), SplashViewController.class);
    }

    @Test
    public void aTapOnAJobScreenReloadsItInTheShell() {
        SlideMenuViewController shell = login();
        openMyJob(shell, "512");
        // The fragment shown before the push; waiting for a different instance proves the job
        // screen was rebuilt, not just left in place.
        android.app.Fragment open = content(shell);
        push("512", "get_my_jobs");
        Activity read = tap();
        idleUntil(() -> content(shell) != open);
        assertEquals("512", shownJob(shell));
        // With a shell already open, the notification screen finishes after handing the job over.
        assertTrue("the shell shows it", read.isFinishing());
    }

    @Test
    public void aTapThatStartsTheProcessOpensTheJob() throws Exception {
        login();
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
        // A fresh service instance per push, created so its context is attached, receives the
        // RemoteMessage built from the data map.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Taps the latest notification and brings up the screen it opens. */
    private ReadNotificationViewController tap() {
        List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the screens opened so far
        try {
            // Sends the newest notification's content PendingIntent, which records an activity
            // start on the application.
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

    /** Logs vendor 101 in from the start as a new user would and waits for the dashboard. */
    private SlideMenuViewController login() {
        LoginViewController login = loginScreen();
        submitLogin(login, "0551234567", "secret123");
        // Waits until login has queued at least one service start, so startServices has something
        // to hand over before the shell comes up.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        startServices();
        SlideMenuViewController shell = next(login, SlideMenuViewController.class);
        String name = vendor("101").optString("profile_name");
        // The dashboard counts as ready once the vendor's profile name from the backend appears
        // among the shell's texts.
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
            // Only the location service is played; any other started service is taken off the
            // queue and dropped.
            if (!started.getComponent().getClassName().equals(LocationMonitoringService.class.getName())) continue;
            if (service == null) {
                // On the first start the service is created and registered with ActivityManager as
                // running, matching a platform where it stays up after starting.
                service = Robolectric.buildService(LocationMonitoringService.class, started).create();
                ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
                running.service = new ComponentName(app, LocationMonitoringService.class);
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                        .setServices(Collections.singletonList(running));
            }
            // Every queued start, the first included, goes to onStartCommand with a new start id.
            service.get().onStartCommand(started, 0, ++startId);
        }
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Wall-clock and elapsed-realtime stamps are both set to now, so the fix looks current by
        // either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // idle runs only tasks already due, without moving the clock, to deliver the fix; any
        // service start it triggers is then forwarded.
        shadowOf(Looper.getMainLooper()).idle();
        startServices();
    }

    /**
     * Moves virtual time on the main looper and runs delayed tasks that fall due; no real time
     * passes.
     */
    private static void clock(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static LatLng pin() {
        // Throws NullPointerException until the job detail has created the marker, so callers wait
        // for it first.
        return JobDetailFragment.driver_marker.getPosition();
    }
}
