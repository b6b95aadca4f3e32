/*
 * Checks the media notification MainActivity builds from the page's now-playing JSON. The tests
 * cover its title, text, three transport actions and session token, per-track artwork fetched from
 * a local HTTP server, and malformed JSON leaving the display unchanged. They also check commands
 * returned to the page as JavaScript and updates still queued at destroy. Each test feeds
 * updateMedia through the page bridge, then idles the main looper where that update runs, and
 * reads the notification under id 19546.
 */
package app.lorvalin.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What plays shows in the system media controls, whose buttons reach the page. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private ActivityController<MainActivity> activity;
    private MainActivity.NativeBridge page;
    private WebView web;
    private NotificationManager nm;

    @Before
    public void launch() throws Exception {
        activity = Host.launch();
        page = Host.bridge(activity.get());
        web = Host.webView(activity.get());
        nm = activity.get().getSystemService(NotificationManager.class);
    }

    @After
    public void stop() {
        if (activity != null) activity.destroy();
    }

    @Test
    public void nowPlayingShowsInMediaNotification() {
        // The middle action is play/pause, and its label follows playing: 暂停 while true, 播放 while
        // false.
        update("{\"title\":\"One\",\"artist\":\"A\",\"album\":\"X\",\"playing\":true,\"duration\":200000}");
        Notification n = notification();
        assertEquals("One", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
        assertEquals("暂停", n.actions[1].title);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class));

        update("{\"title\":\"Two\",\"artist\":\"B\",\"playing\":false}");
        assertEquals("Two", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("播放", notification().actions[1].title);
        assertTrue(page.mediaDiag(), page.mediaDiag().endsWith("曲目有"));

        // A title of only whitespace with an empty artist counts as no track: the notification is
        // cancelled even though an album is given, and mediaDiag ends in 曲目无.
        update("{\"title\":\" \",\"artist\":\"\",\"album\":\"X\"}");
        assertNull(shadowOf(nm).getNotification(19546));
        assertTrue(page.mediaDiag(), page.mediaDiag().endsWith("曲目无"));
    }

    @Test
    public void artIsFetchedPerTrackAndBadJsonKeepsState() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        AtomicInteger fetches = new AtomicInteger();
        CountDownLatch slow = new CountDownLatch(1);
        // Port 0 picks a free port. Each request counts as one fetch, and a path ending in 4
        // blocks until the latch opens, standing for a slow download.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            fetches.incrementAndGet();
            if (x.getRequestURI().getPath().endsWith("4")) {
                try { slow.await(); } catch (InterruptedException ignored) {}
            }
            x.sendResponseHeaders(200, png.length);
            x.getResponseBody().write(png);
            x.close();
        });
        server.start();
        String art = "http://127.0.0.1:" + server.getAddress().getPort() + "/art";
        try {
            update("{\"title\":\"One\",\"album\":\"X\",\"art\":\"" + art + "1\"}");
            assertTrue(Host.idleUntil(web, () -> notification().getLargeIcon() != null, 10000));
            Icon first = notification().getLargeIcon();
            // The same title and album with a new artist and art URL stays the same track, so no
            // second request is made and the cached bitmap is reused.
            update("{\"title\":\"One\",\"album\":\"X\",\"artist\":\"New\",\"art\":\"" + art + "2\"}");
            assertEquals(1, fetches.get());
            assertSame(first.getBitmap(), notification().getLargeIcon().getBitmap());

            update("{\"title\":\"Two\",\"album\":\"X\",\"art\":\"" + art + "3\"}");
            // A new title triggers a fresh fetch, bringing the count to 2.
            assertTrue(Host.idleUntil(web, () -> fetches.get() == 2, 10000));

            // Unparseable JSON leaves the last good state on show.
            update("{not json");
            assertEquals("Two", notification().extras.getString(Notification.EXTRA_TITLE));

            // A new track without art, while the previous track's fetch still runs, shows none.
            update("{\"title\":\"Three\",\"album\":\"X\",\"art\":\"" + art + "4\"}");
            // Waiting for count 3 makes sure the slow request reached the server before the next
            // track replaces it.
            assertTrue(Host.idleUntil(web, () -> fetches.get() == 3, 10000));
            update("{\"title\":\"Four\",\"album\":\"X\"}");
            slow.countDown();
            // Releasing the slow response after Four arrived must not put Three's art on Four, so
            // no icon may appear within 2000 ms.
            assertFalse(Host.idleUntil(web, () -> notification().getLargeIcon() != null, 2000));
        } finally {
            // Opening the latch again releases a handler still blocked on it before the server
            // stops.
            slow.countDown();
            server.stop(0);
        }
    }

    @Test
    public void buttonsAndSessionSendCommandsToPage() throws Exception {
        update("{\"title\":\"One\",\"artist\":\"A\",\"playing\":true}");
        Notification n = notification();
        String[] expected = { "prev", "pause", "next" };
        for (int i = 0; i < 3; i++) {
            n.actions[i].actionIntent.send();
            // Each action's PendingIntent ends in a guarded call to window.__liziMediaCommand with
            // the command name quoted as a JSON string, in the order prev, pause, next.
            assertEquals("window.__liziMediaCommand&&window.__liziMediaCommand(\"" + expected[i] + "\")", lastJs());
        }
        update("{\"title\":\"One\",\"artist\":\"A\",\"playing\":false}");
        notification().actions[1].actionIntent.send();
        assertTrue(lastJs().endsWith("(\"play\")"));

        // What the system does for the lock screen and headset: the session's callback binder.
        Object cb = field(field(field(activity.get(), MainActivity.class, "media"), MediaBridge.class, "session"),
            MediaSession.class, "mCbStub");
        // The callback stub reached through MainActivity.media and MediaBridge.session takes a
        // seek the way a system controller sends it; position 90000 reaches the page as
        // seek:90000.
        cb.getClass().getMethod("onSeekTo", String.class, int.class, int.class, long.class)
            .invoke(cb, "com.android.systemui", 0, 0, 90000L);
        assertTrue(lastJs().endsWith("(\"seek:90000\")"));
    }

    @Test
    public void updateQueuedAtDestroyIsDropped() {
        // The art URL would start a fetch, but destroy runs before the looper handles the queued
        // update, so no notification is ever posted.
        page.updateMedia("{\"title\":\"One\",\"art\":\"http://127.0.0.1/a\"}");
        activity.destroy();
        activity = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(19546));
    }

    /**
     * Reads a private field declared on cls itself, so a field from a superclass must name its
     * declaring class.
     */
    private static Object field(Object o, Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void update(String json) {
        page.updateMedia(json);
        // updateMedia queues its work on the main looper; idling runs it before the caller
        // inspects the notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // Fails the test when nothing is posted under that id.
        Notification n = shadowOf(nm).getNotification(19546);
        assertNotNull(n);
        return n;
    }

    private String lastJs() {
        // PendingIntent sends and session callbacks arrive through the main looper, so it is idled
        // before the last evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}
