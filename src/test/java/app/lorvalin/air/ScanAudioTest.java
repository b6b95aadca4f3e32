/*
 * Tests scanAudio, the page's scan of MediaStore audio. It asks for READ_MEDIA_AUDIO when missing,
 * throttles repeat requests, and delivers its result both as the return value and through
 * window.__liziScanAudio. Setup answers the launch-time notification request and inserts six rows,
 * of which only b.mp3 and c.mp3 should survive. short.mp3 is the one row at 30000 ms, below the
 * 50000 and 60000 ms rows that are kept. The rest sit in Ringtones, Music/Android or a folder
 * named after the app's package.
 */
package app.lorvalin.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;

/** The page's local music scan, behind READ_MEDIA_AUDIO. */
@RunWith(RobolectricTestRunner.class)
public class ScanAudioTest {
    private static final String PERM = "android.permission.READ_MEDIA_AUDIO";
    private ActivityController<MainActivity> activity;
    private MainActivity a;
    private MainActivity.NativeBridge page;

    @Before
    public void launch() throws Exception {
        activity = Host.launch();
        a = activity.get();
        page = Host.bridge(a);
        Host.answerPermissions(a, true); // POST_NOTIFICATIONS, asked on start
        insert("Music/Rock/", "b.mp3", "Song", 60000);
        insert("Music/", "c.mp3", "", 50000);
        insert("Music/", "short.mp3", "Short", 30000);
        insert("Ringtones/", "ring.mp3", "Ring", 60000);
        insert("Music/Android/", "sys.mp3", "Sys", 60000);
        insert("Music/app.lorvalin.air/", "own.mp3", "Own", 60000);
    }

    @After
    public void stop() {
        activity.destroy();
    }

    @Test
    public void asksForPermissionThenDeliversScan() throws Exception {
        // Without the permission, the call returns status permission at once and starts the
        // request.
        assertEquals("{\"status\":\"permission\"}", page.scanAudio());
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(PERM, asked.requestedPermissions[0]);

        Host.answerPermissions(a, true);
        WebView web = Host.webView(a);
        // After a grant the scan runs asynchronously and arrives as script, so the test waits
        // until ok appears in the last evaluated script.
        Host.idleUntil(web, () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("ok"), 10000);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.__liziScanAudio&&window.__liziScanAudio("));
        // The argument is a JSON string literal holding the result; wrapping it in brackets lets
        // JSONArray unescape it before it is parsed as an object.
        JSONObject result = new JSONObject(new JSONArray("[" + js.substring(js.lastIndexOf("(") + 1, js.length() - 1) + "]").getString(0));
        assertEquals(2, result.getJSONArray("items").length());
    }

    @Test
    public void asksAgainOnlyAfter15sAndReportsDenial() {
        page.scanAudio();
        PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        // Exactly 15 s after the first request still falls inside the quiet window: status
        // permission comes back and no new request is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("{\"status\":\"permission\"}", page.scanAudio());
        assertSame(first, shadowOf(a).getLastRequestedPermission());
        // One more millisecond passes 15 s, so the next call asks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        page.scanAudio();
        assertNotSame(first, shadowOf(a).getLastRequestedPermission());

        Host.answerPermissions(a, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Denial is pushed to the page as status denied, with the JSON escaped as a string
        // argument.
        assertEquals("window.__liziScanAudio&&window.__liziScanAudio(\"{\\\"status\\\":\\\"denied\\\"}\")",
            shadowOf(Host.webView(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void scanKeepsMusicOutsideSystemAndOwnFolders() throws Exception {
        shadowOf(a.getApplication()).grantPermissions(PERM);
        JSONObject result = new JSONObject(page.scanAudio());
        // With the permission already granted, the result comes back synchronously as the return
        // value.
        assertEquals("ok", result.getString("status"));
        JSONArray items = result.getJSONArray("items");
        assertEquals(items.toString(), 2, items.length());
        for (int i = 0; i < 2; i++) {
            JSONObject o = items.getJSONObject(i);
            // folder is the relative path without its trailing slash and name is the title. The
            // placeholders <unknown> and <Unknown> become empty artist and album, and
            // DATE_MODIFIED 1700000001 seconds becomes mtime 1700000001000 ms.
            if (o.getString("path").endsWith(".mp3") && o.getString("folder").equals("Music/Rock")) {
                assertEquals("Song", o.getString("name"));
                assertEquals("", o.getString("artist"));
                assertEquals("", o.getString("album"));
                assertEquals(1700000001000L, o.getLong("mtime"));
            } else {
                // A blank title falls back to the display name without its extension: c.mp3 gives
                // c.
                assertEquals("c", o.getString("name"));
                assertEquals("Music", o.getString("folder"));
            }
        }
    }

    @Test
    public void failedQueryIsReportedAsError() throws Exception {
        shadowOf(a.getApplication()).grantPermissions(PERM);
        // A provider registered for the MediaStore authority whose query returns null makes the
        // scan fail.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] args, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] args) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] args) { return 0; }
        });
        // The failure is both returned and sent to the page.
        assertEquals("error", new JSONObject(page.scanAudio()).getString("status"));
        assertTrue(shadowOf(Host.webView(a)).getLastEvaluatedJavascript().contains("error"));
    }

    /**
     * Inserts one audio row through the content resolver; only path, file name, title and duration
     * differ between rows.
     */
    private void insert(String dir, String file, String title, int ms) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.RELATIVE_PATH, dir);
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, file);
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ARTIST, "<unknown>");
        v.put(MediaStore.Audio.Media.ALBUM, "<Unknown>");
        v.put(MediaStore.Audio.Media.DURATION, ms);
        v.put(MediaStore.Audio.Media.SIZE, 10);
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        v.put(MediaStore.Audio.Media.DATE_MODIFIED, 1700000001);
        Uri row = a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // The provider fills a blank title from the file name on insert; a later update can blank it.
        ContentValues blank = new ContentValues();
        blank.put(MediaStore.Audio.Media.TITLE, title);
        a.getContentResolver().update(row, blank, null, null);
    }
}
