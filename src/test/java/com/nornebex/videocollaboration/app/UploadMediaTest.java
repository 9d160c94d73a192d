package com.nornebex.videocollaboration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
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

import backend.BackendServer;

import org.junit.After;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Upload existing media: the drawer entry, the grid, selecting and uploading, the media viewer. */
@RunWith(RobolectricTestRunner.class)
public class UploadMediaTest {

    /** The device's MediaStore ("media" authority): Images and Video rows with real files behind them. */
    public static class MediaProvider extends ContentProvider {
        static final List<Map<String, Object>> images = new ArrayList<>();
        static final List<Map<String, Object>> videos = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : uri.getPathSegments().contains("images") ? images : videos) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer server;
    private Application app;
    private File photoNew;
    private File videoNew;
    private File photoOld;
    private File videoOld;

    @Before
    public void setUp() throws Exception {
        server = AppRun.backend();
        app = RuntimeEnvironment.getApplication();
        // Newest first: photo 5 Mar 2024 12:00 and video 09:00 the same day; an older photo with no
        // date taken (date added in seconds, uploaded in an earlier run) and an older 1.5 GB video.
        photoNew = jpeg("new.jpg");
        videoNew = mp4("new.mp4");
        photoOld = jpeg("old.jpg");
        videoOld = mp4("old.mp4");
        MediaProvider.images.clear();
        MediaProvider.videos.clear();
        MediaProvider.images.add(row(11, photoOld, null, 0, at(2023, 12, 24, 10) / 1000, null));
        MediaProvider.images.add(row(12, photoNew, null, at(2024, 3, 5, 12), 0, null));
        MediaProvider.videos.add(row(21, videoOld, 1500000000L, at(2023, 12, 20, 8), 0, 65000L));
        MediaProvider.videos.add(row(22, videoNew, 300000000L, at(2024, 3, 5, 9), 0, 3725000L));
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        ContentValues uploaded = new ContentValues();
        uploaded.put("file_path", photoOld.getAbsolutePath());
        new CXMediaDatabaseHelper(app).getWritableDatabase().insert("video_request_media", null, uploaded);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static long at(int year, int month, int day, int hour) {
        return LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private File jpeg(String name) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private File mp4(String name) throws Exception {
        File file = folder.newFile(name);
        byte[] bytes = new byte[4096];
        System.arraycopy("\0\0\0\u0018ftypmp42".getBytes("ISO-8859-1"), 0, bytes, 0, 12);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static Map<String, Object> row(long id, File file, Long size, long taken, long added, Long duration) {
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.SIZE, size != null ? size : file.length());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        row.put(MediaStore.MediaColumns.DATE_ADDED, added);
        row.put(MediaStore.Video.VideoColumns.DURATION, duration);
        return row;
    }

    private CXMainActivity joinCall(boolean storagePermission) {
        AppRun.grantPermissionsAndEula();
        if (storagePermission) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        CXMainActivity activity = AppRun.start(server.getBaseUrl(), null).get();
        assertTrue(AppRun.runUntil(() -> activity.findViewById(R.id.edit_text_entered_code) != null));
        ((EditText) activity.findViewById(R.id.edit_text_entered_code)).setText("1234567");
        activity.findViewById(R.id.button_join).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXVideoFragment));
        return activity;
    }

    // The drawer's "upload existing media" entry
    private static void tapUploadEntry(CXMainActivity activity) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        View entry = drawer.getAdapter().getView(0, null, drawer);
        assertEquals(activity.getString(R.string.upload_existing_media), ((TextView) entry.findViewById(R.id.item_text)).getText());
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView openGrid(CXMainActivity activity) {
        tapUploadEntry(activity);
        return grid(activity);
    }

    private static RecyclerView grid(CXMainActivity activity) {
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXUploadMediaFragment));
        RecyclerView grid = activity.findViewById(R.id.recyclerViewList);
        assertTrue(AppRun.runUntil(() -> grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0));
        return grid;
    }

    private static View cell(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ItemStatus status(RecyclerView grid, int position) {
        return ((com.nornebex.videocollaboration.app.model.CXGridItem)
                ((CXUploadMediaFragment) AppRun.screen(CXMainActivity.sharedInstance)).itemList.get(position)).mediaContainer.getItemStatus();
    }

    private static void back(CXMainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void menu(CXMainActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the upload service Android would start for the last queued items
    private void runUploadService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        Robolectric.buildService(CXFileUploadService.class, intent).create().startCommand(0, 1);
    }

    // The user's answer to the last permission request, delivered the way Android delivers it
    private static void answerPermission(CXMainActivity activity, int result) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                android.app.Activity.RESULT_OK, answer);
    }

    private static View banner(CXMainActivity activity) {
        return activity.findViewById(R.id.connection_notifications_overlay);
    }

    @Test
    public void uploadEntryAsksForStoragePermission() {
        CXMainActivity activity = joinCall(false);

        tapUploadEntry(activity);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.permission_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(AppRun.screen(activity) instanceof CXVideoFragment);

        tapUploadEntry(activity);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(AppRun.screen(activity) instanceof CXVideoFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(AppRun.screen(activity) instanceof CXUploadMediaFragment);

        back(activity);
        assertTrue(AppRun.screen(activity) instanceof CXVideoFragment);
        Object lastRequest = shadowOf(activity).getLastRequestedPermission();
        tapUploadEntry(activity);
        assertTrue(AppRun.screen(activity) instanceof CXUploadMediaFragment);
        assertSame(lastRequest, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void gridShowsDeviceMediaNewestFirstUnderDateHeaders() {
        CXMainActivity activity = joinCall(true);
        RecyclerView grid = openGrid(activity);
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.loading_photos_and_videos), shadowOf(loading).getMessage().toString());
        assertFalse(loading.isShowing());

        assertEquals(7, grid.getAdapter().getItemCount());
        assertTrue(AppRun.runUntil(() -> ((ImageView) cell(grid, 1).findViewById(R.id.mediaImageView)).getDrawable() != null));
        String[] headers = {"March 5, 2024", null, null, "December 24, 2023", null, "December 20, 2023", null};
        String[] durations = {null, "", "1:02:05", null, "", null, "0:01:05"};
        for (int i = 0; i < headers.length; i++) {
            View cell = cell(grid, i);
            if (headers[i] != null) {
                assertEquals(headers[i], ((TextView) cell).getText().toString());
            } else {
                assertEquals(durations[i], ((TextView) cell.findViewById(R.id.videoLengthTextView)).getText().toString());
                assertNotNull(((ImageView) cell.findViewById(R.id.mediaImageView)).getDrawable());
            }
        }
        assertEquals(View.VISIBLE, cell(grid, 4).findViewById(R.id.uploadStatusImageView).getVisibility());
        assertEquals(View.GONE, cell(grid, 1).findViewById(R.id.uploadStatusImageView).getVisibility());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.upload_media), toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.select_media));

        back(activity);
        assertTrue(AppRun.screen(activity) instanceof CXVideoFragment);
    }

    @Test
    public void selectedItemsUploadToTheCall() {
        CXMainActivity activity = joinCall(true);
        RecyclerView grid = openGrid(activity);
        menu(activity, R.id.select_media);
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.upload_media));
        cell(grid, 1).performClick();
        cell(grid, 2).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        menu(activity, R.id.upload_media);
        assertTrue(AppRun.screen(activity) instanceof CXVideoFragment);
        assertEquals(ItemStatus.STATUS_QUEUED, CXCameraRollManager.getSharedInstance().mediaContainerArray.get(0).getItemStatus());
        assertTrue(AppRun.runUntil(() -> banner(activity).getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.uploads_in_progress) + " 2",
                ((TextView) activity.findViewById(R.id.connection_notification_text)).getText().toString());

        runUploadService();
        assertTrue(AppRun.runUntil(() -> banner(activity).getVisibility() == View.GONE));
        List<BackendServer.Upload> uploads = server.getUploads();
        assertEquals(2, uploads.size());
        assertEquals("photo", uploads.get(0).kind);
        assertEquals("new.jpg", uploads.get(0).fileName);
        assertEquals(photoNew.length(), uploads.get(0).length);
        assertEquals("video", uploads.get(1).kind);
        assertEquals("session-1234567", uploads.get(1).sessionId);
        for (CXMediaContainer item : CXCameraRollManager.getSharedInstance().mediaContainerArray.subList(0, 2)) {
            assertEquals(ItemStatus.STATUS_UPLOADED, item.getItemStatus());
            assertTrue(CXCameraRollManager.getSharedInstance().hasFileBeenUploaded(item.getData()));
        }
    }

    @Test
    public void tapOpensMediaViewer() {
        CXMainActivity activity = joinCall(true);
        RecyclerView grid = openGrid(activity);

        cell(grid, 1).performClick();
        assertTrue(AppRun.runUntil(() -> AppRun.screen(activity) instanceof CXMediaViewerFragment));
        ImageView image = activity.findViewById(R.id.media_viewer_image);
        assertTrue(AppRun.runUntil(() -> image.getDrawable() != null));
        assertEquals(View.GONE, activity.findViewById(R.id.media_viewer_video).getVisibility());
        back(activity);
        assertTrue(AppRun.screen(activity) instanceof CXUploadMediaFragment);

        RecyclerView again = grid(activity);
        cell(again, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VideoView video = activity.findViewById(R.id.media_viewer_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(videoNew.getAbsolutePath(), shadow.getVideoPath());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        back(activity);
        assertTrue(AppRun.screen(activity) instanceof CXUploadMediaFragment);
    }
}
