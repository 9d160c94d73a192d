/*
 * Checks that starting the app against an address where nothing listens ends in the
 * network_required toast.
 */
package com.nornebex.videocollaboration.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutServerShowsNetworkRequired() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket at once leaves that port with
        // nothing listening, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppRun.start("http://127.0.0.1:" + closedPort + "/", null);

        // Waits for any toast, then checks that it is the network message.
        assertTrue(AppRun.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.network_required), ShadowToast.getTextOfLatestToast());
    }
}
