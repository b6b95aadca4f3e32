/*
 * Runs a local Node server as a foreground service. onStartCommand posts the ongoing notification
 * and starts a runner thread on runServer unless one is still alive. That thread extracts the
 * bundled code when needed, launches libnode.so on server.mjs and blocks until Node exits. The
 * node and destroyed fields are shared with onDestroy and are touched only under the service's
 * lock.
 */
package app.lorvalin.air;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/** 前台服务：解压 assets/code，再用 APK 自带的 Node（nativeLibraryDir/libnode.so）运行 server.mjs。 */
public class ServerService extends Service {
    private static final String CHANNEL_ID = "lizi_server";
    private static final int NOTIF_ID = 19545;

    private Thread runner;
    private Process node;
    private boolean destroyed;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating a channel whose id already exists leaves that channel as it is, so repeating
        // this on every start command does not add channels.
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "本地服务",
            NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIF_ID, new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_media_note)
            .setContentTitle("LIZI")
            .setContentText("本地服务运行中")
            .build());
        // 服务已在跑（线程随 Node 进程存活）就不再起第二个。
        if (runner != null && runner.isAlive()) {
            BootLog.log(this, "server already running");
        } else {
            runner = new Thread(this::runServer, "lizi-server");
            runner.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and starts a fresh runner.
        return START_STICKY;
    }

    private void runServer() {
        try {
            if (!AssetInstaller.isInstalled(this)) {
                BootLog.log(this, "extracting assets");
                AssetInstaller.install(this);
            }
            BootLog.log(this, "assets ready");
            File nodeBin = new File(getApplicationInfo().nativeLibraryDir, "libnode.so");
            // The relative script name resolves against the extracted code dir set as working
            // directory; stderr joins stdout and both append to server.log, so output from earlier
            // runs is kept.
            ProcessBuilder pb = new ProcessBuilder(nodeBin.getAbsolutePath(), "server.mjs")
                .directory(AssetInstaller.codeDir(this))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(getFilesDir(), "server.log")));
            Process p;
            // Checking destroyed and publishing node under the same lock as onDestroy leaves two
            // outcomes when the service stops around the launch: either the launch is skipped, or
            // onDestroy sees the new process and kills it.
            synchronized (this) {
                if (destroyed) return;
                p = node = pb.start();
            }
            BootLog.log(this, "node started: server.mjs");
            // waitFor holds this thread until Node exits, which keeps runner alive and stops
            // onStartCommand from launching a second server.
            BootLog.log(this, "node exited " + p.waitFor());
        } catch (Throwable t) {
            // Any failure, extraction included, is only logged; the thread then ends, so the next
            // start command tries again.
            BootLog.log(this, "server failed: " + t);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            destroyed = true;
            if (node != null) node.destroy();
        }
        super.onDestroy();
    }
}
