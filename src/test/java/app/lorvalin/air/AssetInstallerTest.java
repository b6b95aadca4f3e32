/*
 * Exercises AssetInstaller against Robolectric's files dir. The tests cover extraction into
 * files/code tied to the package's lastUpdateTime, the absent version marker after a failed copy,
 * and the removal of a legacy seed folder and credential-looking files on install. They also cover
 * the packaged marker asset that turns that removal off. plant creates the files each case expects
 * to be removed or kept.
 */
package app.lorvalin.air;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AssetInstaller's rules: once per app version, legacy seed pruned, credential sweep and its opt-out. */
@RunWith(RobolectricTestRunner.class)
public class AssetInstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File code = new File(app.getFilesDir(), "code");

    @Test
    public void extractsOncePerAppVersion() throws Exception {
        assertFalse(AssetInstaller.isInstalled(app));
        AssetInstaller.install(app);
        assertTrue(AssetInstaller.isInstalled(app));
        File server = new File(code, "server.mjs");
        byte[] shipped = Files.readAllBytes(server.toPath());
        Files.write(server.toPath(), "changed".getBytes());

        // Raising the package's lastUpdateTime makes the current install count as stale, so the
        // next install overwrites the edited server.mjs with the shipped bytes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime += 1000;
        assertFalse(AssetInstaller.isInstalled(app));
        AssetInstaller.install(app);
        assertTrue(AssetInstaller.isInstalled(app));
        assertArrayEquals(shipped, Files.readAllBytes(server.toPath()));

        // Deleting the entry script also makes isInstalled false, so it depends on server.mjs
        // being present and not only on the recorded version.
        assertTrue(server.delete());
        assertFalse(AssetInstaller.isInstalled(app));
    }

    @Test
    public void failedCopyWritesNoMarker() {
        // A directory sitting where server.mjs must be written makes the copy fail with an
        // IOException.
        assertTrue(new File(code, "server.mjs/in-the-way").mkdirs());
        assertThrows(IOException.class, () -> AssetInstaller.install(app));
        // The .asset_version marker in filesDir stays absent, so a failed copy is never recorded
        // as an install.
        assertFalse(new File(app.getFilesDir(), ".asset_version").exists());
    }

    @Test
    public void sweepsLegacySeedAndCredentials() throws Exception {
        // Expected to be removed: dot-prefixed session and auth-token JSON at any depth, cookie
        // files in either case, the .auth-state folder and the seed folder.
        File[] gone = plant(".session.json", "sub/.auth-token.json", "sub/Cookies-1.TXT", "x.cookie",
            ".auth-state/any", "seed/old.js");
        // Near misses that must stay: a name that merely contains cookie, and session.json without
        // the leading dot.
        File[] kept = plant("mycookie.txt", "sub/session.json");
        AssetInstaller.install(app);
        for (File f : gone) assertFalse(f.getPath(), f.exists());
        assertFalse(new File(code, ".auth-state").exists());
        assertFalse(new File(code, "seed").exists());
        for (File f : kept) assertTrue(f.getPath(), f.exists());
    }

    @Test
    public void noCredentialsMarkerSkipsTheSweep() throws Exception {
        // A minimal APK zip whose assets/code holds server.mjs and no-credentials.marker. An
        // AssetManager pointed at it by reflection replaces the app's assets through a
        // ContextWrapper, so install reads only these two entries.
        File apk = new File(app.getCacheDir(), "marked.apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[] { "server.mjs", "no-credentials.marker" }) {
                z.putNextEntry(new ZipEntry("assets/code/" + name));
                z.write("x".getBytes());
                z.closeEntry();
            }
        }
        AssetManager am = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, apk.getPath());
        Context marked = new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return am; }
        };
        File[] kept = plant(".session.json", ".auth-state/any");
        AssetInstaller.install(marked);
        for (File f : kept) assertTrue(f.getPath(), f.exists());
        // The marker itself is copied into code, and the planted credential files survive.
        assertTrue(new File(code, "no-credentials.marker").isFile());
    }

    /**
     * Creates each path under code together with its parent folders and a one-byte body, and
     * returns the files for later existence checks.
     */
    private File[] plant(String... paths) throws Exception {
        File[] out = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            out[i] = new File(code, paths[i]);
            out[i].getParentFile().mkdirs();
            Files.write(out[i].toPath(), "x".getBytes());
        }
        return out;
    }
}
