/*
 * Binds notification rows that pair a title and a description with either an embedded video or a
 * photo. getView reuses rows through a ViewHolder, clears any media left by a recycled row, then
 * decides from the item's two links what to show. Video links are rewritten to an embed address
 * and loaded into the row's WebView as an iframe page. Photo links are loaded into the ImageView
 * with Picasso. Any exception is logged, and the row is returned as far as it was filled.
 */
package com.selsanor.vendor.custom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsanor.vendor.R;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.array.notificationArray;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<notificationArray> data;
	public NotificationAdapter(Context mContext, ArrayList<notificationArray> array) {
		this.mContext       = mContext;
		mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = array;
	}
    
    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        public TextView   txt_title, txt_description;
        public ImageView img;
        public WebView my_web;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            ViewHolder holder = null;
            if (vi == null) {
                holder = new ViewHolder();
                vi             = mInflater.inflate(R.layout.row_notification, null);
                holder.txt_title                 = (TextView)vi.findViewById(R.id.txt_title);
                holder.txt_description           = (TextView)vi.findViewById(R.id.txt_description);
                holder.img                       = (ImageView)vi.findViewById(R.id.img);
                holder.my_web                    = (WebView)vi.findViewById(R.id.my_web);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder)vi.getTag();
            }
               // assign typeface
               Global.SetView(mContext, holder.txt_title,         true);
               Global.SetView(mContext, holder.txt_description,   false);
               // assign values
               holder.txt_title.setText(data.get(position).news_title);
               holder.txt_description.setText(data.get(position).description);
               // configure web view
               holder.my_web.getSettings().setJavaScriptEnabled(true);
               holder.my_web.setBackgroundColor(Color.TRANSPARENT);
               holder.my_web.getSettings().setUseWideViewPort(false);
               holder.my_web.getSettings().setPluginState(WebSettings.PluginState.ON);
               String photo_link = data.get(position).news_image;
               String video_link = data.get(position).news_video;
               // Only links starting with "http" count, and a video wins over a photo. A row with
               // neither shows no media. A recycled row drops the previous item's photo and video.
               Picasso.with(mContext).cancelRequest(holder.img);
               holder.img.setImageDrawable(null);
               holder.my_web.loadData("", "text/html", "utf-8");
               // A null photo or video link throws here, and the catch leaves the row with only
               // its title and description, since the media was already cleared.
               boolean is_photo_url = photo_link.startsWith("http");
               boolean is_video_url = video_link.startsWith("http");
               String video_iframe  = null;
               if (is_video_url == true) {
            	   if (video_link.contains("youtube")) {
                	   video_link   = video_link.substring(video_link.indexOf("v=")+2, video_link.length());
                	   video_link   = "https://www.youtube.com/embed/" + video_link;
                   } else if (video_link.contains("youtu.be")) {
                       // short links carry the video id in the last path segment
                       video_link   = video_link.substring(video_link.lastIndexOf("/")+1, video_link.length());
                       video_link   = "https://www.youtube.com/embed/" + video_link;
                   } else if (video_link.contains("vimeo") && !video_link.contains("player")) {
                      String without_scheme = video_link.substring(video_link.indexOf("//")+2, video_link.length());
                      String video_path = without_scheme.substring(without_scheme.indexOf("/"), without_scheme.length());
                      video_link  = "https://player.vimeo.com/video" + video_path;
                   }
                   // build frame
                   Global.ShowLog("video = " + video_link);
                   // quotes are encoded so the link cannot leave the src attribute
                   video_iframe  =  "<style type=\"text/css\">body {margin-left: 0px;margin-top: 0px;margin-right: 0px;margin-bottom: 0px;}.div_class {width: 100%;height: 100%;text-align: center;align-self: center;}</style>"
                		            +  "<body><div class='div_class'><iframe width='100%' height='100%' src='" + video_link.replace("'", "%27")
                				    + "' type='application/x-shockwave-flash'> </iframe></div>";
                   Global.ShowLog("video_iframe = " + video_iframe);
                   // The page removes body margins, and the iframe takes the WebView's full width
                   // and height.
                   holder.my_web.loadData(video_iframe, "text/html", "utf-8");
               } else if (is_photo_url == true) {
            	 // The photo is scaled to fit within Global.deviceWidth by 160 dp without
            	 // cropping, with a placeholder shown until it loads.
            	 Picasso.with(mContext).load(photo_link).placeholder(R.drawable.progress_animation).resize(Global.deviceWidth, Global.dpToPx(160)).centerInside().into(holder.img);
               }

        } catch (Exception e) { Global.ShowLog("adapter-error = " + e.getMessage()); }

        return vi;
    }

}
