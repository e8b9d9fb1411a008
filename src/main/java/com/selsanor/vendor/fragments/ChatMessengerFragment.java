/*
 * Runs the chat screen for one job, keeping its messages under the Firebase Realtime Database node
 * projects/<Global.chat_job_id> and showing them in a ListView. onCreateView sets up the shared
 * header and the buttons, then calls ReadChats, which attaches one value listener that rebuilds
 * the whole message list on every change, and then Active, which marks the vendor online. Text, a
 * picked place, a camera or gallery photo and a recorded voice clip all end the same way: a
 * messagesSendArray is pushed under "messages", ReadChats runs again and send_notification passes
 * a request to WebService to notify the customer's device. Photos and voice clips are first
 * uploaded to Firebase Storage, and only their download URLs go into the message. The database
 * reference, listener, adapter and list view are static and shared through Global, and ref is
 * assigned only inside ReadChats, so every write through ref needs ReadChats to have run first.
 */
package com.selsanor.vendor.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.selsanor.vendor.R;
import com.selsanor.vendor.SlideMenuViewController;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;
import com.selsanor.vendor.custom.adapter.ChatMessegesAdapter;
import com.selsanor.vendor.custom.array.chatting.chatArray;
import com.selsanor.vendor.custom.array.chatting.messagesArray;
import com.selsanor.vendor.firebase.users.messagesSendArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ChatMessengerFragment extends Fragment {

    /**
     * Holds the typed message, and also serves as the status line while recording: startRecording
     * writes the countdown into it and stopRecording writes the "sending_audio" text.
     */
    private EditText txt_message;
    /**
     * btn_add_sound is set to GONE in onCreateView, so its press-and-hold recording handler only
     * acts if the button is shown again.
     */
    private ImageView btn_message, btn_gallery, btn_add_location, btn_add_sound,btn_attachment;
    /**
     * Keeps the WebService built by the latest send_notification call. mCallback is the callback
     * handed to it, and its response handler does nothing.
     */
    private WebService mWebService;
    private WebService.myCallback mCallback;
    //Data
    private static String openFor = "", ImagePath = "";
    /**
     * The ".firebase_chatting" folder inside the temp_store_folder directory on external storage.
     * Each method that needs it rebuilds the path and creates any missing folder before use.
     */
    private File resources = null;
    /**
     * Stays 0 in this class. onDataChange reads element 0 of Global.chatting, which is the only
     * element it adds.
     */
    private static int index = 0;
    /**
     * Static so that the listener created inside the static ReadChats can replace the adapter on
     * every data change.
     */
    private static ChatMessegesAdapter adapter;
    /**
     * Static for the same reason as the adapter. Each new onCreateView points it at the new
     * screen's list.
     */
    private static ListView list_chatting = null;
    /**
     * Upper limit of one voice clip. startRecording turns it into a 15000 ms countdown, and the
     * countdown's onFinish stops the recording.
     */
    private int max_audio_seconds = 15;
    /**
     * Countdown started by startRecording. stopRecording cancels it and sets it back to null.
     */
    private CountDownTimer _timer = null;
    /**
     * is_touch_start is true while the sound button is held down. is_start_recording turns true
     * only once the 1300 ms hold delay has passed, so the ACTION_UP handler calls stopRecording
     * only when a recording was actually started.
     */
    private boolean is_touch_start = false, is_start_recording = false;
    /**
     * Created anew by each startRecording call. stopRecording releases it and sets it to null, so
     * a second stopRecording skips the recorder steps.
     */
    private MediaRecorder recorder = null;
    /**
     * Shared between recording and playback: startRecording points it at the new clip,
     * play_message points it at a cached or to-be-downloaded clip, and DownloadFile writes into
     * whatever it points to when the task runs.
     */
    private File audio_file = null;
    /**
     * Hidden in onCreateView. Attachments are offered through the dialog behind btn_attachment
     * instead.
     */
    private LinearLayout layout_attachments;
    /**
     * Request code for the place picker. The camera uses 105, the gallery 110 and both permission
     * requests 101, and onActivityResult tells them apart by these numbers.
     */
    private static final int PLACE_PICKER_REQUEST = 123;
    /**
     * Root "projects" reference. It is assigned only in ReadChats; Active, InActive and every send
     * path write through it.
     */
    private static DatabaseReference ref;
    /**
     * The listener on the open chat's node, so that a new ReadChats or leaving the screen removes
     * it instead of leaving one more listener behind.
     */
    private static DatabaseReference chatRef;
    /**
     * The ValueEventListener returned by addValueEventListener. Keeping it is what lets ReadChats
     * and onDestroyView detach exactly this listener from chatRef.
     */
    private static ValueEventListener chatListener;
    /**
     * Switches the process default locale and the resource configuration together. The send paths
     * switch to "en" just before formatting the message timestamp, because SimpleDateFormat
     * without a locale takes the default one, and switch back to Global.app_language right after.
     */
    private void UpdateResources(Locale locale) {
        Global.ChangeAppFontFromLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
    @Override
    public void onStart() {
        super.onStart();
        // Coming back to the screen (from the camera, the gallery, the place picker or the
        // background) writes "true" again.
        Active();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen writes "false" to the job's online flag. onCreateView and onStart
        // write "true" through Active.
        InActive();
    }

    /**
     * The check on Global.chat_controller keeps an older screen from removing the listener that a
     * newer screen attached through the shared static fields.
     */
    @Override
    public void onDestroyView() {
        // A chat screen created since then has already put its own listener in place of this one.
        if (chatListener != null && Global.chat_controller == this) {
            chatRef.removeEventListener(chatListener);
            chatListener = null;
        }
        Global.ReleaseMemoryOnDestory();
        super.onDestroyView();
    }

    /**
     * Reloads the language settings from the app cache before anything is inflated, so that
     * UpdateResources and every Global.keyValue lookup below use the stored language.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
        Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
        if (Global.language_data.equalsIgnoreCase("")) {
            Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");
        }
        // A languageObj whose text has fewer than 10 characters, such as "{}" with 2, is treated
        // as not loaded and is parsed again from language_data.
        if (Global.languageObj.toString().length() < 10) {
            Global.languageObj = Global.getLanguage(Global.language_data);
        }
        UpdateResources(new Locale(Global.app_language));
        // Inflate the Layout
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        Global.controllerName = "ChatMessengerFragment";
        Global.isBackFunctionally = true;
        Global.device_back_tag = "chat_messenger";

        // Fallback heading. If the job JSON cannot be read, the catch below shows this text
        // without any size span.
        String job_status = " \n" + Global.chat_header_job_status;
        try{
            JSONObject data = new JSONObject(Global.selected_job.getString("job_description"));
            boolean is_custom = false;
            try{
                // Only a job_description with is_custom_place equal to "1" replaces the place name
                // with the localized "pickup_location" label; a missing key or a parse failure
                // leaves the stored place name.
                if(data.toString().contains("is_custom_place")) {
                    if (data.getString("is_custom_place").equalsIgnoreCase("1"))
                        is_custom = true;
                }
            }catch (Exception ex){
                is_custom = false;
            }
            if(is_custom) {
                Global.chat_header_place_name = Global.keyValue(getActivity(), "pickup_location");
            }

            // The status text is looked up by a key built from the job's status code; for example
            // code 3 gives the key "status_code_3".
            String job_key = "status_code_"+Global.selected_job.getString("job_status_code");
            String status = Global.keyValue(getActivity(), job_key);
            job_status = Global.chat_header_place_name + "\n" + status ;

            Spannable wordtoSpan = new SpannableString(job_status);
            // The span starts at the end of the place name, so the newline and status are drawn at
            // 75% size. With place "Mall" and status "Done", the text "Mall\nDone" is 9 characters
            // long and the span covers 4 to 9.
            wordtoSpan.setSpan(new RelativeSizeSpan(0.75f), (Global.chat_header_place_name.length()), job_status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SlideMenuViewController.txt_heading.setText(wordtoSpan);
        }catch (Exception ex){
            SlideMenuViewController.txt_heading.setText(job_status);
        }

        // Update Heading And Their Resources
        Global.UpdateHeadingLines();
        SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
        SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
        SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
        // The side drawer is locked closed while chatting. The left header button becomes a back
        // arrow, and the right text and image buttons are hidden.
        SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);
        SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);

        SlideMenuViewController.btn_left.setImageResource(R.drawable.back_arrow);
        SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(),v);
                Global.FragmentBackButtonClick(getActivity());
            }
        });

        layout_attachments = (LinearLayout)view.findViewById(R.id.layout_attachments);

        list_chatting = (ListView) view.findViewById(R.id.list_chatting);
        txt_message = (EditText) view.findViewById(R.id.txt_message);
        btn_message = (ImageView) view.findViewById(R.id.btn_message);
        btn_gallery = (ImageView) view.findViewById(R.id.btn_gallery);
        btn_add_location = (ImageView) view.findViewById(R.id.btn_add_location);
        btn_attachment = (ImageView) view.findViewById(R.id.btn_attachment);
        btn_add_sound = (ImageView) view.findViewById(R.id.btn_add_sound);

        btn_add_sound.setVisibility(View.GONE);

        //Keep the reference
        Global.chat_controller = this;

        //List View Initialization
        list_chatting.setCacheColorHint(Color.TRANSPARENT);
        list_chatting.setDivider(null);
        list_chatting.setDividerHeight(0);

        // The dialog items below are matched by index: 0 opens the camera, 1 the gallery and 2 the
        // place picker.
        Global.SetView(getActivity(), txt_message, false);

        txt_message.setHint(Global.keyValue(getActivity(), "enter_text_here"));

        layout_attachments.setVisibility(View.GONE);
        btn_attachment.setTag("off");
        btn_attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] items = {
                        Global.keyValue(getActivity(), "camera"),
                        Global.keyValue(getActivity(), "choose_from_gallery"),
                        Global.keyValue(getActivity(), "share_location")
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity(), Global.dialog_theme);
                // With cancelling off, the dialog closes only through an item or the Cancel
                // button.
                builder.setCancelable(false);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        if (item == 0) {
                            openFor = "camera";
                            // Camera and gallery both pass through the camera permission check.
                            // When the permission is missing, only the request is made and nothing
                            // opens in this call, but the choice stays in openFor.
                            CheckPermissionCamera();
                        }else if (item == 1) {
                            openFor = "gallery";
                            CheckPermissionCamera();
                        }else if (item == 2) {
                            locationPlacesIntent();
                        }
                    }
                });
                builder.setNegativeButton(Global.keyValue(getActivity(), "cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        //Populate list
        mCallback = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String response) {}
        };
        // ReadChats has to come before Active because it is the call that assigns ref, which
        // Active writes through.
        ReadChats();

        Active();
        //Send Message
        btn_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(),btn_message);
                String message = txt_message.getText().toString();
                // An empty box sends nothing. Text made only of spaces is not empty and is sent.
                if (!message.equalsIgnoreCase("")) {
                    SendMessage(message);
                }
            }
        });

        //Add Location
        btn_add_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(),btn_add_location);
                locationPlacesIntent();
            }
        });


        //Add Photo
        btn_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideKeyBoard(getActivity(),btn_gallery);
                Global.ShowLog("click");
                // The gallery button does not set openFor, so it repeats the last choice made in
                // the attachment dialog. While openFor is still empty, OpenForImage opens nothing.
                CheckPermissionCamera();
            }
        });

        //Send voice
        btn_add_sound.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A press starts a 1300 ms delay, and recording begins only if the finger is still
                // down when it ends. For example, releasing after 800 ms clears is_touch_start
                // first, so the delayed check does nothing. Other touch actions return false.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        is_touch_start = true;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (is_touch_start) {
                                    is_start_recording = true;
                                    btn_add_sound.setImageResource(R.drawable.btn_record_sl);
                                    CheckPermissionAudio();
                                }
                            }
                        }, 1300);
                        // Returning true claims the gesture, so the matching ACTION_UP also comes
                        // to this listener.
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Clears the countdown text written by startRecording whether or not a
                        // recording was started.
                        txt_message.setText("");
                        btn_add_sound.setImageResource(R.drawable.btn_record);
                        is_touch_start = false;
                        if (is_start_recording) {
                            is_start_recording = false;
                            stopRecording();
                        }
                        return true;
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Versions above 22 ask for permissions at run time, so only there is the camera permission
     * checked. Older versions, and any exception during the check, go straight to OpenForImage.
     */
    public void CheckPermissionCamera() {
        try{
            if (Build.VERSION.SDK_INT > 22) {
                if (!checkIfAlreadyhavePermissionCamera()) {
                    requestForSpecificPermissionCamera();
                }else{
                    OpenForImage();
                }
            }else{
                OpenForImage();
            }
        }catch (Exception ex){
            OpenForImage();
        }
    }
    /**
     * Checks only CAMERA, although the request below also asks for the two storage permissions.
     */
    private boolean checkIfAlreadyhavePermissionCamera() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    private void requestForSpecificPermissionCamera() {
        // Request code 101 is also used by the audio permission request.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, 101);
    }
    /**
     * Any openFor value other than "camera" or "gallery", including the initial empty string,
     * opens nothing.
     */
    public void OpenForImage() {
        if (openFor.equalsIgnoreCase("camera")) {
            OpenImageFromCamera();
        } else if (openFor.equalsIgnoreCase("gallery")) {
            OpenImageFromGallery();
        }
    }
    /**
     * Every capture goes to the same file name, firebase_chat_image.jpg, so a new photo overwrites
     * the previous one. onActivityResult reopens it through Global.image_file_name when request
     * 105 returns.
     */
    public void OpenImageFromCamera() {
        //Resources
        File root = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_store_folder));
        if (!root.exists()) {
            root.mkdir(); //directory is created;
        }
        resources = new File(root, ".firebase_chatting");
        if (!resources.exists())
            resources.mkdir();

        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        } catch (Exception e) {
            Global.ShowLog("StrictMode-error = " + e.getMessage());
        }
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Global.image_file_name = "firebase_chat_image.jpg";
            File imageFile = new File(resources, Global.image_file_name);
            Global.ShowLog("image file = " + imageFile.getAbsolutePath());
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            // The file URI is stored in Global and passed as EXTRA_OUTPUT, so the camera writes
            // the full-size photo into that file instead of returning a thumbnail.
            Global.imageUri = Uri.fromFile(imageFile);
            Global.ShowLog("Global.imageUri = " + Global.imageUri);
            try {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Global.imageUri);
            } catch (Exception ee) {
                Global.ShowLog("uri-error = " + ee.getMessage());
            }
            startActivityForResult(cameraIntent, 105);
        } catch (Exception ex) {
            Global.ShowLog("image file-error = " + ex.getMessage());
        }
    }
    /**
     * Opens the system picker for images in external storage under request code 110. Any failure
     * to start it is ignored, and no picker appears.
     */
    public void OpenImageFromGallery() {
        //Resources
        File root = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_store_folder));
        if (!root.exists()) {
            root.mkdir(); //directory is created;
        }
        resources = new File(root, ".firebase_chatting");
        if (!resources.exists())
            resources.mkdir();
        try{
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, 110);
        }catch (Exception ex){}
    }
    /**
     * Returns the picture in the file scaled so its longer side is height_width, with smaller
     * pictures kept at their size, and turned upright from the EXIF orientation. Reading it this
     * way uses three passes: a bounds-only decode, a sampled decode, and an exact scale.
     */
    public Bitmap GetBitmap(File filename, int height_width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;
        // The photo is read at the largest power-of-two reduction whose longer side still reaches
        // height_width, so a large camera photo does not run out of memory. A file that cannot be
        // read as a picture gives null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename.getAbsolutePath(), options);
        options.inSampleSize = 1;
        // Worked example with height_width 1024 and a 4000x3000 photo: 4000/2 = 2000 is at least
        // 1024, so the sample size becomes 2; 4000/4 = 1000 is below 1024, so the loop stops and
        // the decode gives 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= height_width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap original = BitmapFactory.decodeFile(filename.getAbsolutePath(), options);
        if (original == null) {
            return null;
        }
        int o_width = original.getWidth();
        int o_height = original.getHeight();
        Global.ShowLog("o_width = " + o_width + " , o_height = " + o_height);
        // Landscape pictures are scaled by width. Portrait and square ones are scaled by height.
        // Continuing the example, 2000x1500 gives a ratio of 2000/1024 = 1.953, a height of
        // 1500/1.953 = 768 and a result of 1024x768.
        if (o_width > o_height) {
            if (o_width >= height_width) {
                float originalWidth_to_compressWidthRatio = (float) o_width / height_width;
                int div = Math.round(o_height / originalWidth_to_compressWidthRatio);
                original = Bitmap.createScaledBitmap(original, height_width, div, false);
            }
        } else {
            if (o_height >= height_width) {
                float originalHeight_to_compressHeightRatio = (float) o_height / height_width;
                int div = Math.round(o_width / originalHeight_to_compressHeightRatio);
                original = Bitmap.createScaledBitmap(original, div, height_width, false);
            }
        }
        Global.ShowLog("o_width = " + original.getWidth() + " , o_height = " + original.getHeight());

        /**
         * Check if image is rotated or not
         */
        int rotate = 0;
        // The orientation is read from the file on disk, since the decoded bitmap carries no EXIF
        // data. Only 90, 180 and 270 degree tags rotate. Any other tag, or a failure to read the
        // tags, leaves the scaled bitmap as it is.
        try {
            ExifInterface exif = new ExifInterface(filename.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            Global.ShowLog("rotate = " + rotate);
            // The rotation happens after scaling, so the example's 1024x768 bitmap with a 90
            // degree tag ends as 768x1024.
            if (rotate != 0) {
                int w = original.getWidth();
                int h = original.getHeight();
                // Setting pre rotate
                Matrix mtx = new Matrix();
                mtx.preRotate(rotate);
                // Rotating Bitmap
                original = Bitmap.createBitmap(original, 0, 0, w, h, mtx, false);
            }
            exif.saveAttributes();
        } catch (Exception ey) {
        }
        return original;
    }
    /**
     * Only RESULT_OK results are handled, and they are sorted by request code: 123 place picker,
     * 105 camera, 110 gallery. A cancelled result only clears ImagePath.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        Global.ShowLog("requestCode = " + requestCode + " , status (-1) = " + Activity.RESULT_OK);
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == PLACE_PICKER_REQUEST) {
                Global.ShowLog("requestCode-inside location");
                Place place = PlacePicker.getPlace(getActivity(), intent);
                Global.ShowLog("requestCode-place = " + place.toString());
                if (place != null) {
                    LatLng latLng = place.getLatLng();
                    // The sender's name comes from the cached profile_data JSON and the uid from
                    // the cached firebase_user JSON. A missing uid becomes an empty string. A
                    // missing or unreadable profile skips the push through the outer catch, but
                    // ReadChats and send_notification still run.
                    String firebase_user = Global.ReadFileFromAppCache(getActivity(), "firebase_user");
                    String profile_data = Global.ReadFileFromAppCache(getActivity(), "profile_data");
                    try{
                        JSONObject FirebaseObj = new JSONObject(firebase_user);
                        String uid = "";
                        try {
                            uid = FirebaseObj.getString("uid");
                        } catch (Exception e) {
                            uid = "";
                        }
                        JSONObject profile_data_parse = new JSONObject(profile_data);
                        UpdateResources(new Locale("en"));
                        Calendar cal = Calendar.getInstance();
                        // The timestamp is stored as "yyyy-MM-dd HH:mm:ss" text in device local
                        // time, formatted while the default locale is "en".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String str = sdf.format(cal.getTime());
                        //Update in App
                        messagesSendArray msg_obj = new messagesSendArray(profile_data_parse.getString("profile_name"),
                                uid, Global.FirebaseUserTypeKey, str,
                                "location", "", latLng.latitude +"", latLng.longitude +"");
                        //Update in Firebase Server
                        ref.child(Global.chat_job_id).child("messages").push().setValue(msg_obj);
                        UpdateResources(new Locale(Global.app_language));
                        txt_message.setText("");
                    }catch (Exception ex){}
                    // ReadChats swaps the current listener for a new one that reads the whole chat
                    // node again. The notification carries an empty message for everything except
                    // typed text.
                    ReadChats();
                    send_notification("");
                }
            }
            // The camera branch decodes through GetBitmap, which already scales and rotates.
            // ScaleBitmap then leaves the size unchanged, since the longer side already equals the
            // limit, and turns a null bitmap into null through its catch.
            if (requestCode == 105) {
                //Bitmap
                File root = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_store_folder));
                if (!root.exists()) {
                    root.mkdir(); //directory is created;
                }

                //Resources
                resources = new File(root, ".firebase_chatting");
                if (!resources.exists())
                    resources.mkdir();

                //Resources
                File imageFile = new File(resources, Global.image_file_name);
                // ImagePath records the capture file, while the upload itself uses
                // Global.selectedBitmap, not this path.
                ImagePath = imageFile.getAbsolutePath();
                Global.selectedBitmap = GetBitmap(imageFile, Global.capture_image_width_height);

                Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap, Global.capture_image_width_height);

                //Send Image To Firebase
                SendImage();
            } else if(requestCode == 110) {
                        //Bitmap
                        File root = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_store_folder));
                        if (!root.exists()) {
                            root.mkdir(); //directory is created;
                        }

                        //Resources
                        resources = new File(root, ".firebase_chatting");
                        if (!resources.exists())
                            resources.mkdir();

                        //Bitmap
                        ImagePath = getPathFromCameraData(intent, getActivity());
                        // decodeFile returns null when there is no path or it cannot be decoded:
                        // the picture is then read from its URI. If that fails too, ScaleBitmap
                        // returns null instead of a bitmap and SendImage sends nothing.
                        Global.selectedBitmap = BitmapFactory.decodeFile(ImagePath);
                        if (Global.selectedBitmap == null) {
                            try {
                                InputStream in = getActivity().getContentResolver().openInputStream(intent.getData());
                                Global.selectedBitmap = BitmapFactory.decodeStream(in);
                                in.close();
                            } catch (Exception ex) {}
                        }
                        // Gallery images get the size limit but no EXIF rotation, since they do
                        // not go through GetBitmap.
                        Global.selectedBitmap = ScaleBitmap(Global.selectedBitmap, Global.capture_image_width_height);

                        // Only the name used for camera captures is reset here. The gallery
                        // picture itself is not copied into the chat folder.
                        Global.image_file_name = "firebase_chat_image.jpg";

                        //Send Image To Firebase
                        SendImage();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Request codes are not checked on cancel, so cancelling any picker clears the last
            // image path.
            ImagePath = "";
        }
    }
    /**
     * Resolves a content URI returned by the gallery into a file path through the MediaStore DATA
     * column. It returns null when the query gives no cursor, no row or no such column.
     */
    public static String getPathFromCameraData(Intent data, Context context) {
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if (cursor == null) {
            return null;
        }
        // Only the first row of the MediaStore query is read. The path comes from the DATA column,
        // and is null when the provider gives no row or no such column.
        boolean hasRow = cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
        cursor.close();
        return picturePath;
    }
    /**
     * Applies the same longer-side limit as GetBitmap, without sampling or rotation. For example,
     * 3000x2000 with a limit of 1024 gives 2000/(3000/1024) = 682.7, rounded to 1024x683, while
     * 800x600 is returned unchanged. A null bitmap throws inside the try, and the catch returns
     * null.
     */
    public Bitmap ScaleBitmap(Bitmap bitmap, int height_width) {
        try {
            int o_width = bitmap.getWidth();
            int o_height = bitmap.getHeight();
            Global.ShowLog("orignal_main_size = " + o_width + "x" + o_height + " , height_width = " + height_width);
            if (o_width > o_height) {
                if (o_width >= height_width) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, height_width, Math.round(o_height / ((float) o_width / height_width)), false);
                }
            } else {
                if (o_height >= height_width) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(o_width / ((float) o_height / height_width)), height_width, false);
                }
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Runs after a camera or gallery result has filled Global.selectedBitmap. The upload is
     * asynchronous, and the chat message is written only in the success listener, once a download
     * URL exists.
     */
    public void SendImage() {
        // A picture that could not be read leaves no bitmap: nothing is sent.
        if (Global.selectedBitmap == null) {
            return;
        }
        // Create a storage reference from our app
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        //Child Ref
        StorageReference photoRef = storageRef.child("messagePics/" + System.currentTimeMillis() + ".jpg");
        // The bitmap is compressed as JPEG at quality 100 into memory and uploaded as bytes to
        // messagePics/<current millis>.jpg.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Global.selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        UploadTask uploadTask = photoRef.putBytes(bytes.toByteArray());
        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            // The failure listener is empty, so a failed upload writes no message and sends no
            // notification.
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Global.ShowLog("taskSnapshot-getDownloadUrl = " + taskSnapshot.getDownloadUrl().toString());
                //Send To Firebase
                String firebase_user = Global.ReadFileFromAppCache(getActivity(), "firebase_user");
                String profile_data = Global.ReadFileFromAppCache(getActivity(), "profile_data");
                try{
                    JSONObject FirebaseObj = new JSONObject(firebase_user);
                    String uid = "";
                    try {
                        uid = FirebaseObj.getString("uid");
                    } catch (Exception e) {
                        uid = "";
                    }
                    JSONObject profile_data_parse = new JSONObject(profile_data);
                    // The photo message carries type "photo" and the download URL. Sender name,
                    // uid and timestamp are built the same way as for text.
                    UpdateResources(new Locale("en"));
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String str = sdf.format(cal.getTime());
                    //Update in App
                    messagesSendArray msg_obj = new messagesSendArray(profile_data_parse.getString("profile_name"),
                            uid, Global.FirebaseUserTypeKey, str,
                            "photo", taskSnapshot.getDownloadUrl().toString());
                    //Update in Firebase Server
                    ref.child(Global.chat_job_id).child("messages").push().setValue(msg_obj);
                    UpdateResources(new Locale(Global.app_language));
                    txt_message.setText("");
                }catch (Exception ex){}
                ReadChats();
                send_notification("");
            }
        });
    }
    /**
     * Static, so upload listeners and other screens can refresh the chat without holding this
     * fragment. It always replaces the previous listener, so at most one listener from this class
     * is attached to a chat node at a time.
     */
    public static void ReadChats() {
        Global.chatting = new ArrayList<>();
        // Firebase Database Init
        try {
            ref = FirebaseDatabase.getInstance().getReference("projects");
            // Attach a listener to read the data at this job's reference, in place of the one
            // an earlier call attached
            if (chatListener != null) {
                chatRef.removeEventListener(chatListener);
            }
            // The listener watches the whole job node, so a change to is_vendor_online or
            // driver_location also triggers a full rebuild of the message list.
            chatRef = ref.child(Global.chat_job_id);
            chatListener = chatRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Every snapshot replaces Global.chatting with a one-element list, and the
                    // adapter reads element 0 of it.
                    Global.chatting = new ArrayList<>();
                    chatArray obj = new chatArray();
                    obj.is_vendor_online = (String) dataSnapshot.child("is_vendor_online").getValue();
                    obj.is_vendor_online = (String) dataSnapshot.child("is_vendor_online").getValue();
                    obj.driver_location = new ArrayList<>();
                    obj.messagesArray = new ArrayList<>();
                    // Each driver_location child needs a "location" value; the number of entries
                    // is logged and stored with the chat.
                    for (DataSnapshot postSnapshot : dataSnapshot.child("driver_location").getChildren()) {
                        String location = postSnapshot.child("location").getValue().toString();
                        obj.driver_location.add(location);
                    }
                    Global.ShowLog("driver_location = " + obj.driver_location.size());
                    for (DataSnapshot postSnapshot : dataSnapshot.child("messages").getChildren()) {
                        messagesArray msg_obj = new messagesArray();
                        // name, text, uid, user_type and message_time_stamp are read without a
                        // guard, unlike the four fields below, which fall back to an empty string
                        // when absent.
                        msg_obj.name = postSnapshot.child("name").getValue().toString();
                        msg_obj.text = postSnapshot.child("text").getValue().toString();
                        msg_obj.uid = postSnapshot.child("uid").getValue().toString();
                        msg_obj.user_type = postSnapshot.child("user_type").getValue().toString();
                        msg_obj.message_time_stamp = postSnapshot.child("message_time_stamp").getValue().toString();
                        msg_obj.message_type = "";
                        msg_obj.photoURL = "";
                        msg_obj.latitude = "";
                        msg_obj.longitude = "";
                        try{
                            msg_obj.message_type = postSnapshot.child("message_type").getValue().toString();
                        }
                        catch (Exception ex){}

                        try{
                            msg_obj.photoURL = postSnapshot.child("photoURL").getValue().toString();
                        }
                        catch (Exception ex){}

                        try{
                            msg_obj.latitude = postSnapshot.child("latitude").getValue().toString();
                        }
                        catch (Exception ex){}

                        try{
                            msg_obj.longitude = postSnapshot.child("longitude").getValue().toString();
                        }
                        catch (Exception ex){}
                        obj.messagesArray.add(msg_obj);
                    }
                    Global.ShowLog("messages = " + obj.messagesArray.size());
                    Global.chatting.add(obj);
                    // A new adapter is created on each change with Global.mController as its
                    // context, so the list always shows the complete message list from the latest
                    // snapshot.
                    adapter = new ChatMessegesAdapter(Global.mController, Global.chatting.get(index).messagesArray);
                    list_chatting.setAdapter(adapter);
                    // Posted to run after the list has taken the new adapter, so selecting the
                    // last index scrolls to the newest message.
                    list_chatting.post(new Runnable() {
                        @Override
                        public void run() {
                            list_chatting.setSelection(adapter.getCount() - 1);
                        }
                    });
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read is only logged, and the list keeps what it last showed.
                    Global.ShowLog("ReadChats-onCancelled = " + databaseError.toException().toString());
                }
            });
        } catch (Exception e) {
            Global.ShowLog("ReadChats-error = " + e.getMessage());
        }
    }
    /**
     * Clears the two notification flags in Global and writes the text "true", not a boolean, to
     * is_vendor_online. The listener in ReadChats casts that value to String. Before ReadChats has
     * assigned ref, the write throws and is only logged.
     */
    public void Active(){
        Global.isFromNotification = false;
        Global.isOpenChat = false;
        try{
            ref.child(Global.chat_job_id).child("is_vendor_online").setValue("true");
        }catch (Exception ex){
            Global.ShowLog("Active-error = " + ex.getMessage());
        }
    }
    /**
     * The counterpart of Active, writing the text "false". It follows the same rules for the
     * Global flags and for an unassigned ref.
     */
    public void InActive(){
        Global.isFromNotification = false;
        Global.isOpenChat = false;
        try{
            ref.child(Global.chat_job_id).child("is_vendor_online").setValue("false");
        }catch (Exception ex){
            Global.ShowLog("InActive-error = " + ex.getMessage());
        }
    }
    /**
     * Text messages use the five-argument messagesSendArray constructor, which carries the typed
     * text instead of a type and URL. The box is cleared only after a successful push, but
     * ReadChats and the notification run either way.
     */
    public void SendMessage(String message) {
        //Send To Firebase
        String firebase_user = Global.ReadFileFromAppCache(getActivity(), "firebase_user");
        String profile_data = Global.ReadFileFromAppCache(getActivity(), "profile_data");
        try{
            JSONObject FirebaseObj = new JSONObject(firebase_user);
            String uid = "";
            try {
                uid = FirebaseObj.getString("uid");
            } catch (Exception e) {
                uid = "";
            }
            JSONObject profile_data_parse = new JSONObject(profile_data);
            UpdateResources(new Locale("en"));
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String str = sdf.format(cal.getTime());
            //Update in App
            messagesSendArray msg_obj = new messagesSendArray(profile_data_parse.getString("profile_name"), message,
                    uid, Global.FirebaseUserTypeKey, str);
            //Update in Firebase Server
            ref.child(Global.chat_job_id).child("messages").push().setValue(msg_obj);
            UpdateResources(new Locale(Global.app_language));
            txt_message.setText("");
        }catch (Exception ex){}
        ReadChats();
        send_notification(message);
    }
    /**
     * The request carries the customer's device token from Global.selected_job's customer_info,
     * the message text, the job id and the language ids. The progress bar passed to WebService is
     * created invisible, so nothing is shown while it runs. A job without customer_info or
     * device_token is only logged, and no request is made.
     */
    public void send_notification(String message) {
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setVisibility(View.INVISIBLE);
        try {
            JSONObject CustomerJob = Global.selected_job.getJSONObject("customer_info");
            Global.ShowLog("vendor_info = " + CustomerJob);
            String customer_token = CustomerJob.getString("device_token");
            JSONObject request = new JSONObject();
            request.put("action", "send_notification");
            request.put("language_id", Global.language_id);
            request.put("default_language_id", Global.default_language_id);
            request.put("device_token", customer_token);
            request.put("message", message);
            request.put("title", "MMKN");
            request.put("controller", "get_my_jobs");
            request.put("job_id", Global.chat_job_id);
            request.put("job_status_code", "0");
            mWebService = new WebService(getActivity(), request.toString(), mCallback, true, progressBar);
        } catch (Exception e) {
            Global.ShowLog("vendor_info-error = " + e.getMessage());
        }
    }
     /**
      * Opens the Google Play services place picker under PLACE_PICKER_REQUEST. When Play services
      * is missing or needs repair, the error is only logged.
      */
     private void locationPlacesIntent() {
         try {
             PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
             startActivityForResult(builder.build(getActivity()), PLACE_PICKER_REQUEST);
         } catch (GooglePlayServicesRepairableException
                 | GooglePlayServicesNotAvailableException e) {
             Global.ShowLog("locationPlacesIntent-error = " + e.getMessage());
         }
     }
    /**
     * Same flow as CheckPermissionCamera, checking RECORD_AUDIO and starting the recorder straight
     * away when it is granted or when the check fails.
     */
    public void CheckPermissionAudio() {
        try{
            if (Build.VERSION.SDK_INT > 22) {
                if (!checkIfAlreadyhavePermissionAudio()) {
                    requestForSpecificPermissionAudio();
                }else{
                    startRecording();
                }
            }else{
                startRecording();
            }
        }catch (Exception ex){
            startRecording();
        }
    }
    private boolean checkIfAlreadyhavePermissionAudio() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    private void requestForSpecificPermissionAudio() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO}, 101);
    }
    /**
     * Records mono HE-AAC at 16 kHz from the microphone into voice_<current millis>.mp3 in the
     * chat folder. The output format has to be set before the encoder and the file before prepare,
     * as MediaRecorder requires.
     */
    public void startRecording() {
        btn_add_sound.setImageResource(R.drawable.btn_record_sl);

        Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
        //Make Resources
        File root = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_store_folder));
        if (!root.exists()) {
            root.mkdir(); //directory is created;
        }
        resources = new File(root, ".firebase_chatting");
        if (!resources.exists())
            resources.mkdir();

        audio_file = new File(resources, "voice_" + System.currentTimeMillis() + ".mp3");

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        recorder.setOutputFile(audio_file.getAbsolutePath());
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(16000);

        // A failed prepare or start is only printed. The countdown below still starts, and
        // stopRecording still opens the send dialog.
        try {
            recorder.prepare();
            recorder.start();   // Recording is now started
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final String recording = " " + Global.keyValue(getActivity(), "recording");
        int time = max_audio_seconds * 1000;
        // The countdown ticks every 1000 ms for max_audio_seconds and stops the recording by
        // itself when it runs out.
        _timer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {

                // Shows the remaining time as minutes within the hour and seconds within the
                // minute. For example, 14500 ms left gives 0 minutes and 14 seconds, shown as "00
                // : 14" followed by the recording label.
                String text = "" + String.format("%02d : %02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                txt_message.setText(text + recording);
            }

            public void onFinish() {
                stopRecording();
            }
        }.start();
    }
    /**
     * Reached from the button's ACTION_UP or the countdown's onFinish. It stops the timer and the
     * recorder, then asks whether to send the clip.
     */
    private void stopRecording() {
        txt_message.setText(Global.keyValue(getActivity(), "sending_audio"));
        btn_add_sound.setImageResource(R.drawable.btn_record);
        try {
            _timer.cancel();
        } catch (Exception e) {
        }
        try {
            _timer = null;
        } catch (Exception e) {
        }
        try {
            // stop throws when no valid audio was captured, as MediaRecorder does for very short
            // recordings; the outer catch then skips the dialog.
            if (recorder != null) {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            }
            Global.ShowLog("audio_file.getAbsolutePath() = " + audio_file.getAbsolutePath());
            Global.ShowLog("audio_file.exists() = " + audio_file.exists());
            Global.ShowLog("audio_file.length() = " + audio_file.length());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Global.dialog_theme);
            builder.setCancelable(false);
            // Sending uploads the clip as it is. Cancelling clears the status text and deletes the
            // recorded file.
            builder.setPositiveButton(Global.keyValue(getActivity(), "send_audio"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    //Send Message
                    SendVoice();
                }
            });
            builder.setNegativeButton(Global.keyValue(getActivity(), "cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    //Cancel
                    txt_message.setText("");
                    if (audio_file.exists()) {
                        audio_file.delete();
                    }
                }
            });
            builder.show();
        }catch (Exception ex){}
    }
    /**
     * Uploads the clip under audio/ with its voice_ name unchanged. play_message relies on that
     * name, cutting it back out of the download URL to find the local copy.
     */
    public void SendVoice() {
        // Create a storage reference from our app
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        //Child Ref
        StorageReference photoRef = storageRef.child("audio/" + audio_file.getName());
        // As with photos, the message is written only when the upload succeeds, and a failure does
        // nothing.
        UploadTask uploadTask = photoRef.putFile(Uri.fromFile(audio_file));
        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Global.ShowLog("taskSnapshot-getDownloadUrl = " + taskSnapshot.getDownloadUrl().toString());
                //Send To Firebase
                String firebase_user = Global.ReadFileFromAppCache(getActivity(), "firebase_user");
                String profile_data = Global.ReadFileFromAppCache(getActivity(), "profile_data");
                try{
                    JSONObject FirebaseObj = new JSONObject(firebase_user);
                    String uid = "";
                    try {
                        uid = FirebaseObj.getString("uid");
                    } catch (Exception e) {
                        uid = "";
                    }
                    JSONObject profile_data_parse = new JSONObject(profile_data);
                    UpdateResources(new Locale("en"));
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String str = sdf.format(cal.getTime());
                    //Update in App
                    messagesSendArray msg_obj = new messagesSendArray(profile_data_parse.getString("profile_name"),
                            uid, Global.FirebaseUserTypeKey, str,
                            "audio", taskSnapshot.getDownloadUrl().toString());
                    //Update in Firebase Server
                    ref.child(Global.chat_job_id).child("messages").push().setValue(msg_obj);
                    UpdateResources(new Locale(Global.app_language));
                    txt_message.setText("");
                }catch (Exception ex){}
                ReadChats();
                send_notification("");
            }
        });
    }
    /**
     * A URL is matched to a cached copy in the chat folder and played from there, or downloaded
     * first. Any other string is treated as a local file path, which is how DownloadFile comes
     * back here after a download.
     */
    public void play_message(String path) {
        Global.ShowLog("play_message = " + path);
        if (path.startsWith("http")) {
            // The name runs from "voice_" up to "?alt", so a storage URL ending in
            // "...audio%2Fvoice_123.mp3?alt=media..." gives "voice_123.mp3".
            String name = path.substring(path.indexOf("voice_"), path.indexOf("?alt"));
            Global.ShowLog("name = " + name);
            //Make Resources
            File root = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_store_folder));
            if (!root.exists()) {
                root.mkdir(); //directory is created;
            }
            resources = new File(root, ".firebase_chatting");
            if (!resources.exists())
                resources.mkdir();

            File target = new File(resources, name);
            // The name comes from a URL, so a value with ".." parts that leads outside the chat
            // folder is refused and nothing plays.
            if (!isInsideFolder(resources, target)) {
                Global.ShowLog("play_message-invalid name = " + name);
                return;
            }
            // audio_file has to be set before DownloadFile starts, because the task writes into
            // whatever it points to.
            audio_file = target;
            Global.ShowLog("audio_file.exists() = " + audio_file.exists());
            if (audio_file.exists()) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                Uri file_uri = Uri.fromFile(audio_file);
                Intent playIntent = new Intent(Intent.ACTION_VIEW);
                playIntent.setDataAndType(file_uri, "audio/*");
                startActivity(playIntent);
            } else {
                new DownloadFile().execute(path);
            }
        } else {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Uri file_uri = Uri.fromFile(new File(path));
            Intent playIntent = new Intent(Intent.ACTION_VIEW);
            playIntent.setDataAndType(file_uri, "audio/*");
            startActivity(playIntent);
        }
    }
    /**
     * Compares canonical paths, so ".." parts and links are resolved first. The separator appended
     * to the folder keeps a sibling such as ".firebase_chatting2/x" from matching as a prefix. An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Downloads a voice clip into audio_file while a progress dialog is shown, then plays the
     * local copy. It is an inner class, so it reads audio_file and calls play_message on the
     * fragment.
     */
    private class DownloadFile extends AsyncTask<String, String, String> {
        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        private ProgressDialog progressDialog;
        /**
         * The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity(), Global.dialog_theme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                // This first connection is used only to read the content length. openStream below
                // opens a second connection for the bytes.
                URLConnection conection = url.openConnection();
                conection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lengthOfFile = conection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                OutputStream output = new FileOutputStream(audio_file.getAbsolutePath());

                byte data[] = new byte[1024];

                long total = 0;

                // Progress is worked out in long before dividing, so total*100 does not overflow
                // int. For example, 40960 of 163840 bytes gives 25.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    Global.ShowLog("Progress: " + (int) ((total * 100) / lengthOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // onPostExecute ignores this text and decides only by whether the file exists.
                return "Downloaded at: " + audio_file.getAbsolutePath();
            } catch (Exception e) {
                Global.ShowLog("Error: " + e.getMessage());
                // A partial file would later pass for a complete copy: it is removed.
                audio_file.delete();
            }
            // Any exception during download ends here, with no file left for onPostExecute to play.
            return "Something went wrong";
        }
        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String message) {
            // dismiss the dialog after the file was downloaded
            progressDialog.dismiss();
            // This passes the local absolute path, not the URL, so play_message opens the file
            // instead of downloading it again. A failed download left no file, and nothing plays.
            if (audio_file.exists()) {
                play_message(audio_file.getAbsolutePath());
            }
        }
    }
}
