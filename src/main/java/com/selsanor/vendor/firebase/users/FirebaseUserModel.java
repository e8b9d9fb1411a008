/*
 * Holds a user's email, user type, name and uid as public strings; each starts empty, and the
 * four-argument constructor sets all of them at once.
 */
package com.selsanor.vendor.firebase.users;

public class FirebaseUserModel {
    public String email = "";
    public String user_type = "";
    public String name = "";
    public String uid = "";

    public FirebaseUserModel() {
    }

    public FirebaseUserModel(String email, String user_type,
                             String name, String uid) {
        this.email = email;
        this.user_type = user_type;
        this.name = name;
        this.uid = uid;
    }
}
