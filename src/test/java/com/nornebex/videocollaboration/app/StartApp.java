/*
 * Runs the app once for looking at rather than asserting: it starts a local BackendServer,
 * optionally grants permissions and the EULA, launches CXMainActivity with an optional deep link,
 * runs it for a set time and saves a PNG of the screen.
 */
package com.nornebex.videocollaboration.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.nornebex.videocollaboration.app.activities_fragments.CXMainActivity;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: `mvn test -Dtest=StartApp [-Dcode=CONFERENCE_CODE] [-Dgranted] [-Dseconds=N]`. Starts the
 * backend stand-in, points the app's host setting at it, launches CXMainActivity from the manifest
 * (with the code as deep-link data when given; -Dgranted: permissions and EULA granted on an earlier
 * run), lets it run and writes a PNG of the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Caller-given file locations are kept; otherwise they default to the stubs files.
        System.setProperty("firebase.database.file", System.getProperty("firebase.database.file", "stubs/firebase-data.json"));
        System.setProperty("firebase.storage.dir", System.getProperty("firebase.storage.dir", "stubs/firebase-storage"));
        BackendServer server = new BackendServer();
        server.start();
        if (System.getProperty("granted") != null) {
            AppRun.grantPermissionsAndEula();
        }
        String code = System.getProperty("code");
        // The code travels as the ConferenceCode query parameter of the link.
        Uri link = code == null ? null : Uri.parse("https://link.host.example/start?ConferenceCode=" + code);
        CXMainActivity activity = AppRun.start(server.getBaseUrl(), link).get();
        // Runs for five seconds of real time unless -Dseconds says otherwise.
        long seconds = Long.getLong("seconds", 5);
        long end = System.currentTimeMillis() + seconds * 1000;
        AppRun.runUntil(() -> System.currentTimeMillis() > end);

        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view so the whole window is drawn; native graphics mode
        // gives it real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Written to -Dscreen if set, or to target/screen.png.
        File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
        server.stop();
    }
}
