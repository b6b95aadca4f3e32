/*
 * Drives MainActivity's page bridge and WebView clients directly. The tests cover openExternal's
 * link filter, version, tablet detection and orientation requests, and the file chooser round
 * trip. They also cover the back key that asks the page first, the dialog after notification
 * permission is denied, and recovery from a lost renderer. Launch requests POST_NOTIFICATIONS at
 * once, so tests that read later activity results first answer or clear that request.
 */
package app.lorvalin.air;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Links, device info, file upload, back key, notification permission, renderer loss. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private ActivityController<MainActivity> activity;
    private MainActivity a;
    private MainActivity.NativeBridge page;
    private WebView web;

    @Before
    public void launch() throws Exception {
        activity = Host.launch();
        a = activity.get();
        page = Host.bridge(a);
        web = Host.webView(a);
    }

    @After
    public void stop() {
        activity.destroy();
    }

    @Test
    public void openExternalOpensOnlyWebLinksWithHost() {
        shadowOf(a).clearNextStartedActivities(); // the permission request made on start
        // Surrounding spaces are trimmed before parsing, and the https link with a host opens as
        // an ACTION_VIEW intent.
        page.openExternal(" https://example.com/a?b=1 ");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/a?b=1"), view.getData());
        // Another scheme, javascript:, blank text, an https URL without host and null are all
        // ignored without starting anything.
        for (String bad : new String[] { "ftp://example.com/f", "javascript:alert(1)", " ", "https:///x", null }) {
            page.openExternal(bad);
        }
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void deviceInfoAndOrientation() {
        assertEquals("1.0", page.version());
        assertFalse(page.isTablet());
        // The activity starts locked to portrait; landscape and auto map to the landscape and
        // unspecified orientations.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        page.setOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        page.setOrientation("auto");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        // isTablet reads the current configuration, so switching to a 600dp smallest width flips
        // it without a relaunch.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertTrue(page.isTablet());
    }

    @Test
    public void fileChooserHandsPicksToPage() {
        Host.answerPermissions(a, true); // POST_NOTIFICATIONS, asked on start
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> page = got::add;
        Uri one = Uri.parse("content://files/1"), two = Uri.parse("content://files/2");

        // Returning true tells the WebView that the app keeps the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(web, page, null));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A single pick in the intent's data arrives as a one-element array.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[] { one }, got.get(0));

        chrome.onShowFileChooser(web, page, null);
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent picks = new Intent().setData(one);
        picks.setClipData(clip);
        // Data one plus clip items one and two arrive as one then two, each picked URI once.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picks);
        assertArrayEquals(new Uri[] { one, two }, got.get(1));

        chrome.onShowFileChooser(web, page, null);
        // A cancelled chooser answers the page with null.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got.get(2));

        chrome.onShowFileChooser(web, page, null);
        // Opening a second chooser while one is pending answers the earlier callback with null,
        // which is the fourth entry; the new one stays open.
        chrome.onShowFileChooser(web, page, null);
        assertEquals(4, got.size());
        assertNull(got.get(3));
    }

    @Test
    public void backKeyAsksThePageFirst() {
        // A page answer of true means the page handled back itself, so nothing else happens.
        back("true");
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(true);
        // false with history makes the WebView go back one page.
        back("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // The JSON string exit finishes the activity without touching history.
        back("\"exit\"");
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(a).resetIsFinishing();
        shadowOf(web).setCanGoBack(false);
        back("false");
        // With no history, the activity either finishes or moves its task to the back.
        assertTrue(a.isFinishing() || shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void notificationDenialOffersSettingsOnce() throws Exception {
        // The first permission asked on launch is POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        Host.answerPermissions(a, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Denial shows a dialog whose positive button opens this app's notification settings,
        // named through the package extra.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(a.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        ShadowAlertDialog.reset();
        // A second activity instance whose request is also denied shows no dialog, so the offer is
        // made once across launches.
        ActivityController<MainActivity> again = Host.launch();
        Host.answerPermissions(again.get(), false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        again.destroy();
    }

    @Test
    public void rendererLossShowsOverlayAndReloadsInANewWebView() {
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        web.loadUrl("http://127.0.0.1:1025/m/");
        // Returning true reports the renderer loss as handled, so the platform does not end the
        // app process with it.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, crash));
        TextView overlay = Host.overlay(a);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(overlay.getText().toString().startsWith("WebView 渲染进程退出"));
        assertFalse(a.isFinishing());

        // The lost WebView is destroyed and replaced in the same place by a new one that reloads
        // the last URL and carries the bridge again.
        WebView fresh = Host.webView(a);
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals("http://127.0.0.1:1025/m/", shadowOf(fresh).getLastLoadedUrl());
        assertNotNull(Host.bridge(a));
    }

    /**
     * Presses back, then answers the script MainActivity evaluated with the page's JSON-encoded
     * reply.
     */
    private void back(String pageAnswer) {
        a.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }
}
