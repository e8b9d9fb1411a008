/*
 * Binds job rows for a list, each showing a status, an order number, a colored delivery schedule
 * and the user and pickup addresses. The constructor looks up the order-number prefix and the
 * schedule label once through Global.keyValue, and getView reuses them for every row. The schedule
 * string is split into words and colored word by word. The addresses come from a JSON string in
 * each job's job_description. Failures are caught at each step, so a bad row shows partial or
 * uncolored content instead of stopping the list.
 */
package com.selsanor.vendor.custom.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsanor.vendor.R;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.array.JobsArray;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyJobsAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<JobsArray> data;
	/**
	 * Both labels are fetched once in the constructor. order_number keeps a trailing space, so if
	 * the label were "Order", job id 42 would read "Order 42".
	 */
	private String order_number = "", delivery_schedule = "";
	public MyJobsAdapter(Context mContext, ArrayList<JobsArray> array) {
		this.mContext       = mContext;
		mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = array;
		order_number = Global.keyValue(this.mContext, "order_no")+" ";
		delivery_schedule = Global.keyValue(this.mContext, "delivery_schedule");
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
        public TextView   lbl_deliver_schedule,      txt_status_code, txt_job_address,         txt_user_address, txt_deliver_schedule, txt_job_id;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            ViewHolder holder = null;
            if (vi == null) {
                holder = new ViewHolder();
                vi             = mInflater.inflate(R.layout.row_jobs, null);
                holder.lbl_deliver_schedule = (TextView)vi.findViewById(R.id.lbl_deliver_schedule);
                holder.txt_status_code      = (TextView)vi.findViewById(R.id.txt_status_code);
                holder.txt_job_address      = (TextView)vi.findViewById(R.id.txt_job_address);
                holder.txt_user_address     = (TextView)vi.findViewById(R.id.txt_user_address);
                holder.txt_deliver_schedule = (TextView)vi.findViewById(R.id.txt_deliver_schedule);
                holder.txt_job_id           = (TextView)vi.findViewById(R.id.txt_job_id);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder)vi.getTag();
            }
               // assign typeface
               Global.SetView(mContext, holder.lbl_deliver_schedule,   false);
               Global.SetView(mContext, holder.txt_status_code,    true);
               Global.SetView(mContext, holder.txt_job_id,         true);
               Global.SetView(mContext, holder.txt_job_address,    true);
               Global.SetView(mContext, holder.txt_user_address,   true);
               Global.SetView(mContext, holder.txt_deliver_schedule,    true);
               // delivery schedule text color 
               String joined = "", text = data.get(position).formatted_schedule_date + data.get(position).schedule_time;
               try {
            	   // build etch text
            	   Spannable etchtext  = new SpannableString(text);
            	   // joined rebuilds the text word by word with a space after each word, so pos1 and
            	   // pos2 mark each word plus its trailing space. Example: in "Mon 12 Jan 10:00",
            	   // "12" spans 4 to 7.
            	   String[] text_array = text.split(" ");
            	   Global.ShowLog("text-length = " + text_array.length);
            	   Global.ShowLog("text = -----------------------------------------");
            	   // Repeated spaces produce empty words, and each still adds one character to
            	   // joined, so the offsets stay aligned: in "a  b", "b" starts at 3 in both
            	   // strings.
            	   for (int a = 0; a < text_array.length; a++) {
            		   int pos1 = joined.length();
            		   joined+= text_array[a] + " ";
            		   int pos2 = joined.length();
            		   Global.ShowLog("text-a = " + a + " - text = " + joined);
            		   // Words 1, 4 and 7 are red and the rest are blue. The last word ends at
            		   // text.length(), because joined's extra trailing space would run past the end.
            		   // In the example, "10:00" spans 11 to 16, while joined is 17 long.
            		   if (a == 1 || a == 4 || a == 7) {
            			   // If word 1, 4 or 7 is also the last word, this red branch takes it,
            			   // and the min keeps its end inside the text.
            			   etchtext.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)),     pos1, Math.min(pos2, text.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            		   } else if (a == (text_array.length - 1))   {
            			   etchtext.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)),    pos1, text.length(),   Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);			   
            		   } else {
            			   etchtext.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)),    pos1, pos2,            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);			   
            		   }
				   }
            	   // If any span fails, the catch below shows the same text without colors.
            	   holder.txt_deliver_schedule.setText(etchtext);
               } catch (Exception e) {Global.ShowLog("textcolor-error = " + e.getMessage()); holder.txt_deliver_schedule.setText(text);}
               
               // assign values
                  holder.lbl_deliver_schedule.setText(delivery_schedule);  
                  holder.txt_status_code.setText(data.get(position).job_status);  
                  holder.txt_job_id.setText(order_number + data.get(position).job_id);  
                  // a recycled row must not keep the previous job's addresses
                  holder.txt_user_address.setText("");
                  holder.txt_job_address.setText("");
                  try {
                       // job_description must parse as JSON holding user_address, place_name and
                       // place_address. If a key is missing, the fields already set stay, and the
                       // rest keep the blanks set above.
                       JSONObject json = new JSONObject(data.get(position).job_description);
                       // user address
                       holder.txt_user_address.setText(json.getString("user_address"));
                       // place address
                       String place_address = json.getString("place_name") + " , " + json.getString("place_address");
                       try {
                    	   // The raw JSON text is searched first, so jobs without is_custom_place
                    	   // keep the name-and-address line. Example: place_name "Cafe" and
                    	   // place_address "Main St" give "Cafe , Main St".
                    	   if (json.toString().contains("is_custom_place")) {
                    		   // Only the string "1" switches to the pickup form: the label from
                    		   // keyValue "pickup_location", a colon, then the address without the
                    		   // place name.
                    		   if (json.getString("is_custom_place").equalsIgnoreCase("1")) {
                    			   place_address = Global.keyValue(mContext, "pickup_location") + ": " + json.getString("place_address"); 
                    		   }
                    	   }
                       } catch (Exception e) { }
                       holder.txt_job_address.setText(place_address);
                  } catch (Exception e) { }     
        } catch (Exception e) { Global.ShowLog("adapter-error = " + e.getMessage()); }

        return vi;
    }

}
