/*
 * Feeds a list of review records to a list view, one inflated review row per record, and reuses
 * recycled rows through a holder kept in each row's tag. getView fills in the title, the review
 * text, a two-line date and customer name, and a star image taken from Global.stars. The star
 * index is the whole-number part of the rating, clamped to 0..5. The caller's list is read
 * directly, so the count and the rows always reflect what that list holds when they are drawn.
 */
package com.selsanor.vendor.custom.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsanor.vendor.R;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.array.ReviewsArray;

import java.util.ArrayList;

public class ReviewsAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<ReviewsArray> data;

    public ReviewsAdapter(Context context, ArrayList<ReviewsArray> mArray) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = mArray;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the index itself, not the ReviewsArray at that index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            //ViewHolder
            ViewHolder mHolder;
            //inflate the layout
            if (convertView == null) {
                // Views are looked up only when a row is first inflated; recycled rows get them
                // back from the tag set below.
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.row_review, null);
                mHolder.txt_title = (TextView) convertView.findViewById(R.id.txt_review_title);
                mHolder.txt_description = (TextView) convertView.findViewById(R.id.txt_review_description);
                mHolder.txt_time_name = (TextView) convertView.findViewById(R.id.txt_review_time);
                mHolder.img_star = (ImageView) convertView.findViewById(R.id.img_review_star);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            Global.SetView(mContext, mHolder.txt_title, true);
            Global.SetView(mContext, mHolder.txt_description, false);
            Global.SetView(mContext, mHolder.txt_time_name, false);
            mHolder.txt_title.setText(data.get(position).category_name);
            String mTimeName = data.get(position).completed_on + "\n" + data.get(position).customer_profile_name;
            Spannable spannable = new SpannableString(mTimeName);
            // One span covers both lines, so the date and the name are both drawn at 95% of the
            // view's text size.
            spannable.setSpan(new RelativeSizeSpan(0.95f), 0, mTimeName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mHolder.txt_time_name.setText(spannable);
            mHolder.txt_description.setText(data.get(position).job_review);
            int starIndex = 0;
            String mRating = data.get(position).average_rating;
            // An empty rating skips parsing and shows the star at index 0. Examples: "4.7" is cut
            // to "4" and gives 4, "7" is clamped to 5, and "-2" is raised to 0.
            if (!mRating.equalsIgnoreCase("")) {
                if (mRating.contains(".")) {
                    mRating = mRating.substring(0, mRating.indexOf("."));
                    // Text that is not a number throws here, so the star image is not set for this
                    // row.
                    starIndex = Integer.parseInt(mRating);
                } else {
                    starIndex = Integer.parseInt(mRating);
                }
                if (starIndex >= 5) {
                    starIndex = 5;
                }
                if (starIndex <= 0) {
                    starIndex = 0;
                }
            }
            mHolder.img_star.setImageResource(Global.stars[starIndex]);
        } catch (Exception e) {
            // a row with unusable data is shown as far as it was filled
        }
        return convertView;
    }

    /**
     * Caches the row's three text views and its star image, so rebinding needs no findViewById
     * calls.
     */
    class ViewHolder {

        public TextView txt_title, txt_description, txt_time_name;
        public ImageView img_star;
    }
}
