// Stand-in for Firebase Authentication's signed-in account (see FirebaseAuth in this folder).
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {

    private final String uid;

    // The uid is derived from the email, so the same account always has the same uid.
    FirebaseUser(String email) {
        uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getUid() {
        return uid;
    }
}
