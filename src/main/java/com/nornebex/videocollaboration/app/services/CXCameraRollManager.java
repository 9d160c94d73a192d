/*
 * Keeps app-wide media state behind one lazily made instance. getCameraImages queries MediaStore
 * on a background thread, first for images and then for videos, and turns each row into a
 * CXMediaContainer. It reports progress and the sorted result to a listener on the main thread.
 * Callers raise the queue counter and CXFileUploadService lowers it after each item, and every
 * change sends a local broadcast. Uploaded files are recorded in, and looked up from,
 * CXMediaDatabaseHelper's table, which is opened on first use.
 */
package com.nornebex.videocollaboration.app.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.beans.CXMediaContainer;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.entity.VideoRequestMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Singleton holding the device's photos and videos, the number of items waiting in the upload
 * queue, and the record of files already uploaded (table video_request_media). Used on the main
 * thread.
 */
public class CXCameraRollManager {

    /**
     * Sent with no extras; receivers read the new count through getNumberOfItemsInQueue.
     */
    public static final String BROADCAST_UPLOAD_QUEUE_CHANGE = "com.nornebex.broadcast.BROADCAST_UPLOAD_QUEUE_CHANGE";

    /**
     * Tests clear this field by reflection under this exact name, so renaming it breaks that
     * reset.
     */
    private static CXCameraRollManager sharedInstance;

    // The media last read from the device; the upload screen and the upload service share the items
    public ArrayList<CXMediaContainer> mediaContainerArray = new ArrayList<>();

    /**
     * decrementNumberOfItemsInQueue never takes this below zero.
     */
    private int numberOfItemsInQueue;
    private CXMediaDatabaseHelper databaseHelper;

    public interface CXCameraRollManagerListener {
        // Called on the main thread for each item read
        void onImageRetrieved();

        // Called on the main thread with every item, newest first
        void onAllMediaRetrieved(ArrayList<CXMediaContainer> mediaContainerArray);
    }

    private CXCameraRollManager() {
    }

    public static CXCameraRollManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CXCameraRollManager();
        }
        return sharedInstance;
    }

    // The application context, set by CXMainActivity before any of this is used
    private Context getContext() {
        return CXMainActivity.context;
    }

    // Reads the device's photos and videos from MediaStore in the background
    public void getCameraImages(final CXCameraRollManagerListener listener) {
        // Resolved on the calling thread before the task starts, so getContext must already return
        // a context.
        final ContentResolver resolver = getContext().getContentResolver();

        new AsyncTask<Void, Void, ArrayList<CXMediaContainer>>() {
            @Override
            protected ArrayList<CXMediaContainer> doInBackground(Void... params) {
                ArrayList<CXMediaContainer> media = new ArrayList<>();
                // Images are read before videos; the sort at the end decides the final order.
                for (Uri uri : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
                    boolean photo = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    String[] projection = {BaseColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN,
                            MediaStore.MediaColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DURATION};
                    // The copy keeps the first six columns and drops DURATION, so a photo cursor
                    // has only indexes 0 to 5. toMediaContainer matches this by reading index 6
                    // for videos alone.
                    if (photo) {
                        // Photos have no duration
                        projection = Arrays.copyOf(projection, 6);
                    }
                    Cursor cursor = resolver.query(uri, projection, null, null, null);
                    // A collection that cannot be queried is skipped; if both are skipped, the
                    // listener still gets an empty list.
                    if (cursor == null) {
                        continue;
                    }
                    try {
                        while (cursor.moveToNext()) {
                            media.add(toMediaContainer(cursor, photo));
                            publishProgress();
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // Sorted by CXMediaContainer's own ordering after both queries, so photos and
                // videos end up interleaved.
                Collections.sort(media);
                return media;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                listener.onImageRetrieved();
            }

            @Override
            protected void onPostExecute(ArrayList<CXMediaContainer> media) {
                // The list is new on each run and is not stored in mediaContainerArray here; the
                // listener has to keep it.
                listener.onAllMediaRetrieved(media);
            }
        }.execute();
    }

    // One cursor row in the column order of getCameraImages' projection
    private static CXMediaContainer toMediaContainer(Cursor cursor, boolean photo) {
        CXMediaContainer container = new CXMediaContainer();
        long id = cursor.getLong(0);
        container.setPhoto(photo);
        if (photo) {
            container.setImageID(String.valueOf(id));
        } else {
            container.setVidID(id);
            container.setDuration(cursor.getLong(6));
        }
        container.setData(cursor.getString(1));
        // Size is stored as the byte count in text, for instance "2048".
        container.setSize(String.valueOf(cursor.getLong(2)));
        container.setDisplayName(cursor.getString(3));
        // Date taken is in ms and may be missing; date added is in seconds
        long date = cursor.getLong(4);
        // Example: if date taken reads as 0 and date added is 90, the date becomes 90000 ms.
        container.setDate(date != 0 ? date : cursor.getLong(5) * 1000);
        return container;
    }

    public int getNumberOfItemsInQueue() {
        return numberOfItemsInQueue;
    }

    public void incrementNumberOfItemsInQueue(int count) {
        numberOfItemsInQueue += count;
        // Broadcasts after every call, even for a count of zero.
        broadcastQueueChange();
    }

    // Called by the upload service when one item has finished, uploaded or not
    public void decrementNumberOfItemsInQueue() {
        // Example: at 0, a late decrement leaves 0 but still broadcasts.
        if (numberOfItemsInQueue > 0) {
            numberOfItemsInQueue--;
        }
        broadcastQueueChange();
    }

    private void broadcastQueueChange() {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BROADCAST_UPLOAD_QUEUE_CHANGE));
    }

    private CXMediaDatabaseHelper getDatabaseHelper() {
        // Made on first use and then reused; the helper opens or creates the database file only
        // when a database is first requested.
        if (databaseHelper == null) {
            databaseHelper = new CXMediaDatabaseHelper(getContext());
        }
        return databaseHelper;
    }

    // True when a video_request_media row holds this path
    public boolean hasFileBeenUploaded(String path) {
        // Matches the stored path exactly and limits the query to one row, since only existence
        // matters.
        Cursor cursor = getDatabaseHelper().getReadableDatabase().query(
                CXMediaDatabaseHelper.tableName(VideoRequestMedia.class), new String[]{BaseColumns._ID},
                "file_path = ?", new String[]{path}, null, null, null, "1");
        try {
            // moveToFirst is false for an empty result; the finally block closes the cursor after
            // the return value is computed.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    // Records an uploaded file for the current call, so later runs show it as uploaded
    public void addUploadedFile(CXMediaContainer mediaContainer) {
        VideoRequestMedia row = new VideoRequestMedia();
        row.mediaType = mediaContainer.isPhoto() ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        String videoCollaborationId = CXAppConfig.getSharedInstance().getVideoCollaborationID();
        // A missing or non-numeric id leaves videoCollaborationId unset, and the row is still
        // saved.
        if (videoCollaborationId != null && videoCollaborationId.matches("\\d+")) {
            row.videoCollaborationId = Integer.valueOf(videoCollaborationId);
        }
        row.filePath = mediaContainer.getData();
        // The container's date, which toMediaContainer sets in milliseconds.
        row.fileCreatedDate = mediaContainer.getDate();
        getDatabaseHelper().insert(row);
    }
}
