// Stand-in for Firebase Realtime Database's DatabaseError; the in-process tree never cancels a listener, so none is made.
package com.google.firebase.database;

public final class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public RuntimeException toException() {
        return new RuntimeException(message);
    }
}
