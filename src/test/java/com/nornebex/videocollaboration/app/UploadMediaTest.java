/*
 * Drives CXMainActivity under Robolectric through a whole flow and checks the screen, the shared
 * CXCameraRollManager list and the uploads the backend received. The flow runs from joining a call
 * with code 1234567 through the drawer's upload entry, the media grid, selection and the upload
 * service to the media viewer. MediaProvider, registered under the "media" authority, answers the
 * app's MediaStore queries from the static rows map. setUp refills that map before every test with
 * two photos and two videos backed by real files, and writes photoOld's path into the app's upload
 * database so that item counts as already uploaded. Each test calls joinCall first, then opens the
 * grid, and the helpers that act on the UI idle the main looper afterwards so the next assertion
 * sees the result.
 */
package com.nornebex.videocollaboration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;
import com.nornebex.videocollaboration.app.activities_fragments.CXMediaViewerFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXUploadMediaFragment;
import com.nornebex.videocollaboration.app.activities_fragments.CXVideoFragment;
import com.nornebex.videocollaboration.app.beans.CXMediaContainer;
import com.nornebex.videocollaboration.app.beans.CXMediaContainer.ItemStatus;
import com.nornebex.videocollaboration.app.services.CXCameraRollManager;
import com.nornebex.videocollaboration.app.services.CXFileUploadService;
import com.nornebex.videocollaboration.app.services.CXMediaDatabaseHelper;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Upload existing media: the drawer entry, the grid, selecting and uploading, the media viewer. */
@RunWith(RobolectricTestRunner.class)
public class UploadMediaTest extends AppRun.WithBackend {

    /** The device's MediaStore ("media" authority): Images and Video rows, real files behind them. */
    public static class MediaProvider extends ContentProvider {
        static final Map<String, List<Map<String, Object>>> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Only reads are served: insert, delete and update change nothing and return null or 0.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // The cursor has exactly the projection asked for, each value taken from the row map,
            // so a column the rows lack reads as null. Where, args and order are ignored, so rows
            // come back in list order and the newest-first grid shows the app sorts them itself.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows.get(uri.getPathSegments().get(1))) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection) {
                    builder.add(row.get(column));
                }
            }
            return cursor;
        }
    }

    /**
     * Holds the media files, whose absolute paths the rows keep; JUnit deletes the folder after
     * each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CXMainActivity activity;
    private RecyclerView grid;
    /**
     * Kept for assertions: photoNew's real length is what the backend should receive,
     * selectionRulesAndFailedUploads deletes it, and tapOpensMediaViewer compares videoNew's path.
     */
    private File photoNew;
    private File videoNew;

    @Before
    public void setUp() throws Exception {
        // Newest first: a photo and a 300 MB video of 5 Mar 2024, an older photo with only a date
        // added (uploaded in an earlier run) and an older 1.5 GB video, each list unsorted.
        photoNew = file("new.jpg");
        videoNew = file("new.mp4");
        File photoOld = file("old.jpg");
        // photoOld has no date taken (0) and a date added in seconds, hence the division by 1000,
        // yet the grid still files it under December 24, 2023. photoNew has a date taken in
        // milliseconds.
        MediaProvider.rows.put("images", Arrays.asList(row(11, photoOld, null, 0, at(2023, 12, 24, 10) / 1000, null),
                row(12, photoNew, null, at(2024, 3, 5, 12), 0, null)));
        // Sizes are set rather than read: 1500000000 makes the old video too large to select and
        // 300000000 is accepted, while both files are really 4096 bytes. Durations are in
        // milliseconds: 65000 shows as 0:01:05 and 3725000 (3725 s) as 1:02:05.
        MediaProvider.rows.put("video", Arrays.asList(row(21, file("old.mp4"), 1500000000L, at(2023, 12, 20, 8), 0, 65000L),
                row(22, videoNew, 300000000L, at(2024, 3, 5, 9), 0, 3725000L)));
        // Attaches the provider to the "media" authority, so the app's MediaStore queries reach
        // it.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        // Every thumbnail the app asks MediaStore for is this 32x24 bitmap, until a test sets it
        // to null.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // A video_request_media row holding photoOld's path marks it uploaded: its cell shows the
        // upload-status icon and it cannot be selected.
        ContentValues uploaded = new ContentValues();
        uploaded.put("file_path", photoOld.getAbsolutePath());
        new CXMediaDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("video_request_media", null, uploaded);
    }

    /**
     * Converts local time to epoch milliseconds in the JVM's default zone, so the date headers
     * match the zone the test runs in; at(2024, 3, 5, 12) is noon on March 5, 2024.
     */
    private static long at(int year, int month, int day, int hour) {
        return LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // A small real JPEG, or 4 KB starting like an MP4
    private File file(String name) throws Exception {
        File file = folder.newFile(name);
        if (name.endsWith(".jpg")) {
            // A black 64x48 image, so Glide and the viewer get a JPEG they can decode.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        } else {
            // copyOf pads the header bytes with zeros to 4096, which is the length the backend
            // should report for each video upload.
            Files.write(file.toPath(), Arrays.copyOf("\0\0\0\u0018ftypmp42".getBytes("ISO-8859-1"), 4096));
        }
        return file;
    }

    /**
     * Builds one provider row; a null size falls back to the file's real length, and a null
     * duration stays null, as for photos.
     */
    private static Map<String, Object> row(long id, File file, Long size, long taken, long added, Long duration) {
        Object[] values = {id, file.getAbsolutePath(), size != null ? size : file.length(), file.getName(), taken, added, duration};
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DURATION};
        Map<String, Object> row = new HashMap<>();
        // values and columns pair by index, so both arrays must keep the same order.
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        return row;
    }

    /**
     * Starts the app with permissions and EULA granted, plus READ_EXTERNAL_STORAGE when asked,
     * joins with code 1234567 and waits for the video screen; the uploads checked later carry
     * session-1234567.
     */
    private void joinCall(boolean storagePermission) {
        AppRun.grantPermissionsAndEula();
        if (storagePermission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        activity = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> activity.findViewById(R.id.edit_text_entered_code) != null));
        ((EditText) activity.findViewById(R.id.edit_text_entered_code)).setText("1234567");
        activity.findViewById(R.id.button_join).performClick();
        assertTrue(AppRun.runUntil(() -> on(CXVideoFragment.class)));
    }

    /**
     * isInstance also accepts subclasses of the given screen class.
     */
    private boolean on(Class<?> screen) {
        return screen.isInstance(AppRun.screen(activity));
    }

    /**
     * Runs the main-looper tasks already due without moving the clock, so delayed work, such as
     * the two-second wait before the upload screen, needs idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The drawer's "upload existing media" entry
    private void tapUploadEntry() {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // getView with a null convertView inflates a new row rather than returning the one on
        // screen; position 0 must be the upload entry, as the next line checks.
        View entry = drawer.getAdapter().getView(0, null, drawer);
        assertEquals(activity.getString(R.string.upload_existing_media), ((TextView) entry.findViewById(R.id.item_text)).getText());
        entry.performClick();
        idle();
    }

    private void openGrid() {
        tapUploadEntry();
        grid();
    }

    private void grid() {
        // Waits until the upload screen's list has items and laid-out children, since the media
        // load finishes behind a loading dialog.
        assertTrue(AppRun.runUntil(() -> on(CXUploadMediaFragment.class)));
        grid = activity.findViewById(R.id.recyclerViewList);
        assertTrue(AppRun.runUntil(() -> grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private View cell(int position) {
        // Scrolls first because findViewHolderForAdapterPosition gives null for a position that
        // has no bound holder.
        grid.scrollToPosition(position);
        idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private void back() {
        // Sends a full down and up pair, as a device does, then idles so the fragment change
        // lands.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void menu(int id) {
        // Idles before so the toolbar menu matches the current screen, and after so the action's
        // effects show; the assertion fails if no item handles the id.
        idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /**
     * Acts on the newest AlertDialog, so it must follow the tap that opened that dialog.
     */
    private static void dialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        idle();
    }

    // The user's answer to the last permission request
    private void answerPermission(int result) {
        // Also checks that the answered request was for READ_EXTERNAL_STORAGE as its first
        // permission.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, AppRun.answerPermissionRequest(activity, result)[0]);
    }

    // Runs the upload service Android would start for the last queued items
    private static void runUploadService() {
        // Robolectric records started services instead of running them. The test therefore takes
        // the next recorded intent and runs create and onStartCommand itself, with flags 0 and
        // start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        Robolectric.buildService(CXFileUploadService.class, intent).create().startCommand(0, 1);
    }

    // What the backend received: kind, file name, session and length of each upload
    private String uploads() {
        // Gives a string such as [video new.mp4 session-1234567 4096].
        return server.getUploads().stream().map(u -> u.kind + " " + u.fileName + " " + u.sessionId + " " + u.length)
                .collect(java.util.stream.Collectors.toList()).toString();
    }

    private View banner() {
        return activity.findViewById(R.id.connection_notifications_overlay);
    }

    @Test
    public void uploadEntryAsksForStoragePermission() {
        joinCall(false);

        tapUploadEntry();
        // Denying keeps the video screen and shows the permission-required dialog.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.permission_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(on(CXVideoFragment.class));

        tapUploadEntry();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // The upload screen opens about two seconds after the grant: it is still the video screen
        // at 1900 ms and the upload screen at 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(on(CXVideoFragment.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(on(CXUploadMediaFragment.class));

        // With the permission the entry opens the upload screen at once
        back();
        assertTrue(on(CXVideoFragment.class));
        tapUploadEntry();
        assertTrue(on(CXUploadMediaFragment.class));
    }

    @Test
    public void gridShowsDeviceMediaNewestFirstUnderDateHeaders() {
        joinCall(true);
        openGrid();
        // The loading dialog is the first dialog shown, and it has been dismissed by the time the
        // grid has items.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.loading_photos_and_videos), shadowOf(loading).getMessage().toString());
        assertFalse(loading.isShowing());

        // Three date headers and four media cells. Under March 5 come photoNew at noon (1) and
        // videoNew at 9:00 (2); photoOld is at 4 and the old video at 6.
        assertEquals(7, grid.getAdapter().getItemCount());
        // Headers, then each cell's duration (photos none) and picture (photos through Glide)
        String[] texts = {"March 5, 2024", "", "1:02:05", "December 24, 2023", "", "December 20, 2023", "0:01:05"};
        for (int i = 0; i < texts.length; i++) {
            int position = i;
            boolean header = cell(i) instanceof TextView;
            // Headers are plain TextViews; cells are layouts whose videoLengthTextView is empty
            // for photos.
            assertEquals(i == 0 || i == 3 || i == 5, header);
            assertEquals(texts[i], text(header ? cell(i) : cell(i).findViewById(R.id.videoLengthTextView)));
            assertTrue(header || AppRun.runUntil(() -> ((ImageView) cell(position).findViewById(R.id.mediaImageView)).getDrawable() != null));
        }
        // Position 4 is photoOld, uploaded by setUp, while photoNew at 1 shows no status icon.
        assertEquals(View.VISIBLE, cell(4).findViewById(R.id.uploadStatusImageView).getVisibility());
        assertEquals(View.GONE, cell(1).findViewById(R.id.uploadStatusImageView).getVisibility());
        // A photo's cell used again for a video without a thumbnail keeps no picture of the photo
        ShadowMediaStore.setStubBitmapForThumbnails(null);
        RecyclerView.ViewHolder recycled = grid.findViewHolderForAdapterPosition(1);
        // Rebinds photoNew's holder to position 6, the old video, while thumbnails now come back
        // null.
        grid.getAdapter().bindViewHolder(recycled, 6);
        idle();
        assertNull(((ImageView) recycled.itemView.findViewById(R.id.mediaImageView)).getDrawable());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.upload_media), toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.select_media));
        back();
        assertTrue(on(CXVideoFragment.class));
        // Fixes reach only the new video screen's location client, not the one left for the grid
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        idle();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void selectedItemsUploadToTheCall() {
        joinCall(true);
        openGrid();
        // The shared list in grid order without headers: 0 photoNew, 1 videoNew, 2 photoOld, 3 the
        // old video.
        List<CXMediaContainer> media = CXCameraRollManager.getSharedInstance().mediaContainerArray;
        menu(R.id.select_media);
        cell(1).performClick();
        // Tapping the accepted video opens a dialog, and the video is selected only through the
        // positive button.
        cell(2).performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);

        // Queues both items, returns to the video screen and shows uploads_in_progress followed by
        // the count, 2, in the banner.
        menu(R.id.upload_media);
        assertTrue(on(CXVideoFragment.class));
        assertEquals(ItemStatus.STATUS_QUEUED, media.get(0).getItemStatus());
        assertTrue(AppRun.runUntil(() -> banner().getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.uploads_in_progress) + " 2", text(activity.findViewById(R.id.connection_notification_text)));

        runUploadService();
        assertTrue(AppRun.runUntil(() -> banner().getVisibility() == View.GONE));
        // Both are sent in selection order. The photo's length is its real JPEG size and the
        // video's is its 4096 bytes, not the 300 MB in its row.
        assertEquals("[photo new.jpg session-1234567 " + photoNew.length() + ", video new.mp4 session-1234567 4096]", uploads());
        for (CXMediaContainer item : media.subList(0, 2)) {
            assertEquals(ItemStatus.STATUS_UPLOADED, item.getItemStatus());
            // Uploaded items are remembered by their path.
            assertTrue(CXCameraRollManager.getSharedInstance().hasFileBeenUploaded(item.getData()));
        }
    }

    @Test
    public void selectionRulesAndFailedUploads() {
        joinCall(true);
        openGrid();
        List<CXMediaContainer> media = CXCameraRollManager.getSharedInstance().mediaContainerArray;
        menu(R.id.select_media);

        // The 1.5 GB video at cell 6 is refused with a too-large dialog and stays unselected.
        cell(6).performClick();
        assertEquals(activity.getString(R.string.file_size_too_large_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        cell(2).performClick();
        // Cancelling the video dialog leaves the video unselected.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(media.get(1).isSelected() || media.get(3).isSelected());
        // Each confirmed tap toggles the video: the first selects it and the second deselects it.
        for (boolean selected : new boolean[] {true, false}) {
            cell(2).performClick();
            dialogButton(AlertDialog.BUTTON_POSITIVE);
            assertEquals(selected, media.get(1).isSelected());
        }
        cell(4).performClick();
        // photoOld, already uploaded, cannot be selected.
        assertFalse(media.get(2).isSelected());
        assertEquals(View.GONE, cell(1).findViewById(R.id.selectedImageView).getVisibility());
        // A photo is selected on a plain tap, without a dialog, and shows the selected mark.
        cell(1).performClick();
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.selectedImageView).getVisibility());

        // The file is gone by the time it is uploaded: the item fails and can be selected again
        assertTrue(photoNew.delete());
        menu(R.id.upload_media);
        runUploadService();
        assertTrue(AppRun.runUntil(() -> media.get(0).getItemStatus() == ItemStatus.STATUS_UPLOAD_FAILED));
        // A failed upload sends nothing and leaves the banner hidden.
        assertEquals(View.GONE, banner().getVisibility());
        assertEquals("[]", uploads());
        openGrid();
        menu(R.id.select_media);
        // The failed item can be selected again, unlike the uploaded photoOld.
        cell(1).performClick();
        assertTrue(media.get(0).isSelected());
        back();

        // One item queued on its own goes the same way
        activity.addMediaItemToUploadQueue(media.get(1));
        assertEquals(ItemStatus.STATUS_QUEUED, media.get(1).getItemStatus());
        assertTrue(AppRun.runUntil(() -> banner().getVisibility() == View.VISIBLE));
        runUploadService();
        assertTrue(AppRun.runUntil(() -> media.get(1).getItemStatus() == ItemStatus.STATUS_UPLOADED));
        // Only the video was received; the failed photo never reached the backend.
        assertEquals("[video new.mp4 session-1234567 4096]", uploads());
        assertTrue(AppRun.runUntil(() -> banner().getVisibility() == View.GONE));
    }

    @Test
    public void tapOpensMediaViewer() {
        joinCall(true);
        openGrid();

        // A photo opens in the viewer's ImageView, with the VideoView hidden.
        cell(1).performClick();
        assertTrue(AppRun.runUntil(() -> on(CXMediaViewerFragment.class)));
        ImageView image = activity.findViewById(R.id.media_viewer_image);
        assertTrue(AppRun.runUntil(() -> image.getDrawable() != null));
        assertEquals(View.GONE, activity.findViewById(R.id.media_viewer_video).getVisibility());
        back();

        // After back, the grid is waited for again before the next cell is tapped.
        grid();
        cell(2).performClick();
        idle();
        VideoView video = activity.findViewById(R.id.media_viewer_video);
        // A video shows the VideoView playing the file's own path.
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(videoNew.getAbsolutePath(), shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        back();
        assertTrue(on(CXUploadMediaFragment.class));
    }
}
