/*
 * Catches uncaught exceptions, saves those whose stack trace mentions the SDK package as files in
 * a cache directory, and sends every cached file through LogUploader. init installs this object as
 * the default handler and keeps the previous one. On a crash, recordCrash hands the trace to a
 * worker thread that writes the file and then uploads all cached files; it waits one second, and
 * then the previous handler runs or the process is killed. uploadCachedCrashesAsync retries
 * leftover files later, and a file is deleted only after its upload succeeds. A remote switch read
 * at construction gates both init and the async upload.
 */
package com.tapsdk.tapad.internal.report.log.crash;

import android.os.Process;
import android.text.TextUtils;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.internal.remote.RemoteConfig;
import com.tapsdk.tapad.internal.report.log.LogUploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Crash 捕获器
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Built eagerly when the class loads. Its uploader field then calls LogUploader.getInstance,
     * so TapAdManager must already hold its config at that point.
     */
    private static final CrashReporter instance = new CrashReporter();
    /**
     * Read once; a missing value defaults to 1, which counts as on.
     */
    private final boolean enabled = RemoteConfig.getInstance().getValue("sdk_crash_log_is_open", Integer.class, 1) == 1;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * There are no core threads and a SynchronousQueue, so each task runs on an idle thread or on
     * a new one, and idle threads end after 60 seconds. The threads are non-daemon, so the JVM
     * does not exit while they are the only ones left running.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "tapad_crash_thread");
            thread.setDaemon(false);
            return thread;
        }
    });
    /**
     * Stays empty until getCrashDir first resolves the path and caches it here.
     */
    private String crashDir = "";
    private TapAdConfig config;

    LogUploader uploader = LogUploader.getInstance();

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return instance;
    }

    /**
     * Does nothing before init sets config, or when the trace lacks com.tapsdk.tapad., so crashes
     * that do not involve the SDK are not stored. Files are named by the crash time in seconds
     * (e.g. 12345.log), so two crashes in the same second share one file. After writing, it
     * uploads every cached file at once.
     */
    private void saveCrashLog(String crashStr) {
        if (config == null) {
            return;
        }

        if (TextUtils.isEmpty(crashStr) || !crashStr.contains("com.tapsdk.tapad.")) {
            return;
        }

        try {
            String log = String.format(Locale.getDefault(), "crashTime %d, mediaId %s, sdkVersion %s, crashLog: %s", System.currentTimeMillis(), config.mMediaId, 31603045, crashStr);
            File file = new File(getCrashDir(), String.format(Locale.getDefault(), "%d.log", System.currentTimeMillis() / 1000));
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(log.getBytes());
            fileOutputStream.close();
            uploadCachedCrashes();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Prints the throwable and then each cause in turn into one string. The write runs on the
     * executor while this thread sleeps one second. That gives the write time to finish before
     * uncaughtException passes the crash to the previous handler or kills the process.
     */
    private void recordCrash(Throwable ex) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();

        for (; cause != null; cause = cause.getCause()) {
            cause.printStackTrace(printWriter);
        }

        printWriter.close();

        final String result = stringWriter.toString();

        if (!TextUtils.isEmpty(result)) {
            // 去异步写数据
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    saveCrashLog(result);
                }
            });

            try {
                // 给异步写入留出时间
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The path is resolved once, under tapad/crashlog, and the directories are created if absent;
     * later calls return the cached string.
     */
    private String getCrashDir() {
        if (!TextUtils.isEmpty(crashDir)) {
            return crashDir;
        }

        File cacheDir = TapAdManager.get().appContext.getExternalCacheDir();
        // Without external storage the crash files go to the internal cache.
        String dir = (cacheDir != null ? cacheDir : TapAdManager.get().appContext.getCacheDir()) + File.separator + "tapad" + File.separator + "crashlog";
        crashDir = dir;
        File file = new File(crashDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        return crashDir;
    }

    /**
     * Synchronized, so the crash-time call and the async call never read and upload the same files
     * at once. Each file is read line by line, with a newline after every line. Empty files are
     * skipped and kept. A file is deleted only when upload returns true, so failed files stay for
     * the next run. A read error ends the loop and is thrown to the caller.
     */
    private synchronized void uploadCachedCrashes() throws IOException {
        File dir = new File(getCrashDir());
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            reader.close();
            if (builder.length() == 0) {
                continue;
            }

            HashMap<String, String> log = new HashMap<>();
            log.put("sdk_crash", builder.toString());
            if (uploader != null) {
                boolean result = uploader.upload(log);

                if (result) {
                    file.delete();
                }
            }
        }
    }

    /**
     * When the switch is off, no handler is installed and config stays null, so saveCrashLog would
     * also return early.
     */
    public void init(TapAdConfig config) {
        if (!enabled) {
            return;
        }

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.config = config;
    }

    public synchronized void uploadCachedCrashesAsync() {
        if (!enabled) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadCachedCrashes();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Recording comes first because the previous handler may end the process.
        recordCrash(ex);
        //调用原默认异常处理器
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
        }
    }
}
