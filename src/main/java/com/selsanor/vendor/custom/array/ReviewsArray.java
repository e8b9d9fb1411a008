/*
 * Holds the fields ReviewsAdapter binds for one review, all starting empty. An empty rating shows
 * zero stars.
 */
package com.selsanor.vendor.custom.array;

import org.json.JSONObject;

public class ReviewsArray {
    public String category_name = "";
    public String job_review = "";
    public String completed_on = "";
    public String customer_profile_name = "";
    public String average_rating = "";
    public JSONObject obj = new JSONObject();
}
