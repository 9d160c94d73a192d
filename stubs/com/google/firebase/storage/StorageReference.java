// Stand-in for a Firebase Storage file (see FirebaseStorage in this folder). The bytes are read at
// once; the task's listeners then run on the main looper (play-services-tasks).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class StorageReference {

    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    // Fails when the file is missing or larger than maxDownloadSizeBytes.
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        // Blocks the calling thread, unlike Firebase, which downloads in the background; reading
        // one byte past the limit (11 for a limit of 10) detects an oversized file.
        try (InputStream in = open()) {
            byte[] bytes = in.readNBytes((int) Math.min(maxDownloadSizeBytes + 1, Integer.MAX_VALUE - 8));
            if (bytes.length > maxDownloadSizeBytes) {
                throw new IOException(url + " is larger than " + maxDownloadSizeBytes + " bytes");
            }
            source.setResult(bytes);
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private InputStream open() throws IOException {
        if (!url.startsWith("gs://")) {
            return new URL(url).openStream();
        }
        String dir = System.getProperty(FirebaseStorage.DIR_PROPERTY);
        if (dir == null) {
            throw new FileNotFoundException(url + ": " + FirebaseStorage.DIR_PROPERTY + " is not set");
        }
        return new FileInputStream(new File(dir, url.substring("gs://".length())));
    }
}
