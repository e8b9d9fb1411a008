package com.selsanor.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J5: sign-up from the login screen, with photos, the address on the map and the terms page. */
@Config(shadows = SignupTest.OneStreetGeocoder.class)
public class SignupTest extends AppTestBase {

    private static final LatLng TAHLIA = new LatLng(21.5169, 39.2192);

    /** The platform geocoder of a place that knows one street, near TAHLIA. */
    @Implements(Geocoder.class)
    public static class OneStreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            if (Math.abs(latitude - TAHLIA.latitude) < 0.01 && Math.abs(longitude - TAHLIA.longitude) < 0.01) {
                Address street = new Address(Locale.getDefault());
                street.setAddressLine(0, "Tahlia Street");
                street.setLocality("Jeddah");
                found.add(street);
            }
            return found;
        }
    }

    @Test
    public void newVendorSignsUpAndLandsInTheShell() throws Exception {
        SignupViewController signup = openSignup();
        type(signup, R.id.txt_signup_name, "Omar Saleh");
        type(signup, R.id.txt_signup_contact_number, "53334444");
        type(signup, R.id.txt_signup_password, "secret999");
        type(signup, R.id.txt_signup_national_id_number, "1098765432");
        pick(signup, R.id.txt_signup_nationality, 1);
        pick(signup, R.id.txt_signup_city, 0);
        photo(signup, R.id.btn_profile_pic, true);
        photo(signup, R.id.img_bank_iban, false);

        // the address: the map opens at the GPS fix (network location off, west of Greenwich),
        // the vendor moves it to the street, the label follows
        LocationManager locations = (LocationManager) signup.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        signup.findViewById(R.id.txt_signup_address).performClick();
        AddressViewController address = mapReady(next(signup, AddressViewController.class));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        shadowOf(locations).simulateLocation(fix);
        idleUntil(() -> AddressViewController.googleMap.getCameraPosition().target.longitude == -3.7038);
        moveToTahlia(address);
        address.findViewById(R.id.btn_nav_left).performClick();
        assertTrue(address.isFinishing());
        returnTo(signup);
        assertEquals("Tahlia Street, Jeddah", ((TextView) signup.findViewById(R.id.txt_signup_address)).getText().toString());

        // the terms page is the backend's
        signup.findViewById(R.id.txt_terms_condition).performClick();
        WebViewViewController terms = next(signup, WebViewViewController.class);
        assertTrue(page(terms).contains(backend.pages.getJSONObject("terms-and-conditions").getString("2")));
        terms.findViewById(R.id.btn_back).performClick();
        returnTo(signup);

        signup.findViewById(R.id.btn_registration).performClick();
        idleUntil(signup::isFinishing);

        JSONObject vendor = backend.vendors.getJSONObject(backend.vendors.length() - 1);
        assertEquals("0553334444", vendor.getString("contact_number"));
        assertEquals("Omar Saleh", vendor.getString("profile_name"));
        assertEquals("Tahlia Street, Jeddah", vendor.getString("address"));
        assertEquals(TAHLIA.latitude, vendor.getDouble("latitude"), 1e-6);
        assertEquals(backend.nationalities.getJSONObject(1).getString("nationality_id"), vendor.getString("nationality_id"));
        assertEquals(backend.cities.getJSONObject(0).getString("city_id"), vendor.getString("city_id"));
        for (String image : new String[] {"profile_image", "nic_image"}) {
            byte[] jpeg = backend.media.get(vendor.getString(image).replaceFirst(".*/", ""));
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }
        assertEquals(vendor.getString("user_id"), Global.ReadFileFromAppCache(signup, "user_id"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, new JSONObject(Global.ReadFileFromAppCache(signup, "firebase_user")).getString("uid"));
        returnTo(login);
        next(login, SlideMenuViewController.class);

        // later, signed out, the vendor logs in to the same Firebase account
        FirebaseAuth.getInstance().signOut();
        Global.StoreFileToAppCache(login, "", "user_id");
        LoginViewController again = Robolectric.buildActivity(LoginViewController.class).setup().get();
        logIn(again, "0553334444", "secret999");
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void registerChecksEveryRequiredFieldThenTheBackendRefusesAKnownPhone() throws Exception {
        login = loginScreen();
        Global.signup.clear(); // a new install has no lists yet
        SignupViewController signup;
        synchronized (backend) {
            login.findViewById(R.id.btn_register).performClick();
            signup = next(login, SignupViewController.class);
            // tapped before the lists have come: nothing to pick from yet
            signup.findViewById(R.id.txt_signup_nationality).performClick();
            signup.findViewById(R.id.txt_signup_city).performClick();
        }
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        String[] alerts = {"alert_name", "alert_password", "alert_address", "alert_nationality", "alert_city",
                "alert_iqama", "alert_phone_number_count", "alert_nic_image"};
        Runnable[] fills = {
            () -> type(signup, R.id.txt_signup_name, "Omar Saleh"),
            () -> type(signup, R.id.txt_signup_password, "secret999"),
            () -> ((TextView) signup.findViewById(R.id.txt_signup_address)).setText("Tahlia Street, Jeddah"),
            () -> pick(signup, R.id.txt_signup_nationality, 0),
            () -> pick(signup, R.id.txt_signup_city, 0),
            () -> type(signup, R.id.txt_signup_national_id_number, "1098765432"),
            // the fixed "05" cannot be deleted: a missing number is a short one
            () -> type(signup, R.id.txt_signup_contact_number, "51234567"),
        };
        for (int i = 0; i < alerts.length; i++) {
            signup.findViewById(R.id.btn_registration).performClick();
            assertEquals(word("2", alerts[i]), ShadowToast.getTextOfLatestToast());
            if (i < fills.length) fills[i].run();
        }
        idle();
        assertTrue("no upload", ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog));

        // all filled in, with the number of a registered vendor
        photo(signup, R.id.img_bank_iban, true);
        // sent the newer way and cancelled while the backend holds its answer: the answer is dropped
        Global.is_old_upload_method = false;
        WebService.response = "";
        try {
            synchronized (backend) {
                signup.findViewById(R.id.btn_registration).performClick();
                idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
                ShadowDialog.getLatestDialog().cancel();
                idle();
            }
            idleFor(1000);
        } finally {
            Global.is_old_upload_method = true;
        }
        assertEquals("", WebService.response);
        signup.findViewById(R.id.btn_registration).performClick();
        String refused = word("2", "phone_already_registered");
        idleUntil(() -> refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(4, backend.vendors.length());
        assertFalse(signup.isFinishing());
    }

    @Test
    public void addressMapFollowsTheCameraWithoutLocationPermission() throws Exception {
        SignupViewController signup = openSignup();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        signup.findViewById(R.id.txt_signup_address).performClick();
        // the vendor refuses the location permission that sign-up asks for; the map opens all the same
        refuseAskedPermissions(signup);
        // with the GPS on and no position stored, the map opens at the fixed position
        shadowOf((LocationManager) signup.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Global.user_latitude = 0;
        Global.user_longitude = 0;
        AddressViewController address = mapReady(next(signup, AddressViewController.class));
        LatLng opened = AddressViewController.googleMap.getCameraPosition().target;
        assertEquals(21.543486, opened.latitude, 1e-9);
        assertEquals(39.172989, opened.longitude, 1e-9);
        // the vendor can still move the map, and the label names the street
        moveToTahlia(address);
    }

    private LoginViewController login;

    /** Waits until the address screen's map is set up (and any lookup of its first position done). */
    private static AddressViewController mapReady(AddressViewController address) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) address.findViewById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        idleUntil(() -> map[0] != null && AddressViewController.googleMap == map[0]
                && (AddressViewController.th == null || !AddressViewController.th.isAlive()));
        return address;
    }

    /** Moves the map to TAHLIA as the vendor would, and waits for the address label to name its street. */
    private static void moveToTahlia(AddressViewController address) {
        AddressViewController.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(TAHLIA).zoom(15).build()));
        TextView label = (TextView) address.findViewById(R.id.lbl_address);
        // every lookup started on the way there has ended
        idleUntil(() -> label.getText().toString().equals("Tahlia Street, Jeddah") && !AddressViewController.th.isAlive());
    }

    /** From the start: English, the login screen's register button, and the loader gone. */
    private SignupViewController openSignup() {
        login = loginScreen();
        login.findViewById(R.id.btn_register).performClick();
        SignupViewController signup = next(login, SignupViewController.class);
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return signup;
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).append(text);
    }

    /** Opens a picker and chooses the item at the index. */
    private static void pick(Activity screen, int button, int index) {
        screen.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /**
     * Clicks the image view and answers as the system would: the camera writes a JPEG where the
     * app asked, the gallery gives a media URI whose file is a JPEG.
     */
    private static void photo(Activity screen, int view, boolean camera) {
        try {
            screen.findViewById(view).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(camera ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            Intent[] asked = new Intent[1];
            idleUntil(() -> (asked[0] = shadowOf(screen).getNextStartedActivity()) != null);
            Intent result = new Intent();
            if (camera) {
                jpeg(new FileOutputStream(((Uri) asked[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.GRAY);
            } else {
                ContentValues media = new ContentValues();
                media.put(MediaStore.Images.Media.DISPLAY_NAME, "id.jpg");
                result.setData(screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media));
                jpeg(screen.getContentResolver().openOutputStream(result.getData()), Color.GRAY);
            }
            shadowOf(screen).receiveResult(asked[0], Activity.RESULT_OK, result);
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Back on a screen that the one on top of it has closed: it pauses and resumes again. */
    private static void returnTo(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }
}
