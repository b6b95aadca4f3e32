package app.lorvalin.air;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/** Extract assets/code/* to internal storage. */
final class AssetInstaller {
    private static final String ASSET_ROOT = "code";
    private static final String MARKER = ".asset_version";
    private static final String TAG = "LIZI";
    /**
     * Login/session credentials that must not ride along inside the APK.
     * Any of these found under filesDir/code is deleted right after asset
     * extraction — see pruneCredentials().
     */
    private static final String[] CREDENTIAL_NAMES = {
        ".session.json",
        ".netease-device.json",
        ".auth-session.json",
        ".auth-device.json",
        ".auth-cookies.json",
        ".auth-secret",
        ".auth-token.json",
        ".client.json",
    };
    private static final String[] CREDENTIAL_DIRS = { ".auth-state" };

    /**
     * The version key is versionCode plus the last update time. For example, versionCode 7 updated
     * at 1234 gives "7-1234", so any package update triggers a re-extract. If the package lookup
     * fails, the key includes the current time and never matches a stored marker.
     */
    private static String assetVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pi.versionCode + "-" + pi.lastUpdateTime;
        } catch (Exception e) {
            return "unknown-" + System.currentTimeMillis();
        }
    }

    private AssetInstaller() {}

    static File codeDir(Context c) {
        return new File(c.getFilesDir(), ASSET_ROOT);
    }

    /** True if the code dir is already extracted for the current app version. */
    static boolean isInstalled(Context c) {
        File marker = new File(c.getFilesDir(), MARKER);
        File server = new File(codeDir(c), "server.mjs");
        // Both the marker and server.mjs must exist. Losing either one forces a full re-extract.
        if (!(marker.isFile() && server.isFile())) return false;
        try (BufferedReader r = new BufferedReader(new FileReader(marker))) {
            String line = r.readLine();
            // A missing first line compares as "". No version key equals that, because every key
            // contains "-".
            return assetVersion(c).equals(line == null ? "" : line.trim());
        } catch (Exception e) {
            return false;
        }
    }

    /** Copy all assets/code/* into filesDir/code and write the version marker. */
    static void install(Context c) throws IOException {
        long t0 = System.currentTimeMillis();
        File dst = codeDir(c);
        // An existing directory is reused. Files are overwritten in place, and files no longer in
        // the APK are left behind.
        if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("cannot create " + dst);
        AssetManager am = c.getAssets();
        AtomicLong files = new AtomicLong(), bytes = new AtomicLong();
        copyTree(am, ASSET_ROOT, dst, files, bytes);

        // Remove the legacy seed dir left over from older installs.
        File seedDir = new File(dst, "seed");
        if (seedDir.isDirectory()) {
            deleteTree(seedDir);
            Log.i(TAG, "pruned legacy seed dir " + seedDir);
        }

        // Drop extracted credential files, unless the APK carries a no-credentials marker.
        if (hasNoCredentialsMarker(am)) {
            Log.i(TAG, "skip credential sweep: APK carries a .no-credentials marker");
        } else {
            pruneCredentials(dst);
        }

        // The marker is written last, after the copy and the sweep. An interrupted install
        // therefore leaves no matching marker, and isInstalled stays false.
        try (FileOutputStream fos = new FileOutputStream(new File(c.getFilesDir(), MARKER))) {
            fos.write((assetVersion(c) + "\n").getBytes("UTF-8"));
        }
        Log.i(TAG, "ASSETS_READY files=" + files.get() + " bytes=" + bytes.get()
            + " ms=" + (System.currentTimeMillis() - t0));
    }

    /** True if the APK ships code/no-credentials.marker; the credential sweep is then skipped. */
    private static boolean hasNoCredentialsMarker(AssetManager am) {
        try (InputStream is = am.open(ASSET_ROOT + "/no-credentials.marker")) {
            // am.open throws when the asset is absent, so reaching this return means the marker
            // asset exists.
            return is != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Post-extraction credential sweep: a fixed set of filenames are
     * login/session artifacts, and the .auth-state directory is removed
     * outright rather than inspecting its contents. */
    private static void pruneCredentials(File dir) {
        final File[] children = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error. Nothing is swept in that
        // case.
        if (children == null) return;
        for (final File child : children) {
            final String name = child.getName();
            // Directories named in CREDENTIAL_DIRS are removed whole. Any other directory is
            // searched, so credential names match at any depth.
            if (child.isDirectory()) {
                boolean matched = false;
                for (final String d : CREDENTIAL_DIRS) {
                    if (d.equals(name)) {
                        matched = true;
                        break;
                    }
                }
                if (matched) {
                    deleteTree(child);
                    Log.i(TAG, "pruned credential dir " + child);
                } else {
                    pruneCredentials(child);
                }
            } else if (isCredentialName(name)) {
                // A failed delete is silent, and the file stays.
                if (child.delete()) Log.i(TAG, "pruned credential " + child);
            }
        }
    }

    private static boolean isCredentialName(final String name) {
        for (final String n : CREDENTIAL_NAMES) {
            if (n.equals(name)) return true;
        }
        // Cookie-file names are open-ended (cookie.txt, cookies-1.txt, …);
        // match by shape, not exact name.
        final String lower = name.toLowerCase(Locale.ROOT);
        // Matching is case-insensitive. "Cookies-1.TXT" and "x.cookie" match, but "mycookie.txt"
        // does not.
        return (lower.startsWith("cookie") && lower.endsWith(".txt"))
            || lower.endsWith(".cookie");
    }

    /**
     * Children are deleted before the directory itself, because File.delete fails on a non-empty
     * directory. Failures are ignored.
     */
    private static void deleteTree(final File f) {
        final File[] c = f.listFiles();
        if (c != null) for (final File k : c) deleteTree(k);
        f.delete();
    }

    private static void copyTree(AssetManager am, String assetPath, File out,
                                 AtomicLong files, AtomicLong bytes) throws IOException {
        String[] kids = null;
        try {
            // A listing failure is treated like an empty listing, so the path is then tried as a
            // file.
            kids = am.list(assetPath);
        } catch (IOException ignored) {
        }
        // An empty list means either a file or an empty directory. The open below tells them
        // apart.
        if (kids != null && kids.length > 0) {                // directory
            if (!out.isDirectory() && !out.mkdirs()) throw new IOException("cannot create dir " + out);
            for (String k : kids) copyTree(am, assetPath + "/" + k, new File(out, k), files, bytes);
        } else {                                              // file (or empty dir)
            // open fails on a directory, and that case lands in the catch below. A failure after
            // the open is a failed copy and is thrown, so no marker is written.
            boolean opened = false;
            try (InputStream in = am.open(assetPath)) {
                opened = true;
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory()) parent.mkdirs();
                long n = copy(in, out);
                files.incrementAndGet();
                bytes.addAndGet(n);
            } catch (IOException e) {
                if (opened) throw e;
                // Empty directory entries look like files on some lists; mkdir them.
                if (!out.isDirectory()) out.mkdirs();
            }
        }
    }

    private static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    private static long copy(InputStream in, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(dst)) { return copy(in, out); }
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        // This is a 256 KiB buffer (1 << 18 = 262144 bytes).
        byte[] buf = new byte[1 << 18];
        long total = 0;
        int n;
        // read returns -1 at the end of the stream. The returned byte count feeds the ASSETS_READY
        // log.
        while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); total += n; }
        return total;
    }
}
