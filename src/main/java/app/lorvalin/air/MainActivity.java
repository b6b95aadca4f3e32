package app.lorvalin.air;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "LIZI";

    /**
     * Request code that onActivityResult matches to settle filePathCallback.
     */
    private static final int REQ_FILE_CHOOSER = 1001;
    private static final int REQ_AUDIO_PERM = 1002;
    /**
     * Notification-permission request code. It is handled only in onRequestPermissionsResult,
     * while the file-chooser code is handled only in onActivityResult, so each callback checks
     * just its own code.
     */
    private static final int REQ_NOTIF = 1001;

    /**
     * Replaced with a new instance after renderer loss and set to null in onDestroy. Every
     * deferred callback therefore re-reads this field and checks it for null instead of keeping an
     * old reference.
     */
    private WebView webView;
    private volatile boolean loaded;
    private TextView status;
    /**
     * elapsedRealtime base for the startup totals logged when the server is ready and when a page
     * finishes.
     */
    private long activityStart;
    /**
     * At most one chooser callback is pending. It gets exactly one value, which is null on cancel
     * or failure, and is then cleared so a stale callback is never invoked twice.
     */
    private ValueCallback<Uri[]> filePathCallback;
    // M3U 模式：MediaStore 音频扫描；AtomicBoolean 防并发（重复点扫描只跑一次）。
    private final AtomicBoolean audioScanning = new AtomicBoolean(false);
    // 权限去重：一次 requestPermissions 进行中就不重复弹；15s 兜底避免 onRequestPermissionsResult 不回调后永远卡住。
    private volatile boolean audioPermPending = false;
    /**
     * Time of the last audio-permission request. scanAudio compares it against a 15000 ms window
     * to decide whether to ask again.
     */
    private volatile long audioPermAskedAt = 0L;
    // 主线程 Handler，用于延迟执行的页面探针。
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Interrupted in onDestroy. The sleep inside waitForServer then throws and the thread returns
     * without touching the UI.
     */
    private Thread poller;
    /**
     * Created in onCreate and released and nulled in onDestroy. Bridge methods check it for null
     * before use.
     */
    private MediaBridge media;

    // 启动探针：页面加载完成后注入的诊断脚本。
    private static final String PROBE_JS =
        "(function(){try{var c=document.createElement('canvas');"
      + "var gl2=!!c.getContext('webgl2');"
      + "var gl1=!!document.createElement('canvas').getContext('webgl');"
      + "var r={href:location.href,title:document.title,ready:document.readyState,gl2:gl2,gl1:gl1,"
      + "bodyClass:(document.body?document.body.className:''),"
      + "iframes:document.querySelectorAll('iframe').length,"
      + "images:document.querySelectorAll('img').length,"
      + "text:((document.body?document.body.innerText:'').replace(/\\s+/g,' ').slice(0,500))};"
      + "return JSON.stringify(r);}catch(e){return 'PROBE_ERR '+e.message}})()";

    /**
     * Builds the views, then applies window and WebView setup, then starts the service, and starts
     * the poller last so the WebView exists before any load can be posted to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken first so both logged totals cover the whole startup, including orientation and
        // view setup.
        activityStart = SystemClock.elapsedRealtime();
        BootLog.log(this, "activity onCreate");

        // 只有小屏设备(smallestScreenWidthDp < 600)锁竖屏；大屏设备的方向交给系统，不调 setRequestedOrientation。
        try {
            // smallestScreenWidthDp does not change with rotation, so a phone held in landscape
            // still counts as small. The same 600 dp threshold is used by NativeBridge.isTablet.
            if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                BootLog.log(this, "phone: orientation locked portrait");
            } else {
                BootLog.log(this, "large screen: orientation left to device");
            }
        } catch (Throwable t) {
            BootLog.log(this, "orientation setup failed: " + t);
        }

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 容器
        FrameLayout root = new FrameLayout(this);
        // The same dark colour is used for the root, the WebView and the overlay background.
        root.setBackgroundColor(Color.rgb(8, 8, 12));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(8, 8, 12));
        webView.setVisibility(View.VISIBLE);
        // The WebView is added before the overlay, so the overlay draws on top. Renderer recovery
        // inserts the replacement at index 0 to keep that order.
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 状态提示层，页面加载完成后隐藏
        status = new TextView(this);
        status.setText("正在启动 LIZI…\n\n首次启动需要解压资源，请稍候");
        status.setTextColor(Color.rgb(220, 226, 240));
        status.setTextSize(17);
        status.setGravity(Gravity.CENTER);
        // Alpha 230 of 255 leaves the overlay almost opaque over the WebView.
        status.setBackgroundColor(Color.argb(230, 8, 8, 12));
        root.addView(status, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // Runs after setContentView so the decor view exists. It is repeated on every focus gain
        // because the bars can come back.
        setupImmersive();
        configureWebView();

        // 锁屏/通知栏/耳机线媒体控制：原生收到的命令转交给前端 __liziMediaCommand。
        media = new MediaBridge(this, cmd -> {
            // The command is turned into a JS string literal by JSONObject.quote. The && guard
            // makes the call a no-op when the page has not defined __liziMediaCommand yet.
            if (webView == null) return;
            try {
                webView.evaluateJavascript(
                    "window.__liziMediaCommand&&window.__liziMediaCommand("
                    + JSONObject.quote(cmd) + ")", null);
            } catch (Throwable t) {
                BootLog.log(this, "media cmd failed: " + t);
            }
        });

        // Android 13+ 需要显式请求通知权限，否则媒体通知不会出现在锁屏/通知抽屉。
        maybeAskNotificationPermission();

        BootLog.log(this, "starting ServerService");
        Intent svc = new Intent(this, ServerService.class);
        // The service is started before the poller so the port file can appear while polling.
        startForegroundService(svc);

        // 后台线程轮询端口（最长 5 分钟），不阻塞 UI 主线程。
        poller = new Thread(this::waitForServer, "lizi-port-poller");
        poller.start();
    }

    /**
     * On API 30+ it draws under the system bars and hides them through WindowInsetsController,
     * letting a swipe show them briefly. Older versions use the legacy sticky-immersive flags
     * instead.
     */
    private void setupImmersive() {
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController c = w.getDecorView().getWindowInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Sticky immersive hides both bars, and the LAYOUT flags keep the content laid out as
            // if the bars were absent.
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            //noinspection deprecation
            w.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Works on whatever the webView field currently holds. onRenderProcessGone reassigns the field
     * first and then calls this again to set up the replacement the same way.
     */
    private void configureWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // 允许媒体自动播放，无需用户手势
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setDefaultTextEncodingName("utf-8");
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Hybrid：暴露原生桥供前端读版本等（见 NativeBridge）。
        webView.addJavascriptInterface(new NativeBridge(), "__liziNative");

        // 长按只在可编辑区域有意义：禁掉长按入口，并消费非输入节点上的长按，
        // 返回 true 让 WebView 不再走默认的选词/上下文菜单逻辑。
        webView.setLongClickable(false);
        // Returning true consumes the long press. Only on an editable field does it return false,
        // so the WebView's own selection and paste handling still runs there.
        webView.setOnLongClickListener((v) -> {
            WebView.HitTestResult hit = webView.getHitTestResult();
            // 只允许在可编辑元素上长按，其余全部拦截
            return hit == null || hit.getType() != WebView.HitTestResult.EDIT_TEXT_TYPE;
        });

        // 禁用 Safe Browsing；不支持时抛出的异常直接忽略。
        try {
            // Wrapped in try because the call may throw on WebView builds that do not support it.
            s.setSafeBrowsingEnabled(false);
        } catch (Throwable ignored) {}

        // 允许调试 WebView 内容。
        WebView.setWebContentsDebuggingEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                BootLog.log(MainActivity.this, "page started " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Set on every finished load, including the reload that follows renderer
                // replacement.
                loaded = true;
                long total = SystemClock.elapsedRealtime() - activityStart;
                BootLog.log(MainActivity.this, "WEBVIEW_LOADED " + url + " total=" + total + "ms");
                // Every finished load hides the overlay, which also clears the renderer-loss
                // message once the replacement page loads.
                status.setVisibility(View.GONE);
                // evaluateJavascript hands back the script result JSON-encoded, so the logged
                // probe is a quoted string.
                view.evaluateJavascript(PROBE_JS, v -> Log.i("LIZI_PROBE", v));
                // 5 秒后再探一次，观察页面状态变化。
                main.postDelayed(() -> {
                    if (webView != null) {
                        webView.evaluateJavascript(PROBE_JS, v -> Log.i("LIZI_PROBE2", v));
                    }
                }, 5000);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Subresource failures such as images and scripts are ignored, and only main-frame
                // failures are logged. The null check guards the isForMainFrame call.
                if (req == null || !req.isForMainFrame()) return;
                BootLog.log(MainActivity.this,
                    "MAIN_FRAME_ERROR "
                        + err.getErrorCode() + " " + err.getDescription()
                        + " " + req.getUrl());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
                // Same main-frame filter as onReceivedError, here for HTTP error statuses.
                if (req == null || !req.isForMainFrame()) return;
                BootLog.log(MainActivity.this,
                    "MAIN_FRAME_HTTP "
                        + resp.getStatusCode() + " " + req.getUrl());
            }

            // Returning true tells the framework the app has handled the loss, so it is not killed
            // along with the renderer.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // 返回 true 避免宿主崩溃，并显示提示层。
                BootLog.log(MainActivity.this,
                    "RENDER_PROCESS_GONE crash=" + (detail != null && detail.didCrash()));
                status.setText("WebView 渲染进程退出\n\n"
                    + (detail != null && detail.didCrash() ? "可能是 GPU / WebGL 崩溃" : "系统回收了渲染进程"));
                status.setVisibility(View.VISIBLE);
                // The dead WebView cannot be used again. It is replaced by a new one, set up the
                // same way, which reloads the page; onPageFinished then hides the overlay.
                String url = view.getUrl();
                // The parent is the root FrameLayout built in onCreate.
                ViewGroup root = (ViewGroup) view.getParent();
                root.removeView(view);
                view.destroy();
                webView = new WebView(MainActivity.this);
                webView.setBackgroundColor(Color.rgb(8, 8, 12));
                root.addView(webView, 0, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // Settings, the bridge and both clients belong to the dead instance, so the
                // replacement needs them installed again.
                configureWebView();
                // With a null URL the new view stays blank and the overlay remains visible.
                if (url != null) webView.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                // A null message returns false and is left to the default handling.
                if (m == null) return false;
                Log.i("LIZI_CONSOLE",
                    m.messageLevel() + ": " + m.message()
                        + " @" + m.sourceId() + ":" + m.lineNumber());
                // Returning true marks the message as handled after it is logged under
                // LIZI_CONSOLE.
                return true;
            }

            // input[type=file] 的原生选择器；结果在 onActivityResult 交回 filePathCallback。
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // A chooser that is still pending is cancelled with null before the new one is
                // stored, so each callback is settled once.
                if (filePathCallback != null) {
                    try { filePathCallback.onReceiveValue(null); } catch (Throwable ignored) {}
                    filePathCallback = null;
                }
                filePathCallback = cb;
                Intent intent = null;
                if (params != null) {
                    // createIntent reflects the page's accept types. It may throw, and then the
                    // generic fallback below is used.
                    try { intent = params.createIntent(); } catch (Throwable ignored) {}
                }
                // The fallback accepts any openable document of any MIME type.
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // The result comes back in onActivityResult under REQ_FILE_CHOOSER.
                    startActivityForResult(Intent.createChooser(intent, "选择文件"), REQ_FILE_CHOOSER);
                    return true;
                } catch (Throwable t) {
                    BootLog.log(MainActivity.this, "file chooser failed: " + t);
                    // When no chooser can start, the callback is dropped and false tells the
                    // WebView the request was not handled.
                    filePathCallback = null;
                    return false;
                }
            }
        });
    }

    /** READ_MEDIA_AUDIO(API 33+) / READ_EXTERNAL_STORAGE(<33)。 */
    private boolean hasAudioPermission() {
        try {
            // Any exception counts as not granted, which sends scanAudio down the
            // permission-request path.
            return checkSelfPermission(audioPermissionName()) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }
    private String audioPermissionName() {
        // TIRAMISU is API 33, where audio read access became a separate media permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? "android.permission.READ_MEDIA_AUDIO"
            : "android.permission.READ_EXTERNAL_STORAGE";
    }

    /** 后台线程跑扫描，结果走 evaluateJavascript 回调交给前端渲染。防并发：已在扫就回 busy。 */
    private void startAudioScanAsync() {
        // compareAndSet claims the shared flag. If a scan from this method or from scanAudio holds
        // it, the page is told busy and no second scan starts.
        if (!audioScanning.compareAndSet(false, true)) {
            deliverScanResult("{\"status\":\"busy\"}");
            return;
        }
        new Thread(() -> {
            String json;
            try {
                json = buildScanJson();
            } catch (Throwable t) {
                BootLog.log(this, "audio scan failed: " + t);
                json = scanError(t);
            } finally {
                // The flag is cleared before delivery, so a new scan may begin while this result
                // is still being posted.
                audioScanning.set(false);
            }
            deliverScanResult(json);
        }, "lizi-audio-scan").start();
    }

    /** 把扫描结果交回前端 __liziScanAudio。WebView 触达必须在主线程。用 JSONObject.quote 做字符串转义。 */
    private void deliverScanResult(String json) {
        // A null result becomes a generic error object, so the page always gets a JSON string.
        final String arg = json != null ? json : "{\"status\":\"error\",\"error\":\"scan failed\"}";
        // Callers run on the scan thread or the JS bridge thread, so the WebView call is moved to
        // the UI thread.
        runOnUiThread(() -> {
            if (webView == null) return;
            try {
                // The whole JSON text is passed as one JS string, so the page must parse it. For
                // example, {"status":"busy"} arrives as "{\"status\":\"busy\"}".
                webView.evaluateJavascript(
                    "window.__liziScanAudio&&window.__liziScanAudio("
                        + JSONObject.quote(arg) + ")", null);
            } catch (Throwable t) {
                BootLog.log(this, "deliver scan failed: " + t);
            }
        });
    }

    /**
     * Uses the exception message when there is one, otherwise "scan failed".
     */
    private String scanError(Throwable t) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", "error");
            o.put("error", t != null && t.getMessage() != null ? t.getMessage() : "scan failed");
            return o.toString();
        } catch (Throwable ignored) {
            // Plain literal used if building the JSON object itself throws.
            return "{\"status\":\"error\",\"error\":\"scan failed\"}";
        }
    }

    /**
     * 查询 MediaStore，产出按添加日期倒序的 JSON（最多 500 条）：
     *   - 只收音乐（is_music!=0）；
     *   - 时长 >= 45s，文件大小 > 0；
     *   - 排除 ringtones/notifications/alarms/Android 路径，以及含本应用包名的路径；
     *   - 按路径去重。
     */
    private String buildScanJson() throws Exception {
        // RELATIVE_PATH exists from API 29 (Q). Both column sets are otherwise identical.
        final boolean hasRelative = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String[] cols;
        if (hasRelative) {
            cols = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.RELATIVE_PATH };
        } else {
            // API 29 以下没有 RELATIVE_PATH，只能靠 DATA。
            cols = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED };
        }
        // DURATION is in milliseconds, so 45000 means at least 45 seconds.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND "
            + MediaStore.Audio.Media.DURATION + " >= 45000 AND "
            + MediaStore.Audio.Media.SIZE + " > 0";
        // Rows come newest first. Because the loop stops at 500 kept items, the result is the 500
        // newest entries that pass the filters.
        String order = MediaStore.Audio.Media.DATE_ADDED + " DESC";
        // Slashes on both sides make this match a whole path segment. Both it and the path are
        // lowercased before comparing.
        String pkg = "/" + getPackageName().toLowerCase(Locale.ROOT) + "/";

        JSONArray arr = new JSONArray();
        Set<String> seen = new HashSet<>();
        Cursor cur = null;
        try {
            cur = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                cols, selection, null, order);
            // A null cursor becomes an exception, which the callers turn into a status error
            // reply.
            if (cur == null) throw new Exception("MediaStore 查询没有返回结果");
            // getColumnIndex gives -1 for an absent column. value and valueLong map -1 to "" and
            // 0.
            final int iTitle = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
            final int iArtist = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            final int iAlbum = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            final int iDur = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
            final int iDisp = cur.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            final int iSize = cur.getColumnIndex(MediaStore.Audio.Media.SIZE);
            final int iMime = cur.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
            final int iData = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
            final int iAdded = cur.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            final int iMod = cur.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
            // Before Q this stays -1, so rel is always "" and folderOf falls back to the file
            // path.
            final int iRel = hasRelative ? cur.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH) : -1;
            // Used only to rebuild a path when the DATA column is empty.
            final String extBase = Environment.getExternalStorageDirectory().getAbsolutePath();

            // The limit counts kept items, not scanned rows, so skipped rows do not use up the
            // 500.
            while (cur.moveToNext() && arr.length() < 500) {
                String display = value(cur, iDisp);
                String path = value(cur, iData);
                String rel = iRel >= 0 ? value(cur, iRel) : "";
                // The path is rebuilt from storage root, relative path and name. For example,
                // "/storage/emulated/0" with rel "Music/Pop/" and "a.mp3" gives
                // "/storage/emulated/0/Music/Pop/a.mp3".
                if (path.isEmpty() && !display.isEmpty()) {
                    path = absolutePath(rel, display, extBase);
                }
                if (path.isEmpty()) continue;
                String lp = path.toLowerCase(Locale.ROOT);
                // Matching is done on the lowercased path, so "/Ringtones/" and any tree under
                // "/Android/" are excluded too.
                if (lp.contains("/ringtones/") || lp.contains("/notifications/")
                    || lp.contains("/alarms/") || lp.contains("/android/")) continue;
                // 排除本应用自身目录。
                if (lp.contains(pkg)) continue;
                // 同一文件可能多行，按路径去重。
                if (!seen.add(path)) continue;

                String title = value(cur, iTitle);
                // Title fallbacks: the display name without its extension, then the last path
                // segment without its extension, so "song.mp3" becomes "song".
                if (title.isEmpty()) title = stripExt(display);
                if (title.isEmpty()) title = stripExt(path.substring(path.lastIndexOf('/') + 1));
                String artist = value(cur, iArtist);
                // MediaStore's "<unknown>" placeholder is sent as an empty string, and the same is
                // done for album below.
                if ("<unknown>".equalsIgnoreCase(artist)) artist = "";
                String album = value(cur, iAlbum);
                if ("<unknown>".equalsIgnoreCase(album)) album = "";
                long dateModified = valueLong(cur, iMod);
                long dateAdded = valueLong(cur, iAdded);

                JSONObject o = new JSONObject();
                o.put("path", path);
                o.put("name", title);
                o.put("artist", artist);
                o.put("album", album);
                o.put("duration", valueLong(cur, iDur));
                o.put("size", valueLong(cur, iSize));
                o.put("mime", value(cur, iMime));
                // DATE_MODIFIED and DATE_ADDED are in seconds, so they are multiplied by 1000 to
                // give milliseconds. DATE_ADDED is used when the modified time is 0.
                o.put("mtime", dateModified > 0 ? dateModified * 1000L : dateAdded * 1000L);
                o.put("folder", folderOf(rel, path));
                arr.put(o);
            }
        } finally {
            // Closed in finally so the cursor is released on the exception paths as well.
            if (cur != null) {
                try { cur.close(); } catch (Throwable ignored) {}
            }
        }

        JSONObject out = new JSONObject();
        out.put("status", "ok");
        out.put("items", arr);
        return out.toString();
    }

    private static String value(Cursor c, int i) {
        // Missing columns, nulls and read errors all become "", and values are trimmed.
        if (i < 0) return "";
        try { String s = c.getString(i); return s == null ? "" : s.trim(); }
        catch (Throwable t) { return ""; }
    }
    private static long valueLong(Cursor c, int i) {
        // Missing columns and read errors become 0.
        if (i < 0) return 0;
        try { return c.getLong(i); } catch (Throwable t) { return 0; }
    }
    /** 去掉文件名扩展。 */
    private static String stripExt(String name) {
        if (name == null) return "";
        int p = name.lastIndexOf('.');
        // p > 0 keeps names that start with a dot: ".hidden" stays whole, while "a.b.mp3" becomes
        // "a.b".
        return p > 0 ? name.substring(0, p) : name;
    }
    private static String absolutePath(String rel, String display, String extBase) {
        try {
            // An empty relative path puts the file directly under the storage root.
            File dir = rel.isEmpty() ? new File(extBase) : new File(extBase, rel);
            return new File(dir, display).getAbsolutePath();
        } catch (Throwable t) {
            return "";
        }
    }
    /** 文件夹 label（纯展示标签）：优先 RELATIVE_PATH，否则取父目录相对存储根的路径，再不行取最后两段。 */
    private static String folderOf(String rel, String path) {
        // Trailing slashes are trimmed, so "Music/Pop/" gives "Music/Pop".
        String label = rel == null ? "" : rel.trim();
        while (label.endsWith("/")) label = label.substring(0, label.length() - 1);
        if (!label.isEmpty()) return label;
        try {
            File par = new File(path).getParentFile();
            if (par == null) return "";
            String p = par.getAbsolutePath();
            // A parent under a known storage root is shown relative to it, so
            // "/storage/emulated/0/Music/Pop" gives "Music/Pop". A parent equal to a root gives
            // "".
            String[] roots = { "/storage/emulated/0", "/sdcard", "/storage/self/primary" };
            for (String r : roots) {
                if (p.equals(r)) return "";
                if (p.startsWith(r + "/")) return p.substring(r.length() + 1);
            }
            // Otherwise the last two segments are used, so "/mnt/usb/Music/Pop" gives "Music/Pop".
            // For "/a", the split yields "" and "a", which gives "/a".
            String[] segs = p.split("/");
            if (segs.length >= 2) return segs[segs.length - 2] + "/" + segs[segs.length - 1];
            return "";
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_FILE_CHOOSER) {
            // Without a pending callback the result is dropped and super is not called.
            if (filePathCallback == null) return;
            Uri[] result = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A multi-select result arrives in ClipData, a single pick in getData. A cancel
                // leaves result null, which the WebView treats as no selection.
                ClipData clip = data.getClipData();
                if (clip != null && clip.getItemCount() > 0) {
                    result = new Uri[clip.getItemCount()];
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        result[i] = clip.getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    result = new Uri[] { data.getData() };
                }
            }
            try { filePathCallback.onReceiveValue(result); } catch (Throwable ignored) {}
            filePathCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 后台线程：轮询 .port 并探活 HTTP；就绪后才请求 webview 加载。 */
    private void waitForServer() {
        File code = AssetInstaller.codeDir(this);
        File port = new File(code, ".port");
        // The deadline is 300000 ms. Each round costs up to about 2.7 s: an 800 ms connect
        // timeout, a 1500 ms read timeout and a 400 ms sleep.
        long deadline = SystemClock.elapsedRealtime() + 5 * 60 * 1000L; // 最长 5 分钟
        int realPort = 0;

        while (SystemClock.elapsedRealtime() < deadline) {
            int p = readPort(port);
            // A readable port alone is not enough. The server must also answer HTTP before the
            // loop stops.
            if (p > 0 && httpOk(p)) {
                realPort = p;
                break;
            }
            try {
                Thread.sleep(400);
            } catch (InterruptedException ie) {
                // An interrupt comes from onDestroy, so the thread ends quietly without updating
                // the UI.
                return;
            }
        }

        // realPort stays 0 only when the deadline passed without a successful probe.
        if (realPort == 0) {
            BootLog.log(this, "SERVER_READY_TIMEOUT");
            // 在 UI 上直接显示错误，避免一直停在"正在启动"。
            runOnUiThread(() -> {
                status.setText("服务启动超时\n\n请检查 filesDir/server.log 与 boot.log");
                status.setVisibility(View.VISIBLE);
            });
            return;
        }

        BootLog.log(this, "SERVER_READY port=" + realPort
            + " total=" + (SystemClock.elapsedRealtime() - activityStart) + "ms");
        // 加载移动端界面 /m/。
        final String url = "http://127.0.0.1:" + realPort + "/m/";
        // WebView and the status view may only be touched on the UI thread, so the load is posted
        // there from the poller. onDestroy may have nulled webView by the time it runs.
        runOnUiThread(() -> {
            // A null webView means onDestroy already ran, so the load is skipped.
            if (webView == null) return;
            status.setText("正在打开界面…");
            webView.loadUrl(url);
            BootLog.log(this, "webview loadUrl " + url);
        });
    }

    private int readPort(File f) {
        // A missing file gives 0, so the loop keeps waiting.
        if (!f.isFile()) return 0;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line = r.readLine();
            if (line == null) return 0;
            // Only the first line is read and trimmed, so " 8123 " gives 8123.
            int p = Integer.parseInt(line.trim());
            // Accepted range is 1025 to 65535. For example, "80" gives 0, as do unparsable text
            // and an empty file.
            return (p > 1024 && p < 65536) ? p : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Probes the root path once and treats any status from 200 to 499 as ready, so a 404 still
     * means the server is up. 5xx and connection failures return false.
     */
    private boolean httpOk(int port) {
        HttpURLConnection c = null;
        try {
            URL u = new URL("http://127.0.0.1:" + port + "/");
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(800);
            c.setReadTimeout(1500);
            c.setRequestMethod("GET");
            int code = c.getResponseCode();
            return code >= 200 && code < 500; // 不强求必须 200
        } catch (Exception e) {
            return false;
        } finally {
            // Disconnect runs on every path, including failures.
            if (c != null) c.disconnect();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs, the permission prompt and swipe-revealed bars, and the
        // immersive state is applied again each time.
        if (hasFocus) setupImmersive();
    }

    @Override
    public void onBackPressed() {
        // Without a WebView there is nothing to ask, so the system default runs.
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // 先交给前端处理返回：返回 true 表示已处理；结果含 exit 则退出；否则走 WebView 后退或系统默认。
        webView.evaluateJavascript(
          "(function(){try{return !!window.__liziPhoneBack&&window.__liziPhoneBack()}catch(e){return false}})()",
          value -> {
            // The callback receives the JSON-encoded result, so a handled boolean true arrives as
            // the text "true".
            if ("true".equals(value)) return;
            // A handler that returns a string such as "exit" arrives as "\"exit\"", which contains
            // exit, so the activity finishes.
            if (value != null && value.contains("exit")) {
                finish();
                return;
            }
            backFallback();
          });
    }

    /**
     * Runs later from the evaluateJavascript callback. It calls super.onBackPressed so the JS path
     * is not entered again.
     */
    private void backFallback() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** 暴露给前端的原生桥（window.__liziNative）：版本、屏幕形态、方向、媒体、音频扫描、外部打开。 */
    public class NativeBridge {
        /**
         * Bridge methods run on a WebView background thread, so anything that touches views is
         * posted with runOnUiThread. Returns "" when the lookup fails.
         */
        @JavascriptInterface
        public String version() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Throwable t) {
                BootLog.log(MainActivity.this, "version lookup failed: " + t);
                return "";
            }
        }
        @JavascriptInterface
        public boolean isTablet() {
            try {
                // Uses the same 600 dp threshold as the orientation lock in onCreate.
                return getResources().getConfiguration().smallestScreenWidthDp >= 600;
            } catch (Throwable t) {
                return false;
            }
        }
        @JavascriptInterface
        public void setOrientation(String mode) {
            // Any other value, null included, gives UNSPECIFIED, which lets the system choose the
            // orientation.
            final int target;
            if ("landscape".equalsIgnoreCase(mode)) {
                target = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if ("portrait".equalsIgnoreCase(mode)) {
                target = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                target = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            runOnUiThread(() -> {
                try { setRequestedOrientation(target); }
                catch (Throwable t) { BootLog.log(MainActivity.this, "setOrientation failed: " + t); }
            });
        }
        @JavascriptInterface
        public void updateMedia(String json) {
            // Null input is ignored. Otherwise the JSON string goes to the media bridge unchanged.
            if (media == null || json == null) return;
            media.update(json);
        }
        /** MediaSession 诊断信息。 */
        @JavascriptInterface
        public String mediaDiag() {
            // Returns "" once media has been released.
            return media == null ? "" : media.diag();
        }
        /**
         * M3U 模式：扫描 MediaStore 音频。
         *   1. 没有 READ_MEDIA_AUDIO（<33 为 READ_EXTERNAL_STORAGE）→ 发起授权并返回 {"status":"permission"}；
         *   2. 另一次扫描正在跑 → {"status":"busy"}；
         *   3. 已有权限 → 直接扫描，结果既返回，也经 deliverScanResult → window.__liziScanAudio 交回前端。
         * 权限授予后在 onRequestPermissionsResult 重新触发扫描。
         */
        @JavascriptInterface
        public String scanAudio() {
            // Runs on the bridge thread and scans synchronously, so the JS caller waits until the
            // scan finishes.
            try {
                if (!hasAudioPermission()) {
                    long now = SystemClock.elapsedRealtime();
                    // Example: when the last ask was 10 s ago, the call returns permission without
                    // asking again. At 16 s it asks again.
                    boolean elapsedOut = audioPermPending && (now - audioPermAskedAt) > 15000L;
                    // 上次授权请求 15 秒内不重复触发；超过 15 秒放行重试。
                    if (audioPermPending && !elapsedOut) return "{\"status\":\"permission\"}";
                    // Both fields are set before posting, so another call arriving meanwhile sees
                    // the request as pending.
                    audioPermPending = true;
                    audioPermAskedAt = now;
                    final String perm = audioPermissionName();
                    runOnUiThread(() -> {
                        try {
                            // The answer arrives in onRequestPermissionsResult with
                            // REQ_AUDIO_PERM.
                            requestPermissions(new String[] { perm }, REQ_AUDIO_PERM);
                        } catch (Throwable t) {
                            // If the request cannot be made, the pending flag is cleared so the
                            // next call can try again, and the page gets an error through
                            // __liziScanAudio.
                            audioPermPending = false;
                            BootLog.log(MainActivity.this, "ask READ_MEDIA_AUDIO failed: " + t);
                            deliverScanResult(scanError(t));
                        }
                    });
                    return "{\"status\":\"permission\"}";
                }
                // Shares the flag with startAudioScanAsync, so a scan started after a grant makes
                // this call return busy.
                if (!audioScanning.compareAndSet(false, true)) {
                    return "{\"status\":\"busy\"}";
                }
                String json;
                try {
                    json = buildScanJson();
                } catch (Throwable t) {
                    BootLog.log(MainActivity.this, "scanAudio failed: " + t);
                    json = scanError(t);
                } finally {
                    // Cleared in finally so a failed scan does not leave the flag set.
                    audioScanning.set(false);
                }
                // The result goes both to the return value and to __liziScanAudio, so the page may
                // receive it twice.
                deliverScanResult(json);
                return json;
            } catch (Throwable t) {
                BootLog.log(MainActivity.this, "scanAudio failed: " + t);
                String json = scanError(t);
                deliverScanResult(json);
                return json;
            }
        }
        /**
         * 用外部应用（浏览器）打开链接。
         * 仅放行带 host 的 http/https；其他 scheme 与畸形 URL 一律静默丢弃。
         */
        @JavascriptInterface
        public void openExternal(String url) {
            if (url == null) return;
            final String u = url.trim();
            if (u.isEmpty()) return;
            Uri uri;
            // A parse failure silently drops the request.
            try { uri = Uri.parse(u); } catch (Throwable t) { return; }
            String scheme = uri.getScheme();
            if (scheme == null) return;
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return;
            // An http URL without a host, such as "https:foo", is dropped, as are schemes like
            // mailto.
            if (uri.getHost() == null || uri.getHost().isEmpty()) return;
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK lets the browser open in its own task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Throwable t) {
                    BootLog.log(MainActivity.this, "openExternal failed: " + t);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grant) {
        super.onRequestPermissionsResult(code, permissions, grant);
        if (code == REQ_AUDIO_PERM) {
            // The pending flag is cleared whatever the outcome, so scanAudio may ask again next
            // time.
            audioPermPending = false;
            // An empty grant array, as when the request is interrupted, counts as denied.
            boolean ok = grant != null && grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED;
            BootLog.log(this, "READ_MEDIA_AUDIO " + (ok ? "granted" : "denied"));
            // 刚拿到权限就扫描一次，结果经 __liziScanAudio 交给前端。
            if (ok) startAudioScanAsync();
            else deliverScanResult("{\"status\":\"denied\"}");
            return;
        }
        // Any other request code is ignored here.
        if (code != REQ_NOTIF) return;
        boolean ok = grant != null && grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED;
        BootLog.log(this, "POST_NOTIFICATIONS " + (ok ? "granted" : "denied"));
        // Once granted, no hint is needed.
        if (ok) return;
        // 拒绝后只提示一次去系统设置开启，已经提示过就不再打扰。
        try {
            // The flag is stored before the dialog is shown, so the hint appears at most once even
            // if showing it fails.
            SharedPreferences sp = getSharedPreferences("lizi", MODE_PRIVATE);
            if (sp.getBoolean("notifHintShown", false)) return;
            sp.edit().putBoolean("notifHintShown", true).apply();
        } catch (Throwable ignored) {}
        try {
            // The positive button leads to the app's notification settings; the negative button
            // just closes the dialog.
            new AlertDialog.Builder(this)
                .setTitle("开启通知")
                .setMessage("锁屏和通知中心里的播放控制需要通知权限。开启后，锁屏、通知栏和耳机线控都能看到正在播放的歌。")
                .setPositiveButton("去开启", (d, w) -> openNotificationSettings())
                .setNegativeButton("以后再说", null)
                .show();
        } catch (Throwable t) {
            BootLog.log(this, "notif dialog failed: " + t);
        }
    }

    /** 打开本应用的系统通知设置页。 */
    private void openNotificationSettings() {
        try {
            // Opens the per-app notification settings page, with the package name passed in the
            // extra.
            startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", getPackageName()));
        } catch (Throwable t) {
            BootLog.log(this, "open notif settings failed: " + t);
        }
    }

    /** API 33+ 未授权时请求 POST_NOTIFICATIONS；未授权时媒体通知不进通知抽屉/锁屏。 */
    private void maybeAskNotificationPermission() {
        // Before API 33 notification permission is granted by default, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
            // The answer arrives in onRequestPermissionsResult under REQ_NOTIF.
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
            BootLog.log(this, "ask POST_NOTIFICATIONS");
        } catch (Throwable t) {
            BootLog.log(this, "ask POST_NOTIFICATIONS failed: " + t);
        }
    }

    @Override
    protected void onDestroy() {
        // The media bridge is released first so no further commands are sent to the page during
        // teardown.
        if (media != null) { media.release(); media = null; }
        // Interrupting ends the poller's sleep. A load it has already posted sees webView as null
        // and does nothing.
        if (poller != null) poller.interrupt();
        if (webView != null) {
            // Destroyed and nulled before super.onDestroy, so delayed probes and deferred
            // callbacks skip it.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
