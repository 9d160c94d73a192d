// Stand-in for a Firebase Realtime Database error (see FirebaseDatabase in this folder): here a
// read of the JSON file that failed.
package com.google.firebase.database;

public class DatabaseError {

    private final String details;

    DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
