package app.lorvalin.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Jobs 1 and 2: launcher → ServerService → assets → Node serving → WebView at /m/. */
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
        View overlay = ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        service = Host.startRequestedService();
        WebView web = Host.webView(a);

        assertTrue(Host.idleUntil(web, () -> overlay.getVisibility() == View.GONE, 30000));
        File files = a.getFilesDir();
        int port = Integer.parseInt(Host.read(new File(files, "code/.port")).trim());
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
}
