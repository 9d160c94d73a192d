// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which is not
// served here. The tree is read from the JSON file named by the system property
// firebase.database.file (e.g. stubs/firebase-data.json), afresh on each read; with no property or
// no such file the tree is empty. Objects become Maps, arrays Lists, integers Longs.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    public static final String FILE_PROPERTY = "firebase.database.file";

    private static FirebaseDatabase instance;

    /**
     * This needs no FirebaseApp, unlike Firebase, which throws IllegalStateException when no
     * default app is initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    // The whole tree as a snapshot of the root (null value when empty).
    static DataSnapshot readRoot() throws IOException, JSONException {
        String name = System.getProperty(FILE_PROPERTY);
        if (name == null || !new File(name).isFile()) {
            return new DataSnapshot(null, null);
        }
        String text = new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8);
        return new DataSnapshot(null, toValue(new JSONTokener(text).nextValue()));
    }

    private static Object toValue(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = toValue(object.get(key));
                if (value != null) {
                    map.put(key, value);
                }
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        if (json instanceof Integer) {
            return ((Integer) json).longValue();
        }
        return json == JSONObject.NULL ? null : json;
    }
}
