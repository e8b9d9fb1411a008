/*
 * One chat message's sender, text, type, timestamp, photo URL and coordinates, all kept as strings
 * that default to empty.
 */
package com.selsanor.vendor.custom.array.chatting;

public class messagesArray {
    public String name = "";
    public String text = "";
    public String uid = "";
    public String user_type = "";
    public String message_time_stamp = "";
    public String message_type = "";
    public String photoURL = "";
    public String latitude = "";
    public String longitude = "";

}
