/*
 * Wraps a single location string, empty unless given to the constructor.
 */
package com.selsanor.vendor.firebase.users;

public class driverLocationArray {
   public String location = "";

    public driverLocationArray() {
    }

    public driverLocationArray(String location) {
         this.location = location;

    }
}
