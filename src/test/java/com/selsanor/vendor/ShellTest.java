/*
 * Robolectric tests that drive the vendor app's drawer activity, its dashboard, web pages and
 * image screens, and check what they show and what the test backend records. Each signed-in test
 * goes through signIn, which logs in, waits for the dashboard and keeps the first activity the
 * dashboard started in the banner field for later tests. Screens load asynchronously, so the
 * helpers dashboard, refresh and pictureShown poll with idleUntil before anything is asserted.
 * Drawer entries are opened by index with openMenu, and the same index can mean different entries
 * in the signed-in and signed-out drawers.
 */
package com.selsanor.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.fragments.BlankFragment;
import com.selsanor.vendor.fragments.HomeFragment;
import com.selsanor.vendor.fragments.JobsFragment;
import com.selsanor.vendor.fragments.NotificationsFragment;
import com.selsanor.vendor.fragments.ReviewsFragment;
import com.selsanor.vendor.fragments.SettingsFragment;
import com.selsanor.vendor.fragments.WebviewFragment;
import com.selsanor.vendor.fragments.WebviewWithTabbarFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer shell, sign out, the dashboard and the web pages and image screens. */
public class ShellTest extends AppTestBase {

    /** The banner screen the first dashboard opened. */
    private Intent banner;

    @Test
    public void drawerShowsTheVendorOpensEachEntryAndSwitchesLanguage() throws Exception {
        SlideMenuViewController shell = signIn("0551234567", "secret123");
        assertEquals("Khalid Al-Harbi", SlideMenuViewController.txt_user_name.getText().toString());
        // The reviews image must be built from entry 4 of Global.stars_side_menu, compared by the
        // resource id the shadow drawable remembers.
        assertEquals((int) Global.stars_side_menu[4], shadowOf(SlideMenuViewController.img_user_reviews.getDrawable()).getCreatedFromResId());
        assertEquals("Current version 1", SlideMenuViewController.txt_version_number.getText().toString());

        // In the signed-in drawer, indexes 0 to 4 follow the menu order checked below: jobs,
        // reviews, settings, contact us and leader board.
        assertEquals(HomeFragment.class, openMenu(shell, 0).getClass());
        assertEquals(ReviewsFragment.class, openMenu(shell, 1).getClass());
        assertEquals(SettingsFragment.class, openMenu(shell, 2).getClass());
        // contact us and the leader board are the backend's pages
        assertEquals(WebviewFragment.class, openMenu(shell, 3).getClass());
        assertEquals("CONTACT US", SlideMenuViewController.txt_heading.getText().toString());
        assertTrue(page(shell).contains("0112345678"));
        assertEquals(WebviewFragment.class, openMenu(shell, 4).getClass());
        assertEquals("LEADER BOARD", SlideMenuViewController.txt_heading.getText().toString());
        assertTrue(page(shell).contains("<b>Khalid Al-Harbi</b>"));

        // Switching language restarts the shell: next returns the new drawer activity and the old
        // one must be finishing.
        SlideMenuViewController.btn_change_language.performClick();
        SlideMenuViewController arabic = next(shell, SlideMenuViewController.class);
        assertTrue(shell.isFinishing());
        String welcome = word("1", "welcome") + " Khalid Al-Harbi";
        // Polled rather than asserted at once, because the new activity's texts are filled only as
        // the looper runs.
        idleUntil(() -> texts(arabic).contains(welcome));
        StringBuilder menu = new StringBuilder();
        for (String key : new String[] {"jobs", "reviews", "settings", "contact_us", "leader_board", "signout"})
            menu.append(word("1", key)).append('\n');
        // texts joins every label with a newline after each one, so the expected string also ends
        // in a newline.
        assertEquals(menu.toString(), texts(SlideMenuViewController.layout_menu_items));
        // the Arabic drawer opens from the right
        SlideMenuViewController.btn_left.performClick();
        idleUntil(() -> {
            // computeScroll advances the drawer's slide under Robolectric; without it isDrawerOpen
            // would not turn true.
            SlideMenuViewController.mDrawerLayout.computeScroll();
            return SlideMenuViewController.mDrawerLayout.isDrawerOpen(Gravity.RIGHT);
        });
    }

    @Test
    public void signedOutMenuOpensItsScreensAndSignUp() throws Exception {
        loginScreen();
        // The shell is built directly with no vendor stored, so it shows the signed-out drawer.
        SlideMenuViewController shell = Robolectric.buildActivity(SlideMenuViewController.class).setup().get();
        shown(shell, HomeFragment.class);
        assertEquals(View.INVISIBLE, shell.findViewById(R.id.layout_main).getVisibility());
        assertEquals("How it works\nRate card\nTerms and conditions\nContact us\nLogin / Sign up\n",
                texts(SlideMenuViewController.layout_menu_items));

        assertEquals(BlankFragment.class, openMenu(shell, 1).getClass());
        assertEquals("RATE CARD", SlideMenuViewController.txt_heading.getText().toString());
        // Index 5 opens sign-up in this drawer, while the same index signs out in a signed-in one.
        openMenu(shell, 5);
        assertEquals(SignupViewController.class.getName(), shadowOf(shell).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutAsksThenClearsTheVendorAndOpensLogin() throws Exception {
        SlideMenuViewController shell = signIn("0551234567", "secret123");
        JSONObject vendor = vendor("101");
        // A non-empty token before sign-out is what makes the empty token checked after sign-out
        // meaningful.
        assertFalse(vendor.getString("device_token").isEmpty());

        openMenu(shell, 5);
        assertEquals("Do you want to sign out?", alertMessage());
        // Answering no must leave the stored user id in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("101", Global.ReadFileFromAppCache(shell, "user_id"));

        openMenu(shell, 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginViewController login = next(shell, LoginViewController.class);
        assertTrue(shell.isFinishing());
        // Sign-out must empty the device token in the backend record, the cached user id and
        // profile and the Firebase user, and leave the login screen open.
        assertEquals("", vendor.getString("device_token"));
        assertEquals("", Global.ReadFileFromAppCache(login, "user_id"));
        assertEquals("", Global.ReadFileFromAppCache(login, "profile_data"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(login.isFinishing());

        // The app is started again through startApp with the language selection screen after the
        // sign-out.
        startApp(LanguageSelectionViewController.class);
    }

    @Test
    public void dashboardShowsTheBackendStateAndTogglesAvailability() throws Exception {
        SlideMenuViewController shell = signIn("0551234567", "secret123");
        assertTrue(texts(shell).contains("Welcome Khalid Al-Harbi"));
        assertEquals("250.00", text(shell, R.id.txt_balance));
        assertEquals("2", text(shell, R.id.txt_jobs_done));
        assertEquals("My current orders (4)", text(shell, R.id.lbl_my_jobs));
        assertEquals("New requests (3)", text(shell, R.id.lbl_avaliable_jobs));
        ImageView photo = shell.findViewById(R.id.txt_profile_image);
        // The photo loads asynchronously; the wait ends once a BitmapDrawable has replaced the
        // placeholder.
        idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        // the square photo cut round, not the oblong no-image drawable
        Bitmap loaded = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // Equal width and height tell the loaded square photo apart from the oblong placeholder.
        assertEquals(loaded.getWidth(), loaded.getHeight());

        // the dashboard sends the vendor's position once
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.5);
        fix.setLongitude(39.2);
        // simulateLocation hands the fix to the listeners the dashboard registered; the backend
        // should then hold exactly one position, with an exact latitude (delta 0).
        shadowOf((LocationManager) shell.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idleUntil(() -> backend.locations.size() == 1);
        assertEquals(21.5, backend.locations.get(0).getDouble("latitude"), 0);

        // the banner opens once for a new banner, not on the next dashboard
        assertEquals(BannerViewController.class.getName(), banner.getComponent().getClassName());
        // After a second dashboard load no activity may have been started, so the banner opened
        // only the first time.
        refresh(shell);
        assertNull(shadowOf(shell).getNextStartedActivity());

        // tabs and screens are matched by index; after each tab, menu entry 0 goes home and
        // dashboard waits for the vendor before the next tab.
        int[] tabs = {R.id.btn_my_wallet, R.id.btn_notifications, R.id.btn_reviews};
        Class<?>[] screens = {WebviewWithTabbarFragment.class, NotificationsFragment.class, ReviewsFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            shell.findViewById(tabs[i]).performClick();
            idle();
            assertEquals(screens[i], content(shell).getClass());
            openMenu(shell, 0);
            dashboard(shell);
        }

        ImageView toggle = shell.findViewById(R.id.btn_avalibility);
        View newRequests = shell.findViewById(R.id.layout_avaliable_jobs);
        // a tap on the toggle while a pulled refresh is being answered: each gets its own answer
        vendor("101").put("user_balance", "300.00");
        ((HomeFragment) content(shell)).onRefresh();
        // A real-time sleep, not a looper idle, so the refresh request is under way before the
        // toggle is tapped.
        Thread.sleep(1000);
        toggle.performClick();
        // img_no marks the vendor unavailable: the backend then stores N and the new-requests area
        // is disabled.
        idleUntil(() -> shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.img_no);
        assertEquals("300.00", text(shell, R.id.txt_balance));
        assertEquals("N", vendor("101").getString("is_available"));
        assertFalse(newRequests.isEnabled());
        toggle.performClick();
        idleUntil(() -> shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.img_yes);
        assertEquals("Y", vendor("101").getString("is_available"));
        // the account is still active after the toggles: new requests open
        newRequests.performClick();
        idle();
        assertEquals(JobsFragment.class, content(shell).getClass());
    }

    @Test
    public void inactiveOrLowBalanceAccountIsKeptOutOfNewRequests() throws Exception {
        SlideMenuViewController shell = signIn("0551234567", "secret123");
        // The status changes in the backend only; refresh loads it before the tap is checked.
        vendor("101").put("user_status", "inactive");
        refresh(shell);
        shell.findViewById(R.id.layout_avaliable_jobs).performClick();
        assertEquals(word("2", "alert_status_inactive_mmkn"), alertMessage());

        // JSONObject.put returns the same object, so both status and balance are set on one
        // record.
        vendor("101").put("user_status", "active").put("user_balance", "-5.00");
        refresh(shell);
        // A balance of -5.00 shows the low-balance text on the dashboard and in the alert, and the
        // tap leaves HomeFragment in place.
        assertEquals(word("2", "alert_low_balance"), text(shell, R.id.txt_promo_text));
        shell.findViewById(R.id.layout_avaliable_jobs).performClick();
        assertEquals(word("2", "alert_low_balance"), alertMessage());
        idle();
        assertEquals(HomeFragment.class, content(shell).getClass());
    }

    @Test
    public void refreshWithoutANetworkStopsItsSpinner() throws Exception {
        SlideMenuViewController shell = signIn("0551234567", "secret123");
        // No active network; the spinner is checked with no idle, so onRefresh must stop it right
        // away.
        shadowOf(shell.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ((HomeFragment) content(shell)).onRefresh();
        assertFalse(HomeFragment.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void walletPageGoesBackHomeAndBannerAndImageViewerShowAndClose() throws Exception {
        SlideMenuViewController shell = signIn("0551234567", "secret123");
        shell.findViewById(R.id.btn_my_wallet).performClick();
        idle();
        assertEquals(WebviewWithTabbarFragment.class, content(shell).getClass());
        assertEquals("Balance history", SlideMenuViewController.txt_heading.getText().toString());
        assertTrue(page(shell).contains("250.00"));
        // Back is sent through onKeyDown, which must return from the wallet page to HomeFragment.
        shell.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(HomeFragment.class, content(shell).getClass());
        dashboard(shell);

        // Started with the intent kept by signIn, as the dashboard asked for it.
        Activity bannerScreen = Robolectric.buildActivity(BannerViewController.class, banner).setup().get();
        pictureShown(bannerScreen);
        bannerScreen.findViewById(R.id.img_banner_close).performClick();
        assertTrue(bannerScreen.isFinishing());

        // The link is set on Global before the viewer is built, since no intent is passed to it.
        Global.full_screen_image_link = backend.domain() + "/uploads/bill-513.jpg";
        Activity viewer = Robolectric.buildActivity(FullScreenImageViewController.class).setup().get();
        // a garbage collection while the image loads
        System.gc();
        pictureShown(viewer);
        viewer.findViewById(R.id.img_banner).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void mailAndPhoneLinksLeaveTheWalletAndContactPagesAsTheyAre() throws Exception {
        SlideMenuViewController shell = signIn("0551234567", "secret123");
        shell.findViewById(R.id.btn_my_wallet).performClick();
        idle();
        // The same link checks run on the wallet page and on the contact page.
        tapLinks(shell);
        openMenu(shell, 3);
        tapLinks(shell);
    }

    /**
     * On the page shown, follows a link, then a phone link that the dialer takes and a mail link
     * that no app takes: the page followed to stays.
     */
    private void tapLinks(Activity shell) {
        WebView web = shell.findViewById(R.id.webview_browser);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String next = backend.domain() + "/static_pages/terms";
        // Robolectric's web view loads nothing: the two pages go into its history as they would load
        shadowOf(web).pushEntryToHistory(web.getUrl());
        client.shouldOverrideUrlLoading(web, next);
        shadowOf(web).pushEntryToHistory(next);
        client.shouldOverrideUrlLoading(web, "tel:0112345678");
        // The phone link must start an activity whose data is the same tel URI.
        assertEquals(Uri.parse("tel:0112345678"), shadowOf(shell).getNextStartedActivity().getData());
        // With checking on, starting an intent that no activity resolves throws; the mail link
        // then shows the page copes with no mail app, and checking is turned off afterwards.
        shadowOf(shell.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, "mailto:support@example.com");
        shadowOf(shell.getApplication()).checkActivities(false);
        // Neither link may have moved the page away from the one followed.
        assertEquals(next, web.getUrl());
    }

    /** From a fresh install: English, then the login screen; waits for the dashboard. */
    private SlideMenuViewController signIn(String phone, String password) {
        SlideMenuViewController shell = logIn(loginScreen(), phone, password);
        dashboard(shell);
        // The first activity the dashboard started is kept for the banner checks; taking it also
        // clears it, so later checks see only new starts.
        banner = shadowOf(shell).getNextStartedActivity();
        return shell;
    }

    /** Waits until the dashboard shown has its vendor. */
    private static void dashboard(SlideMenuViewController shell) {
        // Both conditions are needed: the fragment is shown before its profile name is filled from
        // the backend.
        idleUntil(() -> content(shell) instanceof HomeFragment && text(shell, R.id.txt_profile_name).length() > 0);
    }

    /** Pulls the dashboard down and waits for the new one. */
    private static void refresh(SlideMenuViewController shell) {
        ((HomeFragment) content(shell)).onRefresh();
        // The refresh is done once the spinner stops, so callers can read the new values.
        idleUntil(() -> !HomeFragment.swipeRefreshLayout.isRefreshing());
    }

    /** Waits until an image screen has its picture. */
    private static void pictureShown(Activity imageScreen) {
        ImageView image = imageScreen.findViewById(R.id.img_banner);
        // The progress bar turning INVISIBLE marks the load as ended; a width above zero then
        // proves a real bitmap is shown.
        idleUntil(() -> imageScreen.findViewById(R.id.progressBar5).getVisibility() == View.INVISIBLE);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * activity has no such view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
