// Stand-in for Google Play services' client (play-services-base): the served client only talks to
// the Google Play services app, which no host here has. Connecting needs nothing, so it always
// succeeds; the location work is done with Android's LocationManager (see LocationServices).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        // Never called here: connecting cannot fail.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The api is ignored and build needs none, whereas Play services' build throws when no API
         * was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    // Connects later on the main looper, then reports onConnected, as the real client does.
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    // Location updates requested through this client stop with it (see FusedLocationProviderApi).
    public void disconnect() {
        connecting = false;
        connected = false;
    }
}
