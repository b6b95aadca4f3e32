package app.lorvalin.air;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Boot-phase diagnostics: monotonic-clock timing plus an append-only boot.log in filesDir. */
final class BootLog {
    private static final String TAG = "LIZI";
    /** Monotonic ms at class load — unaffected by device clock changes, unlike wall time. */
    private static final long T0 = SystemClock.elapsedRealtime();
    /**
     * This gives the wall-clock time of day for the file line. The monotonic offset is written
     * alongside it.
     */
    private static final SimpleDateFormat CLOCK = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    private BootLog() {}

    /** Milliseconds since this class was loaded. */
    static long elapsed() { return SystemClock.elapsedRealtime() - T0; }

    static void log(final Context c, final String msg) {
        final String line = CLOCK.format(new Date()) + " [+" + elapsed() + "ms] " + msg;
        // Logcat gets every message. The file gets one only when a context is given.
        Log.i(TAG, msg + " (t+" + elapsed() + "ms)");
        if (c == null) return;
        // The file is opened in append mode, so boot.log grows across launches and is never
        // truncated here.
        try (FileOutputStream fos = new FileOutputStream(
                new File(c.getFilesDir(), "boot.log"), true)) {
            fos.write((line + "\n").getBytes("UTF-8"));
        } catch (final Exception ignored) {
            // diagnostics must never affect boot
        }
    }
}
