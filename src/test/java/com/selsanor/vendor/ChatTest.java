/*
 * Exercises the job chat against the Firebase database and the test backend. Customer messages are
 * written directly under projects/511/messages, and the test logs in and opens the chat through
 * job 511's detail. The main test checks the rows, the online flag and sends of text, camera,
 * gallery and location attachments, each followed by one backend notification. The other tests
 * cover row side by sender, row reuse during photo loads, unreadable gallery picks, switching to
 * another job's chat and a broken voice download. Sent messages are read back as maps, and photos
 * are judged by the centre pixel of the image at their download URL.
 */
package com.selsanor.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.firebase.users.messagesSendArray;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J14: chat with the customer of vendor 101's job 511, opened from the job's detail. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends AppTestBase {

    /**
     * Job 511's node; messages pushed here play the customer's app writing, and the chat shows
     * them once it listens.
     */
    private final DatabaseReference job = FirebaseDatabase.getInstance().getReference("projects").child("511");

    /** The static map of a location message is fetched over https: here it goes to a closed loopback port. */
    @Before
    public void noRemoteHost() {
        // Pointing the https proxy at port 9 sends every https connection there so it fails fast;
        // plain http to the test backend is unaffected.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
    }

    @After
    public void remoteHostAgain() {
        // System properties outlive a test in the same JVM, so they are cleared afterwards.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void vendorChatsWithTheCustomerOfTheJob() throws Exception {
        // Written before the chat opens, so the list must load existing messages, not only new
        // ones.
        customerWrites("Is my order ready?");
        SlideMenuViewController menu = openChat();
        ListView list = menu.findViewById(R.id.list_chatting);
        idleUntil(() -> texts(list).contains("Is my order ready?"));
        // Opening the chat marks the vendor online under the job.
        assertEquals("true", databaseValue("projects/511/is_vendor_online"));
        // the screen is stopped (the vendor goes to the background) and started again: online again
        content(menu).onStop();
        assertEquals("false", databaseValue("projects/511/is_vendor_online"));
        content(menu).onStart();
        assertEquals("true", databaseValue("projects/511/is_vendor_online"));
        // The voice note button is hidden in this chat.
        assertEquals(View.GONE, menu.findViewById(R.id.btn_add_sound).getVisibility());
        customerWrites("I am at the gate");
        idleUntil(() -> texts(list).contains("I am at the gate"));

        // the field beside the send button (the rows above hold views of the same id)
        ((EditText) ((View) menu.findViewById(R.id.btn_message).getParent()).findViewById(R.id.txt_message)).setText("On my way");
        menu.findViewById(R.id.btn_message).performClick();
        idleUntil(() -> texts(list).contains("On my way"));

        // The camera intent carries an output file URI; writing a red JPEG there and returning OK
        // plays the camera's part. Each send ends with one backend notification, so counts 2, 3
        // and 4 mark the camera, gallery and location sends in turn.
        IntentForResult camera = attach(menu, 0);
        jpeg(new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.RED);
        shadowOf(menu).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idleUntil(() -> backend.notifications.size() == 2);

        // a picture in the media store, as the gallery hands it back
        IntentForResult gallery = attach(menu, 1);
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        Uri media = menu.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        jpeg(menu.getContentResolver().openOutputStream(media), Color.BLUE);
        // The result carries only the media store URI, so the app has to read the picture through
        // the content resolver.
        shadowOf(menu).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(media));
        idleUntil(() -> backend.notifications.size() == 3);

        IntentForResult picker = attach(menu, 2);
        // The third item opens a location picker, whose result extras carry the chosen coordinates
        // as doubles.
        shadowOf(menu).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("latitude", 24.7241).putExtra("longitude", 46.6549));
        idleUntil(() -> backend.notifications.size() == 4);

        // the vendor's four messages, as messagesSendArray's forms write them
        List<Map<String, Object>> sent = messages();
        // Two customer messages plus the vendor's four; indexes 2 to 5 are then taken as the
        // vendor's sends in order.
        assertEquals(6, sent.size());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Pairs of text and message_type per send: the text message has an empty type, and
        // attachments have empty text.
        String[][] expected = {{"On my way", ""}, {"", "photo"}, {"", "photo"}, {"", "location"}};
        for (int i = 0; i < 4; i++) {
            Map<String, Object> message = sent.get(i + 2);
            assertEquals("Khalid Al-Harbi", message.get("name"));
            assertEquals(uid, message.get("uid"));
            assertEquals("vendor", message.get("user_type"));
            assertEquals(expected[i][0], message.get("text"));
            assertEquals(expected[i][1], message.get("message_type"));
        }
        // The picked doubles come back as strings.
        assertEquals("24.7241", sent.get(5).get("latitude"));
        assertEquals("46.6549", sent.get(5).get("longitude"));
        // the photos are served from their download URLs
        assertEquals(Color.RED, centre((String) sent.get(3).get("photoURL")));
        assertEquals(Color.BLUE, centre((String) sent.get(4).get("photoURL")));
        // each send told the backend, with the customer's device token
        for (int i = 0; i < 4; i++) {
            JSONObject notification = backend.notifications.get(i);
            assertEquals("customer-token-201", notification.getString("device_token"));
            assertEquals("511", notification.getString("job_id"));
            // Only the text send notifies with a message; attachment sends notify with an empty
            // one.
            assertEquals(i == 0 ? "On my way" : "", notification.getString("message"));
        }

        // a tap on the photo opens it full screen
        String photo = (String) sent.get(4).get("photoURL");
        View[] shown = new View[1];
        // The row's image may be drawn only after a layout pass, so the lookup is retried until it
        // finds the photo's row.
        idleUntil(() -> (shown[0] = image(list, photo)) != null);
        shown[0].performClick();
        FullScreenImageViewController full = next(menu, FullScreenImageViewController.class);
        assertEquals(photo, Global.full_screen_image_link);
        idleUntil(() -> full.findViewById(R.id.progressBar5).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void customerLeftVendorRightAndEmptyTextSendsNothing() {
        customerWrites("Hello");
        // A message with the vendor's user_type, as if sent earlier from this account.
        job.child("messages").push().setValue(new messagesSendArray("Khalid Al-Harbi", "Hi", "uid-101", "vendor", "2025-06-30 09:00:00"));
        SlideMenuViewController menu = openChat();
        ListView list = menu.findViewById(R.id.list_chatting);
        // Rows come in push order: the customer's text is laid left and the vendor's right, read
        // from txt_message's layout gravity.
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals(Gravity.LEFT, gravity(list.getChildAt(0)));
        assertEquals(Gravity.RIGHT, gravity(list.getChildAt(1)));

        // The field is empty, so a tap on send must neither write a third message nor notify the
        // backend.
        menu.findViewById(R.id.btn_message).performClick();
        assertEquals(2, messages().size());
        assertTrue(backend.notifications.isEmpty());
    }

    @Test
    public void aRowReusedFromALoadingPhotoForAVoiceMessageKeepsItsPlayIcon() {
        String photo = backend.domain() + "/uploads/news-1.jpg";
        job.child("messages").push().setValue(new messagesSendArray("Sara Al-Qahtani", "uid-201", "customer", "2025-06-30 09:00:00", "photo", photo));
        job.child("messages").push().setValue(new messagesSendArray("Sara Al-Qahtani", "uid-201", "customer", "2025-06-30 09:01:00", "audio", backend.domain() + "/uploads/voice.m4a"));
        SlideMenuViewController menu = openChat();
        ListView list = menu.findViewById(R.id.list_chatting);
        idleUntil(() -> list.getChildCount() == 2);
        // Evicting the photo from Picasso's memory cache makes the photo row start an asynchronous
        // load instead of setting the bitmap at once.
        Picasso.with(menu).invalidate(photo); // not in memory: the photo row starts loading it
        // Builds the photo row, then passes that same view as convertView for the voice row, as
        // ListView recycles rows; the pending photo load must not later overwrite the play icon.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        // Gives the pending load 1.5 s of real time to finish or fail before the icon is checked.
        idleFor(1500);
        assertEquals(R.drawable.icon_play, shadowOf(((ImageView) row.findViewById(R.id.img_message)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void galleryPictureWithoutReadableFileIsSentFromItsStreamOrNotAtAll() throws Exception {
        SlideMenuViewController menu = openChat();
        // a gallery entry whose file is missing: nothing can be sent
        IntentForResult gallery = attach(menu, 1);
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "missing.jpg");
        Uri missing = menu.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        // This pick must send nothing; the single message counted at the end proves it.
        shadowOf(menu).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(missing));
        // a photos app that answers no query and only streams its picture
        gallery = attach(menu, 1);
        Uri streamed = Uri.parse("content://photos/picture/1");
        ByteArrayOutputStream green = new ByteArrayOutputStream();
        jpeg(green, Color.GREEN);
        // The shadow resolver serves these bytes to openInputStream on that URI, and nothing else
        // about it.
        shadowOf(menu.getContentResolver()).registerInputStream(streamed, new ByteArrayInputStream(green.toByteArray()));
        shadowOf(menu).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(streamed));
        // One notification and one message in all: the green streamed picture, and nothing from
        // the missing file.
        idleUntil(() -> backend.notifications.size() == 1);
        List<Map<String, Object>> sent = messages();
        assertEquals(1, sent.size());
        assertEquals(Color.GREEN, centre((String) sent.get(0).get("photoURL")));
    }

    @Test
    public void chatOfAnotherJobShowsNoMessageOfTheChatLeft() {
        SlideMenuViewController menu = openChat();
        // Back to the dashboard through the first drawer row, then into job 512's chat, so the
        // chat screen is opened a second time for another job.
        openMenu(menu, 0);
        openMyJob(menu, "512");
        menu.findViewById(R.id.btn_sms).performClick();
        idleUntil(() -> menu.findViewById(R.id.list_chatting) != null);
        ListView list = menu.findViewById(R.id.list_chatting);
        // Written after job 512's chat is listening, so it arrives as a live message.
        FirebaseDatabase.getInstance().getReference("projects/512/messages").push()
                .setValue(new messagesSendArray("Omar Al-Otaibi", "Where are you?", "uid-202", "customer", "2025-06-30 11:00:00"));
        idleUntil(() -> texts(list).contains("Where are you?"));
        // A new message on job 511 after the switch; idling and then finding a single row shows
        // that nothing from 511 reached this list.
        customerWrites("Is my order ready?");
        idle();
        idleUntil(() -> list.getChildCount() == 1);
        assertFalse(texts(list).contains("Is my order ready?"));
    }

    @Test
    public void voiceMessageBrokenOffIsNeitherPlayedNorKept() throws Exception {
        // Loopback server on a free port with a backlog of 5, serving the voice clip's URL.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // each request gets the start of a chunked clip, then the connection ends
            new Thread(() -> {
                try {
                    while (true) {
                        try (Socket socket = server.accept()) {
                            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            // Reads and discards the request headers, up to the blank line that
                            // ends them.
                            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                            }
                            // Under HTTP chunked encoding, 400 announces a chunk of 0x400 (1024)
                            // bytes, but only 100 follow before the socket closes, so the download
                            // ends mid-chunk.
                            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                            socket.getOutputStream().write(new byte[100]);
                        }
                    }
                } catch (IOException closed) {
                }
            }).start();
            // Plain http, so the https proxy set before each test does not apply to this clip.
            String clip = "http://127.0.0.1:" + server.getLocalPort() + "/audio/voice_1.mp3?alt=media";
            job.child("messages").push().setValue(new messagesSendArray("Sara Al-Qahtani", "uid-201", "customer", "2025-06-30 09:00:00", "audio", clip));
            SlideMenuViewController menu = openChat();
            ListView list = menu.findViewById(R.id.list_chatting);
            idleUntil(() -> list.getChildCount() == 1);
            // Clears earlier starts, so the null check below sees only what the tap started.
            shadowOf(menu).clearNextStartedActivities();
            list.getChildAt(0).findViewById(R.id.img_message).performClick();
            // The dialog the tap showed; once it closes, the download attempt is over.
            Dialog progress = ShadowDialog.getLatestDialog();
            idleUntil(() -> !progress.isShowing());
            // No player activity was started, and no partial file was left in the chat's cache
            // directory.
            assertNull(shadowOf(menu).getNextStartedActivity());
            assertFalse(new File(Environment.getExternalStorageDirectory(), "VendorImages/.firebase_chatting/voice_1.mp3").exists());
        }
    }

    /** From the start: English, login as vendor 101, my current orders, job 511, its chat button. */
    private SlideMenuViewController openChat() {
        SlideMenuViewController menu = logIn(loginScreen(), "0551234567", "secret123");
        // Waits for the vendor's name on the dashboard, then for the job detail to show "Al Malqa"
        // before its chat button is used.
        idleUntil(() -> texts(menu).contains("Khalid Al-Harbi"));
        openMyJob(menu, "511");
        idleUntil(() -> menu.findViewById(R.id.btn_sms) != null && texts(menu).contains("Al Malqa"));
        menu.findViewById(R.id.btn_sms).performClick();
        idleUntil(() -> menu.findViewById(R.id.list_chatting) != null);
        return menu;
    }

    /** A message from the customer's app. */
    private void customerWrites(String text) {
        job.child("messages").push().setValue(new messagesSendArray("Sara Al-Qahtani", text, "uid-201", "customer", "2025-06-30 09:00:00"));
    }

    /** Picks an item of the attachment dialog and gives the activity it starts. */
    private static IntentForResult attach(Activity menu, int item) {
        menu.findViewById(R.id.btn_attachment).performClick();
        // The attachment dialog is the latest alert; the tests use item 0 for the camera, 1 for
        // the gallery and 2 for the location picker.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        IntentForResult[] started = new IntentForResult[1];
        // Polled because the start can come from a posted step, not from the click itself.
        idleUntil(() -> (started[0] = shadowOf(menu).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** The colour at the centre of the image served at url, to the nearest pure colour. */
    private static int centre(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            // Each channel above 127 becomes 255, otherwise 0, so a JPEG red such as (254, 0, 2)
            // becomes Color.RED.
            return Color.rgb(Color.red(pixel) > 127 ? 255 : 0, Color.green(pixel) > 127 ? 255 : 0, Color.blue(pixel) > 127 ? 255 : 0);
        }
    }

    /** The shown image whose tag (JSON text) names url, or null. */
    private static View image(ListView list, String url) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View image = list.getChildAt(i).findViewById(R.id.img_message);
            // In JSON text a URL's slashes may be written as \/; replacing them lets contains
            // match the plain URL.
            if (String.valueOf(image.getTag()).replace("\\/", "/").contains(url)) return image;
        }
        return null;
    }

    private static int gravity(View row) {
        // The gravity of the message text within its row decides whether it sits left or right.
        return ((LinearLayout.LayoutParams) row.findViewById(R.id.txt_message).getLayoutParams()).gravity;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> messages() {
        Object all = databaseValue("projects/511/messages");
        // An empty chat node reads as null and becomes an empty list; otherwise the message maps
        // are copied in the map's iteration order.
        return all == null ? new ArrayList<>() : new ArrayList<>(((Map<String, Map<String, Object>>) all).values());
    }
}
