/*
 * Walks a logged-in vendor through jobs: the available and current job lists, a job's detail with
 * its map pins, navigation and call, the status steps from new to completed, and cancelling with a
 * reason. Every test starts the drawer activity through home, or through myJob which calls it, and
 * keeps it in shell; all the other helpers look up views in that activity, so that call must come
 * first. Views are reached both through the fragment on show and through static views on
 * SlideMenuViewController and JobDetailFragment. The results are checked against the backend's
 * records for jobs, media and cancellations. Native graphics mode is used so that the screens lay
 * out and draw for real.
 */
package com.selsanor.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;
import com.selsanor.vendor.fragments.CancelJobFragment;
import com.selsanor.vendor.fragments.HomeFragment;
import com.selsanor.vendor.fragments.JobDetailFragment;
import com.selsanor.vendor.fragments.JobsFragment;

import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J10-J13: the job lists, a job's detail, its status flow and its cancelling. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest extends AppTestBase {

    /**
     * The drawer activity started by home; it is null until then.
     */
    private Activity shell;

    /**
     * The driver position lives in static Global fields, so zeroing them keeps the value the
     * detail test sets from reaching the next test.
     */
    @After
    public void noDriverPosition() {
        Global.auto_location_job_latitude = 0;
        Global.auto_location_job_longitude = 0;
    }

    @Test
    public void listsShowJobsAndARowOpensIt() throws Exception {
        // Job 503 loses its customer address, so its row can test that a reused row drops stale
        // text.
        job("503").getJSONObject("job_description").remove("user_address");
        home();
        String rows = rows(tile(R.id.layout_avaliable_jobs, JobsFragment.class), 3);
        assertTrue(rows, rows.contains("Order no. 501\nNew\nAl Romansiah , Olaya Street, Riyadh\nAl Malqa, Riyadh\n"
                + "Delivery schedule\nTue 01 Jul 2025 - 10:30 AM - 11:30 AM"));
        assertTrue(rows, rows.contains("Order no. 502\nNew\nPickup location: Takhassusi Street, Riyadh\nAl Sahafa, Riyadh"));
        // a row of 501 reused for 503, which has no customer address, keeps none of 501's addresses
        ListView list = shell.findViewById(R.id.list_jobs);
        // A row built for position 0 (job 501) is passed back in as the convert view for position
        // 2 (job 503), as a recycling ListView would do.
        String reused = texts(list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list));
        assertTrue(reused, reused.startsWith("Order no. 503\nNew\nDelivery schedule"));
        ((ListView) shell.findViewById(R.id.list_jobs)).performItemClick(null, 0, 0);
        assertEquals("New\nOrder no. 501", detail("accept_job").toString());

        // back to the dashboard, then my current orders: any of them opens
        SlideMenuViewController.btn_left.performClick();
        shown(shell, HomeFragment.class);
        rows = rows(tile(R.id.layout_my_jobs, JobsFragment.class), 4);
        // With (?s), .* also matches across newlines, so each order number is followed by its
        // status whatever lies between.
        assertTrue(rows, rows.matches("(?s)Order no. 511\nAccepted\n.*Order no. 512\nStarted\n.*"
                + "Order no. 513\nOn the way\n.*Order no. 514\nArrived\n.*"));
        ((ListView) shell.findViewById(R.id.list_jobs)).performItemClick(null, 3, 3);
        assertEquals("Arrived\nOrder no. 514", detail("send_invoice").toString());
    }

    @Test
    public void rowsStillShownAfterAFailedRefreshOpenTheirJob() throws Exception {
        home();
        JobsFragment list = tile(R.id.layout_avaliable_jobs, JobsFragment.class);
        rows(list, 3);
        // An inactive vendor makes the refresh fail with the inactive alert, yet the rows already
        // in the list must still open their jobs.
        vendor("101").put("user_status", "inactive");
        list.onRefresh();
        idleUntilAlert();
        assertEquals(word("2", "alert_status_inactive_mmkn"), alertMessage());
        ((ListView) shell.findViewById(R.id.list_jobs)).performItemClick(null, 1, 1);
        assertEquals("New\nOrder no. 502", detail("accept_job").toString());
    }

    @Test
    public void detailShowsTheJobItsPinsAndGivesNavigationAndCall() throws Exception {
        // GPS is turned on for the location shadow so that the detail can place the driver.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the job and the driver lie south and west of zero
        JSONObject where = job("511").getJSONObject("job_description");
        // Prefixing "-" to each coordinate string moves the pickup and customer points south of
        // the equator and west of the meridian.
        for (String key : new String[] {"user_latitude", "user_longitude", "place_latitude", "place_longitude"})
            where.put(key, "-" + where.getString(key));
        Global.auto_location_job_latitude = -24.7400;
        Global.auto_location_job_longitude = -46.6900;
        JobDetailFragment job = myJob(0, "start_job");
        String shown = texts(job.getView());
        assertTrue(shown, shown.contains("Mon 30 Jun 2025 - 09:00 AM - 10:00 AM\nHalf Million\nTahlia Street, Riyadh\n"
                + "Delivery address\nBuilding 12, Flat 4\nAl Malqa, Riyadh\n2.4Km Delivery charges 10.00 SAR\n"
                + "Order details\nTwo iced lattes\nSara Al-Qahtani\n0501234567\n"));
        // pickup, customer and driver pins: the camera is centred on the box that holds all three
        LatLng driver = JobDetailFragment.driver_marker.getPosition();
        assertEquals(-24.7400, driver.latitude, 1e-9);
        assertEquals(-46.6900, driver.longitude, 1e-9);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) job.getView().findViewById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        idleUntil(() -> map[0] != null);
        LatLng centre = map[0].getCameraPosition().target;
        // The camera target is the middle of the box around the three pins: for latitude,
        // -(24.7119 + 24.7400) / 2 = -24.72595, and for longitude, -(46.6549 + 46.6900) / 2 =
        // -46.67245.
        assertEquals(-(24.7119 + 24.7400) / 2, centre.latitude, 1e-9);
        assertEquals(-(46.6549 + 46.6900) / 2, centre.longitude, 1e-9);

        job.getView().findViewById(R.id.btn_place_gps_location).performClick();
        Intent navigate = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // Navigation goes to the pickup point as a maps link with a daddr query.
        assertEquals("http://maps.google.com/maps?daddr=-24.7119,-46.6744", navigate.getDataString());
        job.getView().findViewById(R.id.btn_call).performClick();
        Intent call = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0501234567", call.getDataString());
    }

    @Test
    public void statusFlowTakesANewJobToCompleted() throws Exception {
        home();
        rows(tile(R.id.layout_avaliable_jobs, JobsFragment.class), 3);
        ((ListView) shell.findViewById(R.id.list_jobs)).performItemClick(null, 0, 0);
        detail("accept_job");
        press(R.id.btn_job_detail);
        assertEquals("Accepted\nOrder no. 501", detail("start_job").toString());
        press(R.id.btn_job_detail);
        assertEquals("Started\nOrder no. 501", detail("delivery_on_the_way").toString());

        // on the way: the amount and a receipt photo are zipped and uploaded
        photo();
        ((EditText) shell.findViewById(R.id.txt_price)).setText("30");
        press(R.id.btn_job_detail);
        assertEquals("On the way\nOrder no. 501", detail("arrive_job").toString());
        JSONObject job = job("501");
        assertEquals("3", job.getString("job_status_code"));
        assertEquals("30.00", job.getString("material_cost"));
        String bill = job.getJSONArray("material_bills").getJSONObject(0).getString("media_file");
        // The backend stores uploads under the last path segment of the bill's URL; the bytes FF
        // D8 are the JPEG start-of-image marker.
        byte[] image = backend.media.get(bill.substring(bill.lastIndexOf('/') + 1));
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);
        // The total is the amount paid plus the 15.00 delivery fee: 30.00 + 15.00 = 45.00, and
        // after the edit, 42.50 + 15.00 = 57.50.
        assertInvoice("SAR 30.00", "SAR 45.00");

        // edit invoice: a new photo and amount replace the bill
        press(R.id.btn_reinvoice);
        // Editing the invoice asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        photo();
        ((EditText) shell.findViewById(R.id.txt_price)).setText("42.5");
        press(R.id.btn_reinvoice);
        idleUntil(() -> texts(shell).contains("SAR 42.50"));
        assertEquals("On the way\nOrder no. 501", detail("arrive_job").toString());
        assertEquals("42.50", job("501").getString("material_cost"));
        assertInvoice("SAR 42.50", "SAR 57.50");

        press(R.id.btn_job_detail);
        assertEquals("Arrived\nOrder no. 501", detail("send_invoice").toString());
        press(R.id.btn_job_detail);
        shown(shell, HomeFragment.class);
        // Status code 5 is recorded once the invoice is sent, and the vendor's balance changes
        // with it.
        assertEquals("5", job("501").getString("job_status_code"));
        assertEquals("265.00", vendor("101").getString("user_balance"));
    }

    @Test
    public void onTheWayNeedsAnAmountAndAPhotoBeforeSendingAndTellsOfAFailedUpload() throws Exception {
        // Row 1 is job 512, already started, whose next step is on the way.
        myJob(1, "delivery_on_the_way");
        press(R.id.btn_job_detail);
        assertEquals(word("2", "alert_insert_amount"), ShadowToast.getTextOfLatestToast());
        ((EditText) shell.findViewById(R.id.txt_price)).setText("30");
        press(R.id.btn_job_detail);
        assertEquals(word("2", "invoice_image_required"), ShadowToast.getTextOfLatestToast());
        // Waiting a second gives any stray request time to land before the job is checked as still
        // unchanged, at status 2 with no bills.
        idleFor(1000);
        assertEquals("2", job("512").getString("job_status_code"));
        assertEquals(0, job("512").getJSONArray("material_bills").length());

        // the upload cannot reach the server: the vendor is told so
        photo();
        // Binding port 0 takes a free port, and the socket is closed when the try ends, so the
        // upload link points at a local port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            WebService.fileUploadLink = "http://127.0.0.1:" + closed.getLocalPort() + "/webservices_v1.php";
        }
        press(R.id.btn_job_detail);
        idleUntilAlert();
        assertEquals(word("2", "network_error"), alertMessage());
        assertEquals("2", job("512").getString("job_status_code"));
    }

    @Test
    public void cancelSendsTheChosenReasonAndGoesHome() throws Exception {
        myJob(0, "start_job");
        CancelJobFragment cancel = cancel();
        reason(0);
        cancel.getView().findViewById(R.id.btn_sumbit).performClick();
        shown(shell, HomeFragment.class);
        // Only one cancellation must arrive, carrying the job id and the text of reason 0.
        assertEquals(1, backend.cancellations.size());
        JSONObject sent = backend.cancellations.get(0);
        assertEquals("511", sent.getString("job_id"));
        assertEquals("The customer does not answer", sent.getString("cancellation_reason"));
    }

    @Test
    public void cancelNeedsAReasonAndTheCustomReasonItsText() throws Exception {
        myJob(0, "start_job");
        CancelJobFragment cancel = cancel();
        View submit = cancel.getView().findViewById(R.id.btn_sumbit);
        EditText custom = cancel.getView().findViewById(R.id.txt_custom_reason);
        submit.performClick();
        assertEquals(word("2", "alert_cancel_reason"), ShadowToast.getTextOfLatestToast());

        // Index 3 is the custom reason, which shows the text field and needs text in it.
        reason(3);
        assertEquals(View.VISIBLE, custom.getVisibility());
        // The toast is reset so that the same message after this click proves a new toast was
        // shown.
        ShadowToast.reset();
        submit.performClick();
        assertEquals(word("2", "alert_cancel_reason"), ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        assertTrue(backend.cancellations.isEmpty());

        custom.setText("The customer moved the order to tomorrow");
        submit.performClick();
        shown(shell, HomeFragment.class);
        assertEquals("490", backend.cancellations.get(0).getString("cancellation_id"));
        assertEquals("The customer moved the order to tomorrow", backend.cancellations.get(0).getString("cancellation_reason"));
    }

    /** A stored, logged-in vendor 101 starts the app and waits for the dashboard. */
    private void home() {
        // A fresh dashboard object makes the wait below pass only once this start's dashboard has
        // loaded.
        Global.dashboard_main = new JSONObject();
        Global.StoreFileToAppCache(RuntimeEnvironment.getApplication(), "101", "user_id");
        shell = startApp(SlideMenuViewController.class);
        shown(shell, HomeFragment.class);
        idleUntil(() -> Global.dashboard_main.has("my_job_count"));
        // Drains every started activity, such as the banner, so that later checks of started
        // activities see only what the test causes.
        while (shadowOf(shell).getNextStartedActivity() != null) {
            // the banner screen the dashboard opens is not looked at here
        }
    }

    /** Opens the row-th of my current orders and waits for its detail to offer the action. */
    private JobDetailFragment myJob(int row, String action) {
        home();
        rows(tile(R.id.layout_my_jobs, JobsFragment.class), 4);
        ((ListView) shell.findViewById(R.id.list_jobs)).performItemClick(null, row, row);
        detail(action);
        return shown(shell, JobDetailFragment.class);
    }

    /**
     * Presses a dashboard tile and returns the fragment it shows.
     */
    private <T extends Fragment> T tile(int id, Class<T> opens) {
        shell.findViewById(id).performClick();
        return shown(shell, opens);
    }

    /** The texts of the list's rows, once it shows {@code count} of them. */
    private String rows(JobsFragment list, int count) {
        ListView rows = list.getView().findViewById(R.id.list_jobs);
        // The list counts as loaded once its adapter holds exactly count rows.
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count);
        StringBuilder shown = new StringBuilder();
        // Each row is built with no convert view, so its text comes from a fresh layout.
        for (int i = 0; i < count; i++) shown.append(texts(rows.getAdapter().getView(i, null, rows)));
        return shown.toString();
    }

    /** Waits for the job detail whose main button offers {@code action}, and gives the header. */
    private CharSequence detail(String action) {
        idleUntil(() -> {
            Fragment shown = content(shell);
            // The fragment is ready once its main button's tag names the expected action.
            return shown instanceof JobDetailFragment && shown.getView() != null
                    && action.equals(shown.getView().findViewById(R.id.btn_job_detail).getTag());
        });
        // The drawer's static heading holds the job status and its order number.
        return SlideMenuViewController.txt_heading.getText();
    }

    private void press(int button) {
        shell.findViewById(button).performClick();
    }

    /** Takes a receipt photo: the camera writes a JPEG where the app asked, and the strip shows it. */
    private void photo() throws Exception {
        ViewGroup strip = shell.findViewById(R.id.layout_take_photos);
        press(R.id.btn_photo);
        // The camera intent must carry an output URI; the test writes a JPEG there itself and then
        // returns RESULT_OK, as the camera would.
        ShadowActivity.IntentForResult camera = shadowOf(shell).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new FileOutputStream(output.getPath()), 0xFF3366CC);
        shadowOf(shell).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // One thumbnail in the strip shows the photo was taken in.
        idleUntil(() -> strip.getChildCount() == 1);
    }

    private void assertInvoice(String paid, String total) {
        String shown = texts(shell);
        assertTrue(shown, shown.contains("Amount paid for pickup\n" + paid + "\nDelivery fee\nSAR 15.00\nTotal\n" + total));
        // The invoice shows exactly one bill image.
        assertEquals(1, ((ViewGroup) shell.findViewById(R.id.layout_invoice_images)).getChildCount());
    }

    private CancelJobFragment cancel() {
        // The right-hand text button of the drawer must be visible on the job detail, and it opens
        // the cancel screen.
        assertEquals(View.VISIBLE, SlideMenuViewController.btn_right_text.getVisibility());
        SlideMenuViewController.btn_right_text.performClick();
        return shown(shell, CancelJobFragment.class);
    }

    /** Picks the reason at {@code index} from the list the cancel screen offers. */
    private void reason(int index) {
        // Tapping this field opens the list of four reasons, which must close once one is picked.
        shell.findViewById(R.id.txt_promo_code).performClick();
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, reasons.getListView().getCount());
        reasons.getListView().performItemClick(null, index, index);
        assertFalse(reasons.isShowing());
    }
}
