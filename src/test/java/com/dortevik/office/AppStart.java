/*
 * Starts a local API server and points the API client at it. It registers the SipService binder so
 * the app can bind to it, launches the splash screen, lets its timer run, and opens the activity
 * it starts. It then draws that screen to target/start-screen.png. The finally block stops the
 * server even when a launch step throws.
 */
package com.dortevik.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.sip.service.SipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: runs the app as Robolectric hosts it and does the host's part only.
 * Run it with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The business phone service's stand-in, on this machine only.
        ApiServer server = ApiServer.start(0);
        try {
            // Robolectric has created OomaMobileApp from the manifest.
            Application app = RuntimeEnvironment.getApplication();
            // The port is read back from the running server, so the client's base URI must be set
            // before any activity makes a call.
            OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + server.getPort());

            // The host hands the real SipService binder to bindService.
            SipService sipService = Robolectric.buildService(SipService.class).create().get();
            // Without this binding, bindService in the app would get no binder from Robolectric.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, SipService.class), sipService.onBind(new Intent(app, SipService.class)));

            // Launch the launcher activity, let its timer run and follow the activity it starts.
            Activity splash = Robolectric.buildActivity(OomaSplash.class).setup().get();
            System.out.println("Screen: " + splash.getClass().getSimpleName());
            // The main looper is paused, so the splash's delayed work runs only when its clock is
            // moved on by three seconds.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            // The started class is built with the very intent the splash sent, so its extras reach
            // the new screen.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Runs work the new screen posted while setting up, so its views are laid out before
            // drawing.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen reached: " + screen.getClass().getSimpleName());

            View root = screen.getWindow().getDecorView();
            // The bitmap matches the decor view's laid-out size, and native graphics mode makes
            // the drawing produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
