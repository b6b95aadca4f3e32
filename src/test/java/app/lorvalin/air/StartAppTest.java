/*
 * Tests the path from MainActivity to a WebView showing /m/. The first test runs the real service
 * and Node, reading the port Node writes to code/.port. The other tests write the port of a JDK
 * HttpServer stub into that file to exercise how the activity polls it. The controllers are shared
 * fields that stop() destroys after each test, and a test nulls a field it has already destroyed
 * itself.
 */
package app.lorvalin.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Launcher → ServerService → assets → Node serving → WebView at /m/. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    private ActivityController<MainActivity> activity;
    private ServiceController<ServerService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
        if (activity != null) activity.destroy();
    }

    @Test
    public void launcherStartsServerAndShowsMobilePage() throws Exception {
        Host.installNode();
        activity = Host.launch();
        MainActivity a = activity.get();
        WebView web = Host.webView(a);
        View overlay = Host.overlay(a);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay is checked before the service starts, so it must be visible while no server
        // exists yet.
        service = Host.startRequestedService();

        // The overlay going away is the sign that the page loaded; the wait is bounded at 30 s.
        assertTrue(Host.idleUntil(web, () -> overlay.getVisibility() == View.GONE, 30000));
        File files = a.getFilesDir();
        int port = Integer.parseInt(Host.read(new File(files, "code/.port")).trim());
        // The loaded URL must be built from the same port that the server wrote to the file.
        assertEquals("http://127.0.0.1:" + port + "/m/", shadowOf(web).getLastLoadedUrl());
        String boot = Host.read(new File(files, "boot.log"));
        assertTrue(boot, boot.contains("SERVER_READY port=" + port));
        assertTrue(boot, boot.contains("WEBVIEW_LOADED"));
        assertTrue(new File(files, ".asset_version").isFile());
        assertTrue(Host.read(new File(files, "server.log")).contains("listening"));

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/m/").openConnection();
        String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(page.contains("__liziMediaCommand") && page.contains("__liziPhoneBack"));
    }

    @Test
    public void pollsPastBadPortsAndServerErrorsThenTimesOut() throws Exception {
        // The stub on fixed port 1024 answers 200, so a null URL for it shows the port value
        // itself is refused rather than the reply; the other stub takes a free port and answers
        // 503.
        HttpServer low = serve(1024, 200, () -> {}), failing = serve(0, 503, () -> {});
        try {
            activity = Host.launch();
            MainActivity a = activity.get();
            WebView web = Host.webView(a);
            File port = new File(a.getFilesDir(), "code/.port");
            port.getParentFile().mkdirs();
            for (HttpServer s : new HttpServer[] { low, failing }) {
                Files.write(port.toPath(), ("" + s.getAddress().getPort()).getBytes());
                // A real 1.5 s pause lets the background probe hit the stub before the main looper
                // is idled to deliver any result.
                Thread.sleep(1500);
                shadowOf(Looper.getMainLooper()).idle();
                assertNull(shadowOf(web).getLastLoadedUrl());
            }
            // Moves the main looper's clock ahead five minutes so the startup timeout fires
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            TextView overlay = Host.overlay(a);
            // After the timeout, the overlay must show the timeout message and no URL may ever
            // have been loaded.
            assertTrue(Host.idleUntil(web, () -> overlay.getText().toString().startsWith("服务启动超时"), 5000));
            assertNull(shadowOf(web).getLastLoadedUrl());
        } finally {
            low.stop(0);
            failing.stop(0);
        }
    }

    @Test
    public void destroyedWhileProbingLoadsNothing() throws Exception {
        // probed signals that the stub received the request; answer holds the reply back until the
        // activity is gone.
        CountDownLatch probed = new CountDownLatch(1), answer = new CountDownLatch(1);
        HttpServer slow = serve(0, 200, () -> {
            probed.countDown();
            try { answer.await(); } catch (InterruptedException ignored) {}
        });
        try {
            activity = Host.launch();
            WebView web = Host.webView(activity.get());
            File port = new File(activity.get().getFilesDir(), "code/.port");
            port.getParentFile().mkdirs();
            Files.write(port.toPath(), ("" + slow.getAddress().getPort()).getBytes());
            assertTrue(probed.await(5, TimeUnit.SECONDS));
            // Nulling the field keeps stop() from destroying the activity a second time.
            activity.destroy();
            activity = null;
            // The reply is released only after destruction, and the sleep plus idle let any late
            // callback run so the assertion can see it did nothing.
            answer.countDown();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(web).getLastLoadedUrl());
        } finally {
            // Counted again here so the handler thread is not left blocked if an assertion fails
            // earlier; a second countDown has no effect.
            answer.countDown();
            slow.stop(0);
        }
    }

    /** Answers every request with status, after running beforeAnswer. */
    private static HttpServer serve(int port, int status, Runnable beforeAnswer) throws Exception {
        // Port 0 binds a free port and backlog 0 uses the system default; a length of -1 in the
        // handler sends headers with no body.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", x -> {
            beforeAnswer.run();
            x.sendResponseHeaders(status, -1);
            x.close();
        });
        s.start();
        return s;
    }
}
