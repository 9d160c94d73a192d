// Stand-in for the OpenTok SDK's Session (com.opentok.android): the served SDK lacks its v3 classes and
// native media engine, so no session can be made here. This one connects to nothing: connect and
// subscribe report success later on the main looper, sent signals are logged and kept in sentSignals;
// a run plays the server's archive events with archiveStarted and archiveStopped.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    private static final String TAG = "OpenTokSession";

    /**
     * Only onConnected and onDisconnected are ever called here; OpenTok also reports other
     * parties' streams and errors.
     */
    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
        void onError(Session session, OpentokError error);
    }

    /**
     * Nothing here calls the signal listener, so no signal is ever received.
     */
    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);
        void onArchiveStopped(Session session, String id);
    }

    /** Every signal sent, as {type, data}, oldest first. */
    public final List<String[]> sentSignals = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private ArchiveListener archiveListener;
    private Connection connection;
    private boolean disconnected;

    public Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
        Log.d(TAG, "new session apiKey=" + apiKey + " sessionId=" + sessionId);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    public void setArchiveListener(ArchiveListener listener) {
        archiveListener = listener;
    }

    /** Own connection, set once connected; null before. */
    public Connection getConnection() {
        return connection;
    }

    public void connect(String token) {
        Log.d(TAG, "connect token=" + token);
        handler.post(() -> {
            if (disconnected) return;
            // Always succeeds whatever the token, with null data, whereas OpenTok rejects a bad
            // token and takes the data from it.
            connection = new Connection(UUID.randomUUID().toString(), null);
            if (sessionListener != null) sessionListener.onConnected(this);
        });
    }

    /** Starts the publisher's capturer at once and reports its stream later. */
    public void publish(PublisherKit publisher) {
        // Unlike OpenTok, there is no connected check, so the stream's connection may be null.
        publisher.startCapturing();
        handler.post(() -> {
            if (publisher.listener != null) {
                publisher.listener.onStreamCreated(publisher, new Stream(UUID.randomUUID().toString(), connection, true));
            }
        });
    }

    public void unpublish(PublisherKit publisher) {
        if (publisher != null) publisher.stopCapturing();
    }

    public void subscribe(SubscriberKit subscriber) {
        subscribers.add(subscriber);
        handler.post(() -> {
            if (subscribers.contains(subscriber) && subscriber.subscriberListener != null) {
                subscriber.subscriberListener.onConnected(subscriber);
            }
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
        subscribers.remove(subscriber);
    }

    public void sendSignal(String type, String data) {
        Log.d(TAG, "sendSignal type=" + type + " data=" + data);
        sentSignals.add(new String[]{type, data});
    }

    /** The server's archive events, reported later on the main looper to the archive listener. */
    public void archiveStarted(String id, String name) {
        handler.post(() -> {
            if (archiveListener != null) archiveListener.onArchiveStarted(this, id, name);
        });
    }

    public void archiveStopped(String id) {
        handler.post(() -> {
            if (archiveListener != null) archiveListener.onArchiveStopped(this, id);
        });
    }

    public void disconnect() {
        disconnected = true;
        subscribers.clear();
        connection = null;
        final SessionListener listener = sessionListener;
        if (listener != null) handler.post(() -> listener.onDisconnected(this));
    }
}
