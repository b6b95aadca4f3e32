/*
 * Mirrors playback state pushed as JSON into a MediaSession and a media-style notification, and
 * routes commands from session callbacks and notification buttons back to the page through a Sink.
 * update parses on the caller's thread, then applies the state on the main looper and calls
 * publish, which rebuilds metadata, playback state and the notification together. Cover art is
 * fetched on one background thread and posted back to the main thread. The newest instance sits in
 * a static field so the broadcast receiver can reach it. release detaches it and shuts down the
 * executor, and queued work checks for that shutdown before doing anything.
 */
package app.lorvalin.air;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 把网页推来的播放状态（JSON）同步到 Android MediaSession 和媒体通知：
 *  锁屏 / 系统媒体通知 / 耳机媒体键的按钮命令经 Sink 回传给网页。 */
final class MediaBridge {
    private static final String TAG = "LIZI_MEDIA";
    private static final String MEDIA_ACTION = "app.lorvalin.air.MEDIA_ACTION";
    private static final String EXTRA_CMD = "cmd";
    private static final String CHANNEL_ID = "lizi_playback";
    private static final int NOTIF_ID = 19546;
    private static final String CHANNEL_NAME = "播放控制";

    interface Sink {
        /** 按钮命令：play / pause / prev / next / seek:<ms>，回主线程调用。*/
        void sendCommand(String cmd);
    }

    /**
     * Each constructor sets this, so the newest instance wins. release clears it only while it
     * still points at that same instance.
     */
    private static MediaBridge CURRENT; // 供 BroadcastReceiver 投递命令

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MediaSession session;
    private final NotificationManager nm;
    /**
     * Not final, so release can null it and later emit calls then drop their commands.
     */
    private Sink sink;

    /**
     * Snapshot of the last applied update, written and read only on the main thread.
     */
    private String title = "", artist = "", album = "", artUrl = "";
    private long duration, position;
    private boolean playing, hasTrack;
    private Bitmap art; // 异步加载的封面（主线程持有、触发更新）
    /**
     * A single thread, so cover fetches run one at a time in request order. Its shutdown flag also
     * marks a released bridge.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    MediaBridge(Context context, Sink sink) {
        // Keeps the application context, so the session and the PendingIntents are not tied to the
        // caller's context.
        ctx = context.getApplicationContext();
        this.sink = sink;
        nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel();

        session = new MediaSession(ctx, "LIZI");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setSessionActivity(PendingIntent.getActivity(ctx, 10,
                new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Lock-screen, system media control and headset button events map to the Sink command
        // strings, and stop is sent as pause.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { emit("play"); }
            @Override public void onPause() { emit("pause"); }
            @Override public void onStop() { emit("pause"); }
            @Override public void onSkipToNext() { emit("next"); }
            @Override public void onSkipToPrevious() { emit("prev"); }
            @Override public void onSeekTo(long pos) { emit("seek:" + pos); }
        });
        session.setActive(true);
        CURRENT = this;
    }

    /** 通知动作按钮 PendingIntent 的接收侧。*/
    static void dispatch(String cmd) {
        // Reads the static once into a local, so the checks and the emit all use the same
        // instance.
        MediaBridge b = CURRENT;
        if (b == null || cmd == null) return;
        // Every non-null command is emitted. "play" while stopped and "pause" while playing take
        // the first two branches, and any other combination, such as "play" while already playing,
        // reaches the last one.
        if ("play".equals(cmd) && !b.playing) b.emit("play");
        else if ("pause".equals(cmd) && b.playing) b.emit("pause");
        else b.emit(cmd);
    }

    private void emit(final String cmd) {
        // The sink is captured before posting, so a command posted before release still reaches
        // the old sink when it runs.
        final Sink s = sink;
        if (s == null) return;
        main.post(() -> {
            // A throwing sink is logged and swallowed so it cannot crash the main looper.
            try { s.sendCommand(cmd); } catch (final Throwable t) {
                Log.i(TAG, "sendCommand failed: " + t);
            }
        });
    }

    /** 网页推来的播放态（JSON 字符串）。*/
    void update(String json) {
        final JSONObject o;
        // Malformed or null JSON drops the whole update, leaving the previous state in place.
        try { o = new JSONObject(json); } catch (final Throwable t) { return; }
        final String t = trim(o.optString("title"));
        final String a = trim(o.optString("artist"));
        final String al = trim(o.optString("album"));
        final String url = trim(o.optString("art"));
        final boolean isPlaying = o.optBoolean("playing", false);
        // Negative values are clamped to 0. Missing keys also give 0, and playing defaults to
        // false.
        final long pos = Math.max(0, o.optLong("position", 0));
        final long dur = Math.max(0, o.optLong("duration", 0));
        // Mutable fields are touched only on the main thread. Parsing runs on the caller's thread.
        // An update still queued when release runs finds the executor shut down and does nothing.
        main.post(() -> {
            if (io.isShutdown()) return;
            // Only the title or the album decides a track change, so an artist change alone
            // neither clears nor refetches the art.
            final boolean changedTrack = !t.equals(title) || !al.equals(album);
            title = t; artist = a; album = al; playing = isPlaying;
            position = pos; duration = dur;
            // Example: title "" and artist "" remove the notification even when an album is set,
            // because the album does not count toward a track.
            hasTrack = !(t.isEmpty() && a.isEmpty());
            if (!hasTrack) {
                // 没在放歌：撤销通知、清空会话
                nm.cancel(NOTIF_ID);
                session.setPlaybackState(new PlaybackState.Builder()
                        .setState(PlaybackState.STATE_NONE, 0, 0f).build());
                return;
            }
            // Example: same title and album, art already loaded, and a new URL. artUrl is updated
            // but no fetch starts, so the old bitmap stays and any in-flight fetch for the old URL
            // is dropped by the URL check in loadArt. A new track with a non-empty URL always
            // refetches, and an empty URL clears the art.
            if (changedTrack || !url.equals(artUrl)) {
                artUrl = url;
                if (url.isEmpty()) art = null;
                else if (changedTrack || art == null) loadArt(url);
            }
            publish();
        });
    }

    private void publish() {
        final MediaMetadata.Builder md = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        // With no cover loaded yet, the art key is left out rather than set.
        if (art != null) {
            md.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        }
        session.setMetadata(md.build());
        // Speed 1 while playing and 0 while paused lets the system advance the progress bar from
        // the reported position.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO
                    | PlaybackState.ACTION_STOP)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                          position, playing ? 1f : 0f)
                .build());

        // setOngoing gets true here, since update returns before publish when there is no track
        // and loadArt republishes only while hasTrack holds. The content intent reuses request
        // code 10 from the session activity.
        final Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_media_note)
            .setContentTitle(title.isEmpty() ? "LIZI" : title)
            .setContentText(artist)
            .setLargeIcon(art)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setContentIntent(PendingIntent.getActivity(ctx, 10,
                new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(hasTrack)
            .addAction(new Notification.Action.Builder(R.drawable.ic_media_prev, "上一首",
                action("prev", 1)).build())
            .addAction(new Notification.Action.Builder(
                playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play,
                playing ? "暂停" : "播放", action(playing ? "pause" : "play", 2)).build())
            .addAction(new Notification.Action.Builder(R.drawable.ic_media_next, "下一首",
                action("next", 3)).build())
            .setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        try {
            // Failures are logged instead of thrown, so the metadata and playback state already
            // set on the session stay in place.
            nm.notify(NOTIF_ID, b.build());
        } catch (final Throwable t) {
            Log.i(TAG, "notify failed: " + t);
        }
    }

    /**
     * Distinct request codes 1, 2 and 3 keep the three PendingIntents apart, since extras alone do
     * not distinguish them. FLAG_UPDATE_CURRENT lets code 2 switch its extra between play and
     * pause.
     */
    private PendingIntent action(String cmd, int req) {
        final Intent i = new Intent(ctx, MediaActionReceiver.class)
            .setAction(MEDIA_ACTION).putExtra(EXTRA_CMD, cmd);
        return PendingIntent.getBroadcast(ctx, req, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 后台拉封面，回主线程更新。*/
    private void loadArt(final String url) {
        io.execute(() -> {
            Bitmap bmp = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                // Timeouts of 4 s to connect and 6 s to read limit how long one fetch holds the
                // single worker before queued fetches run.
                c.setConnectTimeout(4000);
                c.setReadTimeout(6000);
                c.setInstanceFollowRedirects(true);
                try (InputStream in = c.getInputStream()) {
                    // decodeStream gives null for data it cannot decode, which then counts the
                    // same as a failed fetch.
                    bmp = BitmapFactory.decodeStream(in);
                }
            } catch (final Throwable t) {
                Log.i(TAG, "art fetch failed: " + t);
            } finally {
                if (c != null) c.disconnect();
            }
            if (bmp == null) return;
            final Bitmap b = bmp;
            // If the track was cleared in the meantime, the bitmap is stored but nothing is
            // republished. A fetch whose URL is no longer current, or that lands after release, is
            // dropped.
            main.post(() -> {
                if (io.isShutdown() || !url.equals(artUrl)) return;
                art = b; if (hasTrack) publish();
            });
        });
    }

    private void createChannel() {
        // A null manager skips channel setup.
        if (nm == null) return;
        // Low importance with no sound, vibration or badge keeps frequent updates silent. Public
        // lock-screen visibility lets the controls show on the lock screen.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("锁屏与控制中心里的播放控制");
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /** 排障用的状态摘要：通知开关、权限、通道、会话与曲目状态。*/
    String diag() {
        try {
            // A missing manager counts as enabled. The runtime notification permission exists only
            // from TIRAMISU onward, so older versions report it as granted.
            final boolean notifOn = nm == null || nm.areNotificationsEnabled();
            final boolean perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    == PackageManager.PERMISSION_GRANTED;
            NotificationChannel ch = nm == null ? null : nm.getNotificationChannel(CHANNEL_ID);
            String chState;
            // "无" means the channel is missing, "关" means the user set its importance to none, and
            // any other importance gives "开".
            if (ch == null) chState = "无";
            else chState = ch.getImportance() == NotificationManager.IMPORTANCE_NONE ? "关" : "开";
            return "通知" + (notifOn ? "开" : "关")
                + " · 权限" + (perm ? "有" : "无")
                + " · 通道" + chState
                + " · 会话" + (session.isActive() ? "活" : "停")
                + " · 曲目" + (hasTrack ? "有" : "无");
        } catch (final Throwable t) {
            // Any failure returns an empty string instead of a partial summary.
            return "";
        }
    }

    /**
     * Null becomes an empty string, so the equals checks in update never see null.
     */
    private static String trim(String s) { return s == null ? "" : s.trim(); }

    void release() {
        if (CURRENT == this) CURRENT = null;
        sink = null;
        try { nm.cancel(NOTIF_ID); } catch (final Throwable ignored) {}
        try { session.setActive(false); session.release(); } catch (final Throwable ignored) {}
        // shutdownNow sets the shutdown flag that the posted lambdas in update and loadArt check
        // before touching state. It also tries to interrupt a running fetch.
        io.shutdownNow();
    }
}
