/*
 * Robolectric tests that drive a logged-in vendor through the news list, the reviews list and the
 * settings screen against the backend stub held in backend. The screens are checked by their
 * visible texts and the stored record through vendor(id). login opens the session from the login
 * screen and clears the banner activity the dashboard starts, so each test begins on the
 * dashboard. pick stands in for the camera or gallery by answering the started activity with a
 * result, and Gallery is the content provider that gives the picked file's path. NATIVE graphics
 * mode uses real native graphics so that bitmaps decode and draw.
 */
package com.selsanor.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;
import com.selsanor.vendor.fragments.HomeFragment;
import com.selsanor.vendor.fragments.NotificationsFragment;
import com.selsanor.vendor.fragments.ReviewsFragment;
import com.selsanor.vendor.fragments.SettingsFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/** News, reviews and settings (profile, photos, bank, language, password) of a logged-in vendor. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestBase {

    @Test
    public void newsShowsTitlesTextsPhotoAndVideo() throws Exception {
        SlideMenuViewController menu = login("0551234567", "secret123");
        content(menu).getView().findViewById(R.id.btn_notifications).performClick();
        ListView list = shown(menu, NotificationsFragment.class).getView().findViewById(R.id.list_notifications);
        // Waits until both news rows exist before reading their texts.
        idleUntil(() -> list.getChildCount() == 2);
        String seen = texts(list);
        for (String text : new String[] {"Weekend bonus", "Complete 10 jobs this weekend", "How to send an invoice", "Watch how to photograph"})
            assertTrue(seen, seen.contains(text));
        ImageView photo = list.getChildAt(0).findViewById(R.id.img);
        // The first row's photo must finish loading through Picasso rather than stay a
        // placeholder.
        idleUntil(() -> loaded(photo));
        // the video plays from the backend in the row's web view
        String video = backend.domain() + "/uploads/news-2.mp4";
        WebView web = list.getChildAt(1).findViewById(R.id.my_web);
        // The row's WebView receives HTML through loadData, and its src attribute must point at
        // the backend's copy of the video.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("src='" + video + "'"));
        HttpURLConnection served = (HttpURLConnection) new URL(video).openConnection();
        // Fetching the address directly proves that the backend serves it, with the video/mp4
        // content type.
        assertEquals("video/mp4", served.getContentType());

        // the two rows reused for each other's item drop the media they showed
        list.getAdapter().getView(1, list.getChildAt(0), list);
        list.getAdapter().getView(0, list.getChildAt(1), list);
        assertNull(photo.getDrawable());
        assertFalse(shadowOf(web).getLastLoadData().data.contains(video));
    }

    @Test
    public void reviewsListCompletedJobsWithStars() {
        SlideMenuViewController menu = login("0551234567", "secret123");
        openMenu(menu, 1);
        ListView list = shown(menu, ReviewsFragment.class).getView().findViewById(R.id.list_reviews);
        idleUntil(() -> list.getChildCount() == 2);
        // Each row's texts are listed in order, each followed by a newline.
        assertEquals("Job 521\nFast and friendly delivery\n2025-05-02 13:10\nAhmed Salem\n"
                + "Job 522\nA little late, but the order was right\n2025-05-10 20:45\nMona Fahad\n", texts(list));
        // a rating of 3.5 shows three stars
        assertEquals((int) Global.stars[5], stars(list, 0));
        assertEquals((int) Global.stars[3], stars(list, 1));
    }

    @Test
    public void reviewsOfVendorWithNoneSayNoDataFound() {
        // The second vendor has no reviews, so the screen shows an alert instead of rows.
        SlideMenuViewController menu = login("0567654321", "secret321");
        openMenu(menu, 1);
        idleUntilAlert();
        assertEquals("No data found", alertMessage());
    }

    @Test
    public void settingsUploadProfileAndRestartInChosenLanguage() throws Exception {
        SlideMenuViewController menu = login("0551234567", "secret123");
        openMenu(menu, 2);
        View settings = shown(menu, SettingsFragment.class).getView();
        // the profile cached at login
        String seen = texts(settings);
        for (String text : new String[] {"Khalid Al-Harbi", "0551234567", "Saudi", "Riyadh", "Al Rajhi Bank"})
            assertTrue(seen, seen.contains(text));
        // Fixture JPEGs from the backend stub's folder: one for the profile photo and one for the
        // ID image.
        byte[] photo = image("profile-101.jpg"), id = image("id-101.jpg");
        // The profile photo comes from the camera and the ID image from the gallery, which covers
        // both pick paths.
        pick(menu, settings.findViewById(R.id.img_profile_image), photo, true);
        pick(menu, settings.findViewById(R.id.img_bank_iban), id, false);
        ((EditText) settings.findViewById(R.id.txt_bank_name)).setText("Riyad Bank");
        ((EditText) settings.findViewById(R.id.txt_bank_iban)).setText("SA6910000000012345678901");
        // Toggles the language; the restart checked below lands on language id "1".
        settings.findViewById(R.id.img_language).performClick();
        changePassword(menu, "secret123", "newpass77");
        settings.findViewById(R.id.btn_update_profile).performClick();

        // the app restarts on the same screen, in Arabic, with the stored profile
        SlideMenuViewController restarted = next(menu, SlideMenuViewController.class);
        View again = shown(restarted, SettingsFragment.class).getView();
        // word("1", ...) gives the settings heading in language 1, the one chosen above.
        assertEquals(word("1", "settings"), SlideMenuViewController.txt_heading.getText().toString());
        idleUntil(() -> texts(again).contains("Riyad Bank"));
        JSONObject vendor = vendor("101");
        assertEquals("newpass77", vendor.getString("user_password"));
        assertEquals("Riyad Bank", vendor.getString("bank_name"));
        assertEquals("SA6910000000012345678901", vendor.getString("bank_iban"));
        assertEquals("1", vendor.getString("profile_language_id"));
        for (String key : new String[] {"profile_image", "nic_image"}) {
            String url = vendor.getString(key);
            assertTrue(url, url.startsWith(backend.domain() + "/uploads/") && url.endsWith("-" + key + ".jpg"));
            // The regex drops everything up to the last slash, so
            // ".../uploads/x-profile_image.jpg" gives the key "x-profile_image.jpg".
            byte[] uploaded = backend.media.get(url.replaceAll(".*/", ""));
            // JPEG data starts with the bytes FF D8, so a second byte of D8 shows that the stored
            // upload is JPEG data.
            assertEquals(0xD8, uploaded[1] & 0xFF); // a JPEG
        }
    }

    @Test
    public void settingsWithoutCacheAskBackendAndRefuseWrongOldPassword() throws Exception {
        SlideMenuViewController menu = login("0551234567", "secret123");
        // Deleting the cached profile_data file forces the settings screen to load the profile
        // from the backend.
        new File(menu.getFilesDir(), "profile_data").delete();
        openMenu(menu, 2);
        View settings = shown(menu, SettingsFragment.class).getView();
        idleUntil(() -> texts(settings).contains("Al Rajhi Bank"));
        changePassword(menu, "wrong", "newpass77");
        settings.findViewById(R.id.btn_update_profile).performClick();
        idleUntilAlert();
        assertEquals("The old password is not correct", alertMessage());
        // The refused change must leave the stored password as it was.
        assertEquals("secret123", vendor("101").getString("user_password"));
    }

    @Test
    public void settingsUseAGalleryPictureThatHasNoFilePath() throws Exception {
        SlideMenuViewController menu = login("0551234567", "secret123");
        openMenu(menu, 2);
        View settings = shown(menu, SettingsFragment.class).getView();
        // the gallery gives no path for the picture, only its stream
        shadowOf(menu.getContentResolver()).registerInputStream(Uri.parse("content://media/external/images/media/7"),
                new ByteArrayInputStream(image("id-101.jpg")));
        // A null jpeg makes pick register a gallery that returns no path, so the image can only
        // come through the stream registered above.
        pick(menu, settings.findViewById(R.id.img_bank_iban), null, false);
    }

    @Test
    public void settingsUpdateTellsAFailedUploadAndGoesOutWithoutAStorageFolder() throws Exception {
        SlideMenuViewController menu = login("0551234567", "secret123");
        openMenu(menu, 2);
        View settings = shown(menu, SettingsFragment.class).getView();
        ((EditText) settings.findViewById(R.id.txt_bank_name)).setText("Riyad Bank");
        // the upload's connection is refused
        WebService.fileUploadLink = "http://127.0.0.1:9/webservices_v1.php";
        settings.findViewById(R.id.btn_update_profile).performClick();
        idleUntilAlert();
        // The failed upload must surface as the network_error word of language "2".
        assertEquals(word("2", "network_error"), alertMessage());

        // the app's folder cannot be made on the storage
        Path folder = new File(Environment.getExternalStorageDirectory(), "VendorImages").toPath();
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order deletes the deepest paths first, so each folder is already empty when
            // it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        // An empty file at the folder's path stops a directory from being created there.
        Files.write(folder, new byte[0]);
        settings.findViewById(R.id.btn_update_profile).performClick();
        // The update still completes without the folder: the screen restarts and the bank name is
        // stored.
        next(menu, SlideMenuViewController.class);
        assertEquals("Riyad Bank", vendor("101").getString("bank_name"));
    }

    /** Logs in from the start, in English, and waits for the dashboard. */
    private static SlideMenuViewController login(String phone, String password) {
        SlideMenuViewController menu = logIn(loginScreen(), phone, password);
        shown(menu, HomeFragment.class);
        // the dashboard opens the new banner over itself once: the vendor closes it
        idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
        // Clearing the banner's start lets later checks see only activities started after login.
        shadowOf(menu).clearNextStartedActivities();
        return menu;
    }

    private static int stars(ListView list, int row) {
        ImageView star = list.getChildAt(row).findViewById(R.id.img_review_star);
        // Returns the drawable resource id the star image was created from, for comparison with
        // Global.stars.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    private static byte[] image(String name) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/backend/backend", name));
    }

    /**
     * Taps an image, takes a photo with the camera or picks one from the gallery, and waits till it
     * shows. With no jpeg, the gallery gives no file path.
     */
    private static void pick(Activity menu, ImageView view, byte[] jpeg, boolean camera) throws Exception {
        // Waiting for the first loaded image makes before the real picture, so the final wait
        // detects the new image rather than a placeholder swap.
        idleUntil(() -> loaded(view));
        Object before = view.getDrawable();
        view.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On the chooser dialog the positive button opens the camera and the negative one opens
        // the gallery.
        dialog.getButton(camera ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent started = shadowOf(menu).getNextStartedActivity();
        File file;
        Intent data = new Intent();
        if (camera) {
            // The camera is asked to write to EXTRA_OUTPUT, and writing the jpeg there below plays
            // the camera's part.
            file = new File(((Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        } else {
            file = File.createTempFile("gallery", ".jpg");
            Uri picked = Uri.parse("content://media/external/images/media/7");
            // Gallery answers queries on the media authority with the temp file's path, or with
            // null when no jpeg is given.
            ShadowContentResolver.registerProviderInternal("media", new Gallery(jpeg == null ? null : file.getPath()));
            data.setData(picked);
        }
        // With no jpeg, the temp file stays empty.
        if (jpeg != null) Files.write(file.toPath(), jpeg);
        shadowOf(menu).receiveResult(started, Activity.RESULT_OK, data);
        // The pick is done once the view shows a different drawable that Picasso loaded.
        idleUntil(() -> view.getDrawable() != before && loaded(view));
    }

    /** Whether the view shows an image Picasso loaded (its own BitmapDrawable, not a placeholder). */
    private static boolean loaded(ImageView view) {
        // Picasso draws with its own BitmapDrawable subclass, so a plain BitmapDrawable, such as a
        // placeholder, fails the second test.
        return view.getDrawable() instanceof BitmapDrawable && view.getDrawable().getClass() != BitmapDrawable.class;
    }

    private static void changePassword(Activity menu, String old, String password) {
        content(menu).getView().findViewById(R.id.btn_change_password).performClick();
        ChangePasswordViewController change = next(menu, ChangePasswordViewController.class);
        ((EditText) change.findViewById(R.id.txt_old_password)).setText(old);
        ((EditText) change.findViewById(R.id.txt_new_password)).setText(password);
        change.findViewById(R.id.btn_apply).performClick();
        // Applying must close the password screen at once.
        assertTrue(change.isFinishing());
    }

    /** The gallery: gives the file path of the picked image. */
    private static class Gallery extends ContentProvider {
        /**
         * Path returned for every query; it is null when the picked image has no file.
         */
        private final String path;

        Gallery(String path) {
            this.path = path;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // One row whose first column holds path, whatever columns the query asks for.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        /**
         * The remaining methods are stubs: they report no type, and nothing is inserted, deleted
         * or updated.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
