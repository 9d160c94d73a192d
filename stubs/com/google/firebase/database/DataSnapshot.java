// Stand-in for the data at one Firebase Realtime Database location (see FirebaseDatabase in this
// folder): its key and its value as read from the JSON tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    // Follows a slash-separated path; a missing child has a null value.
    public DataSnapshot child(String path) {
        Object node = value;
        for (String segment : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node);
    }

    // Children in the database's key order: integer keys first, numerically, then the others.
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            List<String> keys = new ArrayList<>();
            for (Object childKey : map.keySet()) {
                keys.add((String) childKey);
            }
            keys.sort(DataSnapshot::compareKeys);
            for (String childKey : keys) {
                children.add(new DataSnapshot(childKey, map.get(childKey)));
            }
        }
        return children;
    }

    public String getKey() {
        return key;
    }

    // A Map for an object, a List for an array, else a String, Long, Double or Boolean (or null).
    public Object getValue() {
        return value;
    }

    /**
     * This only casts, so asking for a bean class throws ClassCastException, whereas Firebase maps
     * the data onto the class's fields.
     */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }

    private static int compareKeys(String a, String b) {
        Long x = asIndex(a);
        Long y = asIndex(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Long asIndex(String key) {
        try {
            return Long.parseLong(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
