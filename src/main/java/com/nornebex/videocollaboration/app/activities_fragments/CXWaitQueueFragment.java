/*
 * Shows the user's place in a call queue and lets them leave the queue, join the call once it is
 * ready, or return to the code screen after the queue expires. When the view is created, it reads
 * the queue and company IDs from the shared CXAppConfig and starts a loop on one Handler.
 * pollApiRunnable asks the API for the queue position, and the reply callback updates the layouts
 * and posts the runnable again 15 seconds later. The leave, join, expired and back paths each
 * remove pending polls from that handler before CXMainActivity switches fragments. White-label
 * banner changes arrive through a local broadcast that is registered only between onResume and
 * onPause.
 */
package com.nornebex.videocollaboration.app.activities_fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.beans.NullBean;
import com.nornebex.videocollaboration.app.beans.QueueReturnBean;
import com.nornebex.videocollaboration.app.beans.SessionInfoBean;
import com.nornebex.videocollaboration.app.beans.XcrResponse;
import com.nornebex.videocollaboration.app.common.CXAppConfig;
import com.nornebex.videocollaboration.app.enums.ApiCall;
import com.nornebex.videocollaboration.app.services.ApiService;

import java.util.HashMap;
import java.util.Map;

public class CXWaitQueueFragment extends Fragment {
    private final ApiService apiService = ApiService.getInstance();

    private LinearLayout linearLayoutHowManyLeft;
    private LinearLayout linearLayoutWereReady;
    private LinearLayout linearLayoutExpired;
    private LinearLayout linearLayoutLeaveQueue;

    private TextView textViewNumberLeft;
    private TextView textViewNumberText;
    private Button buttonLeaveCallQueue;
    private Button buttonJoinCall;
    private Button buttonExpired;
    private ImageView bannerView;

    /**
     * Copied from CXAppConfig in onViewCreated and sent as decimal strings on each request, so an
     * ID of 42 becomes "42" through the "" + long concatenation.
     */
    private long queueID;
    private long compID;

    /**
     * Created with no arguments, so it is bound to the looper of the thread that constructs the
     * fragment. Every post and removeCallbacks goes through this one instance, which is why a
     * cancel here finds the pending poll.
     */
    private Handler handler = new Handler();

    /**
     * Delivers banner changes to updateAssets while registered, which is from onResume to onPause.
     */
    private BroadcastReceiver whiteLabelAssetsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAssets();
        }
    };

    /**
     * The next poll is scheduled only from the reply callback, so the 15-second gap counts from
     * each reply rather than running at a fixed rate.
     */
    private Runnable pollApiRunnable = new Runnable() {
        @Override
        public void run() {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("compId", "" + compID);
            parameters.put("queueId", "" + queueID);
            apiService.get(getActivity(), ApiCall.GET_QUEUE_POSITION_GET, parameters, QueueReturnBean.class, getQueuePositionGetCallback);
        }
    };

    /**
     * Checks the reply in a fixed order: an inactive-queue failure first, then the ready flag,
     * then the place in the queue.
     */
    private ApiService.ApiCallback<XcrResponse<QueueReturnBean>> getQueuePositionGetCallback = new ApiService.ApiCallback<XcrResponse<QueueReturnBean>>(){
        public void call(XcrResponse<QueueReturnBean> response){
            // A reply that arrives after the user left this screen ends polling.
            if (!isAdded()) {
                return;
            }
            if(response != null) {
                QueueReturnBean queueReturnBean = response.getData();

                // getMessage is read only when success is false, and the match ignores case
                // through toLowerCase. Returning here skips the repost at the end of the method,
                // so polling stops while the expired layout is shown.
                if (!response.getSuccess() && response.getMessage().toLowerCase().contains("not an active queue")) {
                    linearLayoutExpired.setVisibility(View.VISIBLE);
                    linearLayoutLeaveQueue.setVisibility(View.GONE);
                    linearLayoutWereReady.setVisibility(View.GONE);
                    textViewNumberLeft.setVisibility(View.GONE);
                    return;
                }

                if (queueReturnBean != null) {
                    // getIsReady is a Boolean, so the null check comes before unboxing. A ready
                    // reply takes precedence over any place in the queue that comes with it.
                    if (queueReturnBean.getIsReady() != null && queueReturnBean.getIsReady()) {
                        linearLayoutHowManyLeft.setVisibility(View.GONE);
                        linearLayoutWereReady.setVisibility(View.VISIBLE);
                        // The sound and the vibration each have their own try, so a failure in one
                        // does not skip the other or the repost below. RingtoneManager.getRingtone
                        // can return null, and the play call then throws inside this try.
                        try {
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
                            r.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                            // Vibrator patterns alternate off and on times in milliseconds,
                            // starting with a delay. These eight values give four 250 ms buzzes
                            // separated by 250 ms pauses, about 2 s in all. A repeat index of -1
                            // plays the pattern once.
                            long[] pattern = {250, 250, 250, 250, 250, 250, 250, 250};
                            v.vibrate(pattern, -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (queueReturnBean.getPlaceInQueue() != null) {
                        // A place of 3 shows "3" together with its label text. A place of 0 or
                        // less hides the label and shows the youre_next string instead.
                        if (queueReturnBean.getPlaceInQueue() > 0) {
                            textViewNumberLeft.setText(queueReturnBean.getPlaceInQueue().toString());
                            textViewNumberLeft.setVisibility(View.VISIBLE);
                            textViewNumberText.setVisibility(View.VISIBLE);
                        } else {
                            textViewNumberText.setVisibility(View.GONE);
                            textViewNumberLeft.setText(getActivity().getResources().getString(R.string.youre_next));
                            textViewNumberLeft.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // Runs after every poll on this screen except the "not an active queue" case, so
            // polling repeats every 15 s even on a null response. While ready, each poll plays the
            // sound and vibrates again.
            handler.postDelayed(pollApiRunnable, 15000);
        }
    };

    /**
     * Disabling the button blocks repeated abandon posts. The queue ID is zeroed at once, before
     * any reply arrives, and polling keeps running until the callback calls
     * removeQueueCodeFromSettings.
     */
    private View.OnClickListener buttonLeaveCallQueueOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            buttonLeaveCallQueue.setEnabled(false);
            Map<String, String> parameters = new HashMap<>();
            parameters.put("queueId", "" + queueID);
            apiService.post(getActivity(), ApiCall.ABANDON_CALL_QUEUE_POST, null, parameters, NullBean.class, abandonCallQueuePostCallBack);
            CXAppConfig.getSharedInstance().setQueueID(0);
        }
    };

    /**
     * The button stays disabled while the request is in flight. It is re-enabled only when a
     * non-null reply carries no session data and is not a timer-expired failure.
     */
    private View.OnClickListener buttonJoinCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            buttonJoinCall.setEnabled(false);
            Map<String, String> parameters = new HashMap<>();
            parameters.put("queueId", "" + queueID);
            apiService.get(getActivity(), ApiCall.CALL_READY_GET, parameters, SessionInfoBean.class, callReadyGetCallBack);
        }
    };

    /**
     * Ignores the reply's contents, so even a null or failed reply clears the stored queue
     * settings and returns to the conference code screen.
     */
    private ApiService.ApiCallback<XcrResponse<NullBean>> abandonCallQueuePostCallBack = new ApiService.ApiCallback<XcrResponse<NullBean>>(){
        public void call(XcrResponse<NullBean> response){
            removeQueueCodeFromSettings();
            ((CXMainActivity)getActivity()).launchConferenceCodeFragment();
        }
    };

    private ApiService.ApiCallback<XcrResponse<SessionInfoBean>> callReadyGetCallBack = new ApiService.ApiCallback<XcrResponse<SessionInfoBean>>(){
        public void call(XcrResponse<SessionInfoBean> response){
            if(response != null) {

                // A failed response whose message contains "timer expired" shows the expired
                // layout and ends polling. The join button stays disabled.
                if (!response.getSuccess() && response.getMessage().toLowerCase().contains("timer expired")) {
                    handler.removeCallbacks(pollApiRunnable);
                    linearLayoutExpired.setVisibility(View.VISIBLE);
                    linearLayoutLeaveQueue.setVisibility(View.GONE);
                    linearLayoutWereReady.setVisibility(View.GONE);
                    textViewNumberLeft.setVisibility(View.GONE);
                    return;
                }

                // On success, polling is stopped and every session value is stored in CXAppConfig
                // before launchVideoFragment is called.
                SessionInfoBean sessionInfoBean = response.getData();
                if (sessionInfoBean != null) {
                    removeQueueCodeFromSettings();
                    handler.removeCallbacks(pollApiRunnable);

                    CXAppConfig.getSharedInstance().setSessionID(sessionInfoBean.getSessionId());
                    CXAppConfig.getSharedInstance().setToken(sessionInfoBean.getToken());
                    CXAppConfig.getSharedInstance().setApiKey(sessionInfoBean.getApiKey().toString());
                    CXAppConfig.getSharedInstance().setPipSetting(sessionInfoBean.getAdjusterPip());
                    CXAppConfig.getSharedInstance().setVideoCollaborationID(sessionInfoBean.getVideoCollaborationId());
                    CXAppConfig.getSharedInstance().setAllowRemoteControl(sessionInfoBean.getAllowRemoteControl());
                    CXAppConfig.getSharedInstance().setVideoResolution(sessionInfoBean.getInitialVideoResolution());
                ((CXMainActivity) getActivity()).launchVideoFragment();
                } else {
                    buttonJoinCall.setEnabled(true);
                }
            }
        }
    };

    /**
     * Clears the stored queue state and cancels polling, then leaves for the conference code
     * screen.
     */
    private View.OnClickListener buttonExpiredOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            removeQueueCodeFromSettings();
            ((CXMainActivity)getActivity()).launchConferenceCodeFragment();
        }
    };

    /**
     * Runs the banner update on the UI thread. The bannerView null check covers onResume after
     * onViewCreated has returned early: the view exists then, but bannerView was never assigned.
     */
    private void updateAssets() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CXAppConfig.getSharedInstance().getBannerImageDrawable() != null && bannerView != null) {
                    bannerView.setImageDrawable(CXAppConfig.getSharedInstance().getBannerImageDrawable());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cx_wait_queue_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A value of -1 for either ID navigates away before any view lookup or listener setup, and
        // polling never starts, so every view field stays null.
        queueID = CXAppConfig.getSharedInstance().getQueueID();
        compID = CXAppConfig.getSharedInstance().getCompID();

        if(queueID == -1 || compID == -1){
            ((CXMainActivity)getActivity()).launchConferenceCodeFragment();
            return;
        }

        linearLayoutHowManyLeft = view.findViewById(R.id.linear_layout_how_many_left);
        linearLayoutWereReady = view.findViewById(R.id.linear_layout_were_ready);
        linearLayoutExpired = view.findViewById(R.id.linear_layout_expired);
        linearLayoutLeaveQueue = view.findViewById(R.id.linear_layout_leave_queue);
        textViewNumberLeft = view.findViewById(R.id.text_view_number_left);
        textViewNumberText = view.findViewById(R.id.text_view_number_text);
        buttonLeaveCallQueue = view.findViewById(R.id.button_leave_call_queue);
        buttonJoinCall = view.findViewById(R.id.button_join_call);
        buttonExpired = view.findViewById(R.id.button_expired);
        bannerView = view.findViewById(com.xactware.onexperience.R.id.banner_image);

        if(CXAppConfig.getSharedInstance().getBannerImageDrawable() != null){
            bannerView.setImageDrawable(CXAppConfig.getSharedInstance().getBannerImageDrawable());
        }
        buttonLeaveCallQueue.setOnClickListener(buttonLeaveCallQueueOnClickListener);
        buttonJoinCall.setOnClickListener(buttonJoinCallOnClickListener);
        buttonExpired.setOnClickListener(buttonExpiredOnClickListener);

        // A zero delay runs the first poll on the handler's next pass rather than inside
        // onViewCreated.
        handler.postDelayed(pollApiRunnable, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Locks the hosting activity to portrait as soon as the fragment is attached.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume(){
        super.onResume();
        if (getView() == null) {
            return;
        }

        // The root view has to be focusable and focused to receive key events, otherwise the
        // back-key listener below never fires.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-up event is handled, so one press of back triggers goBack once even
                // though both down and up are delivered.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    goBack();
                    return true;
                }

                return false;
            }
        });

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(whiteLabelAssetsChangedReceiver,
                new IntentFilter(CXAppConfig.BROADCAST_WHITE_LABEL_ASSETS_UPDATED));
        updateAssets();

    }

    @Override
    public void onPause(){
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so a later resume does not
        // register the receiver twice.
        if (whiteLabelAssetsChangedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(whiteLabelAssetsChangedReceiver);
        }
    }

    /**
     * Stops polling and returns to the user form. Unlike the other exits, it does not clear the
     * stored queue IDs or tell the server.
     */
    private void goBack(){
        handler.removeCallbacks(pollApiRunnable);
        ((CXMainActivity)getActivity()).launchUserFormFragment();
    }

    /**
     * Zeroes both stored IDs, clears the stored queue code (the code screen would submit it again
     * as soon as it opens) and cancels any poll still waiting on the handler.
     */
    private void removeQueueCodeFromSettings(){
        CXAppConfig.getSharedInstance().setConferenceCode("");
        CXAppConfig.getSharedInstance().setQueueID(0);
        CXAppConfig.getSharedInstance().setCompID(0);
        handler.removeCallbacks(pollApiRunnable);
    }
}
