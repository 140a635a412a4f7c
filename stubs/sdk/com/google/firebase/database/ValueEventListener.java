// Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): the read callback.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
