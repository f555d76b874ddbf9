/*
 * Test helper: starts ReadersRoom as its users do, on a device with the Google Maps app and Play
 * services installed, switches its tabs and waits for background work to show.
 */
package ua.zp.zounb.readersroom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import library.LibraryServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class App {
    static final String MAPS = "com.google.android.apps.maps";
    static final String PLAY_SERVICES = "com.google.android.gms";

    /** The last started ReadersRoom's lifecycle, for a screen that covers it and ends. */
    static ActivityController<ReadersRoom> controller;

    static ReadersRoom start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), ReadersRoom.class));
    }

    static ReadersRoom start(Intent intent) {
        install(MAPS, true);
        install(PLAY_SERVICES, true);
        controller = Robolectric.buildActivity(ReadersRoom.class, intent).setup();
        idle();
        return controller.get();
    }

    static void install(String pkg, boolean signed) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        if (signed) info.signatures = new Signature[] {new Signature("0a0b")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Shows tab n, as a tap on its header does, and answers its activity. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T tab(ReadersRoom rr, int n) {
        rr.tabHost.setCurrentTab(n);
        idle();
        return (T) rr.getCurrentActivity();
    }

    /** Taps a dialog's button; the dialog handles the tap through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idle();
            SystemClock.sleep(10);
        }
    }

    static LibraryServer server() throws Exception {
        return server(Paths.get("stubs/data"));
    }

    static LibraryServer server(Path data) throws Exception {
        return LibraryServer.start(data, 80);
    }
}
