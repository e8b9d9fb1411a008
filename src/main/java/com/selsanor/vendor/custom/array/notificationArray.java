/*
 * One news item's id, image, title, description and video as strings, plus a JSON object that
 * starts empty.
 */
package com.selsanor.vendor.custom.array;

import org.json.JSONObject;

public class notificationArray {
    public String news_id = "";
    public String news_image = "";
    public String news_title = "";
    public String description = "";
    public String news_video = "";
    public JSONObject obj = new JSONObject();

}
