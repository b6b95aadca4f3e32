/*
 * Stands in for the platform's part under Robolectric for the tests and the Launch starter. It
 * links the machine's node binary as the app's libnode.so, opens the launcher activity, starts
 * whichever service the app requested and answers permission requests. It also finds the WebView,
 * its JavaScript bridge and the overlay. idleUntil drives the main looper in step with wall-clock
 * time, so background threads such as the Node server or an HTTP fetch progress between checks.
 */
package app.lorvalin.air;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Does Android's part for the tests and the start: package install, launcher, service start, page loads. */
final class Host {
    private Host() {}

    /** The package installer's part: nativeLibraryDir holds libnode.so, here the machine's node. */
    static void installNode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // lib sits beside files in the app's data dir, and ServerService looks there once
        // nativeLibraryDir points at it.
        File lib = new File(app.getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        // The first executable named node on PATH wins; the symlink lets ServerService run it
        // under the libnode.so name.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File node = new File(dir, "node");
            if (node.canExecute()) {
                Files.createSymbolicLink(new File(lib, "libnode.so").toPath(), node.toPath());
                app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
                return;
            }
        }
        throw new IllegalStateException("node not on PATH");
    }

    /** The launcher's part: the manifest's MAIN/LAUNCHER activity, created, started and resumed. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launch intent from the manifest targets whichever activity is declared as
        // launcher; setup then drives it through create, start, postCreate, resume and becoming
        // visible.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> cls = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(cls, launch).setup();
    }

    /** Starts the service that the app asked for, from its intent, as the manifest declares it. */
    @SuppressWarnings("unchecked")
    static ServiceController<ServerService> startRequestedService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow only records the app's service start; this takes that intent, maps it to the
        // declared class, and runs create plus one start command with flags 0 and start id 1.
        Intent svc = shadowOf(app).getNextStartedService();
        String name = app.getPackageManager().resolveService(svc, 0).serviceInfo.name;
        return Robolectric.buildService((Class<ServerService>) Class.forName(name), svc)
            .create().startCommand(0, 1);
    }

    /** The system's answer, granted or denied, to the activity's oldest pending permission request. */
    static void answerPermissions(MainActivity a, boolean granted) {
        // Permission requests appear as activities started for result, and this consumes the
        // oldest pending one, so a request made on launch must be answered before later ones.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application makes later permission checks pass, as they would
        // after a user's approval.
        if (granted) shadowOf(a.getApplication()).grantPermissions(names);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The object the page sees as window.__liziNative. */
    static MainActivity.NativeBridge bridge(MainActivity a) {
        return (MainActivity.NativeBridge) shadowOf(webView(a)).getJavascriptInterface("__liziNative");
    }

    /** The startup overlay that MainActivity lays over its WebView. */
    static TextView overlay(MainActivity a) {
        // Index 1 is the overlay because the WebView sits at index 0 of the same parent.
        return (TextView) ((ViewGroup) webView(a).getParent()).getChildAt(1);
    }

    static WebView webView(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Relies on the layout MainActivity builds: the content's first child is a container whose
        // first child is the WebView.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Idles the main looper, the WebView completing each page it loads, until done or timed out. */
    static boolean idleUntil(WebView web, BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Fires the page-started and page-finished client callbacks for the loaded URL once,
        // before the wait begins.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // The app's clock keeps pace with real time, so its delays and timeouts run as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            // The real sleep lets other threads advance, because idleFor only moves the looper's
            // clock; each round adds 50 ms of both.
            Thread.sleep(50);
        }
        // false means the timeout passed without done ever becoming true.
        return false;
    }

    static String read(File f) throws Exception {
        // A missing file reads as empty text instead of throwing.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }
}
