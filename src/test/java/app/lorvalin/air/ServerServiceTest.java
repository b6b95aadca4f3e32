/*
 * Starts ServerService under Robolectric and waits for Node to write its port to code/.port. It
 * then checks that the server answers /m/ with 200 and has logged its listen address. A second
 * start command must leave boot.log with a single node start and a "server already running" note.
 * Once the service is destroyed, the port must refuse connections.
 */
package app.lorvalin.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The service extracts the assets and runs server.mjs under Node, once. */
@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
    @Test
    public void runsOneServerUntilDestroyed() throws Exception {
        Host.installNode();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ServerService> service =
            Robolectric.buildService(ServerService.class, new Intent(app, ServerService.class)).create();
        File files = app.getFilesDir();
        File portFile = new File(files, "code/.port");
        int port;
        try {
            service.startCommand(0, 1);
            // The port file appears only once the server is up, so this polls every 50 ms for up
            // to 20 s; the loop only bounds the wait, and the read below decides the outcome.
            long end = System.currentTimeMillis() + 20000;
            while (!portFile.isFile() && System.currentTimeMillis() < end) Thread.sleep(50);
            port = Integer.parseInt(Host.read(portFile).trim());
            assertEquals(200, get(port, "/m/"));
            assertTrue(Host.read(new File(files, "server.log")).contains("listening on 127.0.0.1:" + port));

            service.startCommand(0, 2);
            String boot = Host.read(new File(files, "boot.log"));
            // Equal first and last index means "node started" occurs at most once; for example,
            // 120 and 120 pass, while 120 and 410 fail and print the whole log.
            assertEquals(boot, boot.indexOf("node started"), boot.lastIndexOf("node started"));
            assertTrue(boot, boot.contains("server already running"));
        } finally {
            service.destroy();
        }
        // Gives Node time to exit after onDestroy, so a connection error, not a status code, is
        // the expected result of the request below.
        Thread.sleep(500);
        try {
            get(port, "/");
            fail("Node still serves after onDestroy");
        } catch (IOException expected) {
        }
    }

    /**
     * Only the status line is read, so any non-2xx code comes back as a number while refused
     * connections surface as IOException.
     */
    private static int get(int port, String path) throws IOException {
        return ((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection()).getResponseCode();
    }
}
