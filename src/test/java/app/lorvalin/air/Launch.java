/*
 * Boots the whole app with a real Node. It installs node as libnode.so, launches the activity and
 * starts the service the activity asked for. It then waits for either the page at /m/ or the
 * overlay's startup-timeout text, and prints both logs.
 */
package app.lorvalin.air;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app in its host, Robolectric: `mvn -q test -Dtest=Launch` (README). Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Host.installNode();
        ActivityController<MainActivity> activity = Host.launch();
        ServiceController<ServerService> service = Host.startRequestedService();
        File files = activity.get().getFilesDir();
        WebView web = Host.webView(activity.get());
        try {
            Host.idleUntil(web, () -> {
                String url = shadowOf(web).getLastLoadedUrl();
                return url != null && url.endsWith("/m/")
                    || Host.overlay(activity.get()).getText().toString().startsWith("服务启动超时");
            }, 6 * 60 * 1000L);
            System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("--- boot.log\n" + Host.read(new File(files, "boot.log")));
            System.out.println("--- server.log\n" + Host.read(new File(files, "server.log")));
        } finally {
            service.destroy();
            activity.destroy();
        }
    }
}
