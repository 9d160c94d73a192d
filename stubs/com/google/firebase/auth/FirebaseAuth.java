// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which is not served
// here. A sign-in service with no server: signing in with any email and password succeeds and
// makes that account the current user.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    /**
     * This needs no FirebaseApp, unlike Firebase, which throws IllegalStateException before one is
     * initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // The task is already complete; its listeners run on the main looper (play-services-tasks).
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        final FirebaseUser user = new FirebaseUser(email);
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            notifyLater(listener);
        }
        return Tasks.forResult((AuthResult) () -> user);
    }

    // As in the real SDK, a new listener is told the current state once, then of every change.
    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        notifyLater(listener);
    }

    private void notifyLater(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }
}
