// Stand-in for a Firebase Realtime Database location (see FirebaseDatabase in this folder).
// Listeners are called on the main looper, as the real SDK calls them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.io.IOException;
import java.util.function.Consumer;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * Any text is joined in, whereas Firebase throws DatabaseException for a path containing '.',
     * '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        readLater(listener::onDataChange, listener::onCancelled);
    }

    // Reports the children present now; the file is not watched for later changes.
    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        readLater(snapshot -> {
            String previousKey = null;
            for (DataSnapshot child : snapshot.getChildren()) {
                listener.onChildAdded(child, previousKey);
                previousKey = child.getKey();
            }
        }, listener::onCancelled);
        return listener;
    }

    // Reads this location on the main looper and hands the snapshot, or the read's error, on.
    private void readLater(final Consumer<DataSnapshot> onData, final Consumer<DatabaseError> onError) {
        new Handler(Looper.getMainLooper()).post(() -> {
            DataSnapshot snapshot;
            try {
                snapshot = read();
            } catch (IOException | JSONException e) {
                onError.accept(new DatabaseError(e.toString()));
                return;
            }
            onData.accept(snapshot);
        });
    }

    private DataSnapshot read() throws IOException, JSONException {
        DataSnapshot root = FirebaseDatabase.readRoot();
        return path.isEmpty() ? root : root.child(path);
    }
}
