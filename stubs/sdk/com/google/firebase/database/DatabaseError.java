// Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): the error handed
// to ValueEventListener.onCancelled, here when the database file cannot be read.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
