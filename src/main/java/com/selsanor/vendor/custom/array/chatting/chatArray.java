/*
 * Holds the online flags, driver location strings and messages of one chat. Both lists start empty
 * rather than null.
 */
package com.selsanor.vendor.custom.array.chatting;

import java.util.ArrayList;

public class chatArray {
    public String is_customer_online = "";
    public String is_vendor_online = "";
    public ArrayList<String> driver_location = new ArrayList<String>();
    public ArrayList<messagesArray> messagesArray = new ArrayList<>();

}
