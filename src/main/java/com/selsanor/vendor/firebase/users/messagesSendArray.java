/*
 * Holds one message record as public strings: sender name, uid and user type, timestamp, message
 * type, text, photo URL and coordinates. Three constructors fill different subsets. Any field a
 * constructor does not set keeps its empty default, so a text-only record has an empty photo URL
 * and empty coordinates.
 */
package com.selsanor.vendor.firebase.users;

public class messagesSendArray {
    public String name = "";
    public String text = "";
    public String uid = "";
    public String user_type = "";
    public String message_time_stamp = "";
    public String message_type = "";
    public String photoURL = "";
    public String latitude = "";
    public String longitude = "";

    public messagesSendArray() {
    }

    /**
     * Sets everything except text, latitude and longitude.
     */
    public messagesSendArray(String name, String uid, String user_type, String message_time_stamp,
                             String message_type, String photoURL) {
        this.name = name;
        this.uid = uid;
        this.user_type = user_type;
        this.message_time_stamp = message_time_stamp;
        this.message_type = message_type;
        this.photoURL = photoURL;
    }

    /**
     * Same as the six-argument form plus latitude and longitude; only text stays empty.
     */
    public messagesSendArray(String name, String uid, String user_type, String message_time_stamp,
                             String message_type, String photoURL, String latitude, String longitude) {
        this.name = name;
        this.uid = uid;
        this.user_type = user_type;
        this.message_time_stamp = message_time_stamp;
        this.message_type = message_type;
        this.photoURL = photoURL;
        this.latitude = latitude;
        this.longitude = longitude;
    }
    /**
     * Sets the text, which comes second here before uid, and leaves message type, photo URL and
     * coordinates empty.
     */
    public messagesSendArray(String name, String text, String uid, String user_type,
                             String message_time_stamp) {
        this.name = name;
        this.text = text;
        this.uid = uid;
        this.user_type = user_type;
        this.message_time_stamp = message_time_stamp;
    }
}
