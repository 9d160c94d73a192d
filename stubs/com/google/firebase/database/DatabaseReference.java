// Stand-in for a Firebase Realtime Database location (see FirebaseDatabase in this folder).
// Listeners are called on the main looper, as the real SDK calls them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.io.IOException;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            DataSnapshot snapshot;
            try {
                snapshot = read();
            } catch (IOException | JSONException e) {
                listener.onCancelled(new DatabaseError(e.toString()));
                return;
            }
            listener.onDataChange(snapshot);
        });
    }

    // Reports the children present now; the file is not watched for later changes.
    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            DataSnapshot snapshot;
            try {
                snapshot = read();
            } catch (IOException | JSONException e) {
                listener.onCancelled(new DatabaseError(e.toString()));
                return;
            }
            String previousKey = null;
            for (DataSnapshot child : snapshot.getChildren()) {
                listener.onChildAdded(child, previousKey);
                previousKey = child.getKey();
            }
        });
        return listener;
    }

    private DataSnapshot read() throws IOException, JSONException {
        DataSnapshot root = FirebaseDatabase.readRoot();
        return path.isEmpty() ? root : root.child(path);
    }
}
