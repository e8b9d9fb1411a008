/*
 * Holds one latitude and longitude pair as strings; both stay empty unless a constructor or caller
 * sets them.
 */
package com.selsanor.vendor.firebase.users;

public class FirebaseUserLocations {
    public String latitude = "";
    public String longitude = "";

    public FirebaseUserLocations() {
    }

    public FirebaseUserLocations(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
