/*
 * Runs a queue of uploads on the main thread. Each start command parses one item or a JSON array
 * of items and appends them with the session id. uploadNext takes one item while no upload is
 * running, marks the matching item of the shared media list as uploading, and posts it. When the
 * answer arrives, onUploadFinished records the result, signals the call, lowers the queue count,
 * broadcasts the outcome and moves on to the next item. When the queue is empty the service stops.
 */
package com.nornebex.videocollaboration.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.flurry.android.FlurryAgent;
import com.nornebex.videocollaboration.app.beans.CXMediaContainer;
import com.nornebex.videocollaboration.app.beans.NullBean;
import com.nornebex.videocollaboration.app.beans.VideoCollaborationPhotoSimple;
import com.nornebex.videocollaboration.app.beans.XcrResponse;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.common.CXFlurryEvent;
import com.nornebex.videocollaboration.app.enums.ApiCall;
import com.opentok.android.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads local photos and videos to the current call, one at a time, with ApiService's
 * asynchronous file post. Started with an action, the media item(s) as JSON and the session id;
 * stops itself when its queue is empty.
 */
public class CXFileUploadService extends Service {

    private static final String TAG = "CXFileUploadService";

    public static final String ACTION_UPLOAD_FILE = "com.nornebex.action.UPLOAD_FILE";
    public static final String ACTION_UPLOAD_FILE_LIST = "com.nornebex.action.UPLOAD_FILE_LIST";
    /**
     * A single JSON object for ACTION_UPLOAD_FILE, and a JSON array of objects for
     * ACTION_UPLOAD_FILE_LIST.
     */
    public static final String EXTRA_MEDIA_CONTAINER_STRING = "com.nornebex.extra.MEDIA_CONTAINER_STRING";
    public static final String EXTRA_MEDIA_CURRENT_SESSION_ID = "com.nornebex.extra.MEDIA_CURRENT_SESSION_ID";
    /**
     * Sent once per finished item, with EXTRA_UPLOAD_SUCCESS as a boolean.
     */
    public static final String BROADCAST_UPLOAD_STATUS = "com.nornebex.broadcast.BROADCAST_UPLOAD_STATUS";
    public static final String EXTRA_UPLOAD_SUCCESS = "com.nornebex.extra.UPLOAD_SUCCESS";

    // Items waiting to be uploaded, each with the session it goes to
    private final ArrayDeque<Pair<CXMediaContainer, String>> queue = new ArrayDeque<>();
    /**
     * True from the start of a post until its answer arrives, so only one file uploads at a time.
     */
    private boolean uploading;
    /**
     * Updated on every start, so stopSelf with this id refers to the latest start command
     * received.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String sessionId = intent.getStringExtra(EXTRA_MEDIA_CURRENT_SESSION_ID);
        String json = intent.getStringExtra(EXTRA_MEDIA_CONTAINER_STRING);
        // On bad JSON the error is logged. Items of an array that came before the bad one are
        // already queued, and uploadNext still runs, so an idle service with an empty queue stops.
        try {
            if (ACTION_UPLOAD_FILE.equals(intent.getAction())) {
                queue.add(new Pair<>(new CXMediaContainer(new JSONObject(json)), sessionId));
            } else if (ACTION_UPLOAD_FILE_LIST.equals(intent.getAction())) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    queue.add(new Pair<>(new CXMediaContainer(array.getJSONObject(i)), sessionId));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable media item: " + json, e);
        }
        uploadNext();
        // The service is not restarted after being killed, so onStartCommand never sees a null
        // intent, and queued items are lost with the process.
        return START_NOT_STICKY;
    }

    private void uploadNext() {
        if (uploading) {
            return;
        }
        Pair<CXMediaContainer, String> next = queue.poll();
        if (next == null) {
            stopSelf(lastStartId);
            return;
        }
        uploading = true;

        // The status goes on the shared list's item so the grid sees it; if no path matches, the
        // parsed copy is used and the grid shows no change.
        CXMediaContainer item = findSharedItem(next.first);
        item.setItemStatus(CXMediaContainer.ItemStatus.STATUS_UPLOADING);
        // A null success leaves the Success key out of this start event.
        FlurryAgent.logEvent(CXFlurryEvent.FLURRY_EVENT_UPLOAD_STARTING, eventParams(item, null));

        Map<String, String> urlVars = new HashMap<>();
        urlVars.put("sessionId", next.second);
        // Photos and videos go to different calls with different reply data types; for either,
        // only the success flag is read.
        if (item.isPhoto()) {
            upload(ApiCall.COLLABORATION_PHOTO_NO_LOCATION_POST, item, urlVars, VideoCollaborationPhotoSimple.class);
        } else {
            upload(ApiCall.USER_VIDEO_POST, item, urlVars, NullBean.class);
        }
    }

    private <T extends Serializable> void upload(ApiCall call, final CXMediaContainer item, Map<String, String> urlVars,
                                                 Class<T> responseClass) {
        ApiService.getInstance().postFileFromStorage(this, call, item.getData(), urlVars, responseClass,
                new ApiService.ApiCallback<XcrResponse<T>>() {
                    @Override
                    public void call(XcrResponse<T> response) {
                        // A null response, or a null or false flag, counts as failure.
                        onUploadFinished(item, response != null && Boolean.TRUE.equals(response.getSuccess()));
                    }
                }, null);
    }

    // Runs on the main thread with the server's answer
    private void onUploadFinished(CXMediaContainer item, boolean success) {
        CXCameraRollManager manager = CXCameraRollManager.getSharedInstance();
        item.setItemStatus(success ? CXMediaContainer.ItemStatus.STATUS_UPLOADED
                : CXMediaContainer.ItemStatus.STATUS_UPLOAD_FAILED);
        FlurryAgent.logEvent(item.isPhoto() ? CXFlurryEvent.FLURRY_EVENT_UPLOAD_PHOTO : CXFlurryEvent.FLURRY_EVENT_UPLOAD_VIDEO,
                eventParams(item, success));

        if (success) {
            manager.addUploadedFile(item);
            // Tell the desk adjuster when the call is still connected
            Session session = CXAppConfig.getSharedInstance().getSession();
            if (session != null && CXAppConfig.getSharedInstance().getSessionConnected()) {
                session.sendSignal(item.isPhoto() ? CXAppConfig.SIGNAL_PICTURE_UPLOADED : CXAppConfig.SIGNAL_VIDEO_UPLOADED, "");
            }
        }

        // Lowered for failures too, since the item has left the queue either way.
        manager.decrementNumberOfItemsInQueue();
        Intent intent = new Intent(BROADCAST_UPLOAD_STATUS);
        intent.putExtra(EXTRA_UPLOAD_SUCCESS, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Cleared before uploadNext, which would otherwise return at its guard and leave the rest
        // of the queue waiting.
        uploading = false;
        uploadNext();
    }

    // The item of the shared media list with the same path, so the grid shows its status
    private static CXMediaContainer findSharedItem(CXMediaContainer item) {
        for (CXMediaContainer shared : CXCameraRollManager.getSharedInstance().mediaContainerArray) {
            // Compared by file path, and the first match wins.
            if (item.getData().equals(shared.getData())) {
                return shared;
            }
        }
        return item;
    }

    private static Map<String, String> eventParams(CXMediaContainer item, Boolean success) {
        Map<String, String> params = new HashMap<>();
        params.put("Type", item.isPhoto() ? "Photo" : "Video");
        params.put("Size", item.getSize());
        if (success != null) {
            params.put("Success", success.toString());
        }
        return params;
    }
}
