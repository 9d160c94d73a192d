// Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which is not served here.
// gs://bucket/path is read from the file <dir>/bucket/path, where <dir> is the system property
// firebase.storage.dir (e.g. stubs/firebase-storage); with no property every gs:// read fails.
// Other URLs are read as java.net.URL opens them.
package com.google.firebase.storage;

public class FirebaseStorage {

    public static final String DIR_PROPERTY = "firebase.storage.dir";

    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReferenceFromUrl(String fullUrl) {
        // Accepts any string, unlike Firebase, which throws IllegalArgumentException for a URL
        // that is not a storage URL.
        return new StorageReference(fullUrl);
    }
}
