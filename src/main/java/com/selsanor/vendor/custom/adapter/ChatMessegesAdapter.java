/*
 * Binds chat message rows for a list, showing each message either as plain text or as an image
 * that stands for audio, a location or a photo. getView reuses rows through a ViewHolder stored as
 * the row's tag. It fills the name and text, sizes and loads the image, then places the bubble
 * left or right by sender. The image view also carries a JSON string tag built in getView, and its
 * click listener parses that tag back to play audio, open a map or open a full-screen photo. Audio
 * playback and the full-screen photo pass the clicked view and the link through static fields on
 * Global, so that state is shared outside the adapter.
 */
package com.selsanor.vendor.custom.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.selsanor.vendor.FullScreenImageViewController;
import com.selsanor.vendor.R;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.RoundedCornersTransformation;
import com.selsanor.vendor.custom.array.chatting.messagesArray;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatMessegesAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Messages are read by position on every getView call, and the list's size is the row count.
     */
    private ArrayList<messagesArray> data;
    private Transformation transformation = null;
    /**
     * Side margin that pushes a bubble away from the opposite edge; the constructor replaces the
     * initial 50 with Global.dpToPx(95).
     */
    private int another_chat_padding = 50;
    public ChatMessegesAdapter(Context mContext, ArrayList<messagesArray> array) {
        this.mContext = mContext;
        mInflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = array;
        another_chat_padding = Global.dpToPx(95);
        int radius = Global.dpToPx(8);
        // One transformation is created here and reused for every map and photo load.
        transformation = new RoundedCornersTransformation(radius, 5);

    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, boxed, rather than the message object.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        public TextView  txt_name,        txt_message;
        public ImageView img_message;
    }

    /**
     * Visibility and layout params are set again on every bind, because a recycled row may have
     * shown another message type.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            ViewHolder holder = null;
            if (vi == null) {
                holder = new ViewHolder();
                vi = mInflater.inflate(R.layout.row_message, null);
                holder.txt_name                    = (TextView)vi.findViewById(R.id.txt_name);
                holder.txt_message                 = (TextView)vi.findViewById(R.id.txt_message);
                holder.img_message                 = (ImageView)vi.findViewById(R.id.img_message);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder)vi.getTag();
            }
            // assign typeface
            Global.SetView(mContext, holder.txt_name,     true);
            Global.SetView(mContext, holder.txt_message,             false);
            // assign values
            holder.txt_name.setText(data.get(position).name);
            holder.txt_message.setText(data.get(position).text);
            // If Linkify throws, the message keeps its plain text and only a log line is written.
            try { Linkify.addLinks(holder.txt_message, Linkify.ALL); } catch (Exception e) { Global.ShowLog("Linkify-error = " + e.getMessage()); }
            holder.txt_message.setLinkTextColor(mContext.getResources().getColor(R.color.red));
            // The image defaults to 90 by 90 dp with 5 dp side margins. Each message type below
            // changes the width or height, and the sender block later replaces one side margin.
            final LayoutParams image_params = new LayoutParams(Global.dpToPx(90), Global.dpToPx(90));
            image_params.leftMargin         = Global.dpToPx(5);
            image_params.rightMargin        = Global.dpToPx(5);
            // check if message is audio
            if (data.get(position).message_type.equalsIgnoreCase("audio")) {
                String audio_path = data.get(position).photoURL;
                Global.ShowLog("audio_path = " + audio_path);
                image_params.height = Global.dpToPx(40);
                image_params.width = Global.dpToPx(65);
                holder.img_message.setVisibility(View.VISIBLE);
                holder.txt_message.setVisibility(View.GONE);
                // setting audio tag
                try {
                    // The tag has the same four keys in every branch because the click listener
                    // reads all four with getString, which throws on a missing key; the extra
                    // "tag" key set to "play" is written only for audio.
                    JSONObject json_tag = new JSONObject();
                    json_tag.put("latitude", "");
                    json_tag.put("longitude", "");
                    json_tag.put("type", data.get(position).message_type);
                    json_tag.put("image_url", audio_path);
                    json_tag.put("tag", "play");
                    holder.img_message.setTag(json_tag.toString());
                } catch (Exception e2) { }
                holder.img_message.setScaleType(ScaleType.CENTER_INSIDE);
                // a recycled row may still be loading a photo or map into this view
                Picasso.with(mContext).cancelRequest(holder.img_message);
                // Audio shows a fixed play icon instead of loading its file, so the path reaches
                // the click handler only through the tag.
                holder.img_message.setImageResource(R.drawable.icon_play);


            } else if (data.get(position).message_type.equalsIgnoreCase("location")) {
                image_params.width = Global.dpToPx(160);
                holder.img_message.setVisibility(View.VISIBLE);
                holder.txt_message.setVisibility(View.GONE);
                Global.ShowLog("chat_location-lati = " + data.get(position).latitude + " , longi = " + data.get(position).longitude);
                // The static map request puts a red marker at the message's latitude and
                // longitude, with Global.PlacesPhotoPostUrl appended after the coordinates. The
                // download is resized to 150 by 90 dp and center-cropped into a view 160 dp wide
                // and 90 dp tall.
                String url = "https://maps.googleapis.com/maps/api/staticmap?zoom=15&size=400x200&markers=color:red%7Clabel:C%7C" + data.get(position).latitude + "," + data.get(position).longitude + Global.PlacesPhotoPostUrl;
                // setting location tag
                try {
                    JSONObject json_tag = new JSONObject();
                    json_tag.put("latitude", data.get(position).latitude);
                    json_tag.put("longitude", data.get(position).longitude);
                    json_tag.put("type", data.get(position).message_type);
                    json_tag.put("image_url", url);
                    holder.img_message.setTag(json_tag.toString());
                } catch (Exception e2) { }
                // load map photo
                Picasso.with(mContext).load(url).transform(transformation).resize(Global.dpToPx(150), Global.dpToPx(90)).placeholder(R.drawable.progress_animation).centerCrop().into(holder.img_message);
                
                
                
            } else if (data.get(position).message_type.equalsIgnoreCase("photo")) {
                holder.img_message.setVisibility(View.VISIBLE);
                holder.txt_message.setVisibility(View.GONE);
                String photoURL = data.get(position).photoURL;
                image_params.width = Global.dpToPx(90);
                // setting image tag
                try {
                    JSONObject json_tag = new JSONObject();
                    json_tag.put("latitude", "");
                    json_tag.put("longitude", "");
                    json_tag.put("type", data.get(position).message_type);
                    json_tag.put("image_url", photoURL);
                    holder.img_message.setTag(json_tag.toString());
                } catch (Exception e2) { }
                     
                // Photos are cropped to 90 by 90 dp to fill the square view, and the placeholder
                // shows until the download ends.
                Picasso.with(mContext).load(photoURL).transform(transformation).resize(Global.dpToPx(90), Global.dpToPx(90)).placeholder(R.drawable.progress_animation).centerCrop().into(holder.img_message);
            
                
            } else {
                // Plain text hides the image view; its old tag stays, but a gone view receives no
                // clicks.
                holder.img_message.setVisibility(View.GONE);
                holder.txt_message.setVisibility(View.VISIBLE);
            }
            // assign padding
            final LayoutParams text_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Messages whose user_type contains "customer" sit on the left with a wide right
            // margin, and all others sit on the right with a wide left margin. Example: a customer
            // photo gets a left margin of 5 dp and a right margin of dpToPx(95).
            if (data.get(position).user_type.contains("customer")) {
                text_params.gravity     = Gravity.LEFT;
                image_params.gravity     = Gravity.LEFT;
                text_params.rightMargin = another_chat_padding;
                image_params.rightMargin = another_chat_padding;
                holder.txt_message.setBackgroundResource(R.drawable.bubble_left);
            } else {
                text_params.gravity   = Gravity.RIGHT;
                image_params.gravity   = Gravity.RIGHT;
                text_params.leftMargin = another_chat_padding;
                image_params.leftMargin = another_chat_padding;
                holder.txt_message.setBackgroundResource(R.drawable.bubble_right);
            }
            // apply
            holder.txt_name.setLayoutParams(text_params);
            holder.txt_message.setLayoutParams(text_params);
            holder.img_message.setLayoutParams(image_params);
            // A new listener is set on each bind. It reads the tag at click time rather than
            // capturing position, so it acts on whatever the row currently shows.
            holder.img_message.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // hide keyboard
                    Global.HideKeyBoard(mContext, v);
                    try {
                        // A null tag, bad JSON or a missing key drops into the empty catch below,
                        // and the click then does nothing.
                        String clicked_tag = v.getTag().toString();
                        Global.ShowLog("clicked-tag = " + clicked_tag);
                        JSONObject json_tag = new JSONObject(clicked_tag);
                        String photoURL  = json_tag.getString("image_url");
                        String lati      = json_tag.getString("latitude");
                        String longi     = json_tag.getString("longitude");
                        String play_type = json_tag.getString("type");
                        // play/stop audio
                        if (play_type.equalsIgnoreCase("audio")) {
                            // The clicked view and its tag are stored on Global before
                            // play_message runs with the audio path.
                            Global.btn_play_stop = (ImageView)v;
                            Global.btn_play_stop.setTag(clicked_tag);
                            Global.chat_controller.play_message(photoURL);
                        } else if (play_type.equalsIgnoreCase("location")) {
                            // Opens a maps URL with the stored coordinates as the daddr value,
                            // through whatever app handles ACTION_VIEW.
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + lati + "," + longi));
                            mContext.startActivity(intent);
                        } else if (play_type.equalsIgnoreCase("photo")) {
                            // Only links starting with "http" open, so a local path or an empty
                            // link does nothing.
                            boolean is_valid_url = photoURL.startsWith("http");
				    	    	if (is_valid_url == true) {
                                // The link goes through a static field on Global rather than an
                                // Intent extra, so it is set before the activity starts.
                                Global.full_screen_image_link = photoURL;
                                Intent mainIntent = new Intent();
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.setClass(mContext, FullScreenImageViewController.class);
                                mContext.startActivity(mainIntent);
                            }
                        }
                    } catch (Exception e) { }
                }
            });
        } catch (Exception e) {
        }
        // If anything above throws, the row is returned as far as it was filled, or null if
        // inflation itself failed.
        return vi;
    }














}
