/*
 * download() registers a Task in mTasks under its id before handing it to the pool, and the Task
 * removes itself when run ends, so isDownloading(id) is true exactly while a task for that id is
 * queued or running. Stopping works through the Task's volatile cancelled flag and OkHttp's
 * Call.cancel, both checked on the worker thread. Every event goes through Task.post, which drops
 * it if the task was stopped or release has cleared mCallback. release must come last, because
 * after it download() silently does nothing.
 */
package com.dravaren.vtbrsdk.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.dravaren.vtbrsdk.utils.PathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads with OkHttp, each task on its own worker thread; the callback hears of it on the main
 * thread. A book zip (type 2) is unzipped into <app files dir>/<id>/, whose old content it
 * replaces, and an unzip.txt marker is written there last; the zip is then deleted.
 */
public class RealVTDownload extends AbstractVTDownload {
    private static final String TAG = "RealVTDownload";
    public static final String UNZIP_MARKER = "unzip.txt";
    /** Code of onError for a failure without an HTTP status (no connection, timeout, disk). */
    public static final int ERR_IO = -1;

    private final Context mContext;
    /**
     * Not final because release sets it to null, and post checks it on the main thread so no event
     * reaches the callback after release.
     */
    private IVTDownloadCallback mCallback;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * put replaces any existing entry for the same id, so only the latest task is tracked;
     * VTDownloadMgr calls isDownloading first to avoid that case.
     */
    private final Map<Integer, Task> mTasks = new ConcurrentHashMap<>();
    /**
     * A cached pool starts a new thread whenever none is idle, so tasks run in parallel with no
     * limit; daemon threads do not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    /**
     * The 30 s read timeout applies between reads, and no overall call timeout is set, so a slow
     * but steady download is not cut off.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public RealVTDownload(Context context, IVTDownloadCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    public void download(DownloaderInfo info) {
        // After release the executor is shut down and execute would throw
        // RejectedExecutionException, so the request is dropped instead.
        if (mExecutor.isShutdown()) {
            return;
        }
        Task task = new Task(info);
        // Put before execute so isDownloading is already true when download returns.
        mTasks.put(info.id, task);
        mExecutor.execute(task);
    }

    @Override
    public boolean isDownloading(int id) {
        return mTasks.containsKey(id);
    }

    @Override
    public void stopAll(boolean cancelRunning) {
        // Iterating a ConcurrentHashMap while removing from it is allowed; remove(id, task) leaves
        // alone a newer task that has taken the same id.
        for (Task task : mTasks.values()) {
            // A cached pool usually starts a task at once, so without cancelRunning few tasks are
            // ever still waiting to be dropped.
            if (cancelRunning || !task.running) {
                task.cancel();
                mTasks.remove(task.info.id, task);
            }
        }
    }

    @Override
    public void release() {
        stopAll(true);
        mExecutor.shutdown();
        // Drops queued events that have not yet run on the main thread.
        mMainHandler.removeCallbacksAndMessages(null);
        mCallback = null;
    }

    private class Task implements Runnable {
        final DownloaderInfo info;
        volatile boolean cancelled;
        volatile boolean running;
        /**
         * Volatile because it is assigned on the worker thread and read by cancel on another
         * thread.
         */
        volatile Call call;

        Task(DownloaderInfo info) {
            this.info = info;
        }

        void cancel() {
            // The flag is set before call is read; if cancel comes before call is assigned,
            // execute sees the flag at its check right after the assignment.
            cancelled = true;
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }

        /**
         * Runs cb on the main thread unless this task has been stopped by then.
         */
        void post(final Runnable cb) {
            mMainHandler.post(() -> {
                if (!cancelled && mCallback != null) {
                    cb.run();
                }
            });
        }

        @Override
        public void run() {
            // Set first, so from here on stopAll(false) leaves this task running.
            running = true;
            try {
                if (!cancelled) {
                    execute();
                }
            } finally {
                // Runs on failure too; remove(id, this) keeps a newer task with the same id
                // registered.
                mTasks.remove(info.id, this);
            }
        }

        private void execute() {
            final int id = info.id;
            final int type = info.type;
            // Posted before any I/O, so even an immediate failure is reported after onStart.
            post(() -> mCallback.onStart(id, type));
            File dir = new File(info.dir);
            // Example: id 42, type 2 saves <dir>/42.zip via <dir>/42.zip.tmp; every apk task
            // writes update.apk, so each apk download replaces the last.
            File file = new File(dir, type == TYPE_APK ? "update.apk" : id + ".zip");
            File tmp = new File(dir, file.getName() + ".tmp");
            // Set before fetching, so the DownloaderInfo passed to onError also carries the path.
            info.filePath = file.getAbsolutePath();
            // Stays -1 unless an HTTP status is known; a 404 answer reaches onError with code 404.
            int errCode = ERR_IO;
            try {
                // The result is ignored; a folder that cannot be created shows up as an
                // IOException when the tmp file is opened.
                dir.mkdirs();
                call = mClient.newCall(new Request.Builder().url(info.url).build());
                // Closes the race with cancel: a cancel that found call still null is caught here.
                if (cancelled) {
                    return;
                }
                // Try-with-resources closes the response even when save throws.
                try (Response response = call.execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        errCode = response.code();
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the length is unknown; save then posts no
                    // percentages until its final 100.
                    info.fileSize = body.contentLength();
                    final long size = info.fileSize;
                    post(() -> mCallback.onFileSize(id, size, type));
                    // Bytes go to the tmp file, so a partial download never sits under the final
                    // name.
                    save(body.byteStream(), tmp);
                }
                // How renameTo treats an existing target depends on the platform, so the old file
                // is removed first.
                if (file.exists()) {
                    file.delete();
                }
                if (!tmp.renameTo(file)) {
                    throw new IOException("rename failed: " + file);
                }
            } catch (IOException | RuntimeException e) {
                // A cancelled call or save also ends here, with no event; the tmp file is removed
                // so the next attempt starts clean.
                tmp.delete();
                if (!cancelled) {
                    LogUtil.e(TAG, "download " + info + " failed: " + e.getMessage());
                    final int code = errCode;
                    post(() -> mCallback.onError(id, code, info, type));
                }
                return;
            }
            LogUtil.d(TAG, "downloaded " + info);
            // For a book, the listener therefore sees onComplete before onUnzipStart.
            post(() -> mCallback.onComplete(id, info, type));
            if (type != TYPE_BOOK_RES) {
                return;
            }

            post(() -> mCallback.onUnzipStart(id, info, type));
            // The zip was saved in info.dir, but the book is unpacked into the app files dir under
            // its id.
            File bookDir = new File(PathUtil.getAppFilesDirPath(mContext), String.valueOf(id));
            try {
                unzip(file, bookDir);
                LogUtil.d(TAG, "unzipped into " + bookDir);
                post(() -> mCallback.onUnzipComplete(id, info, type));
            } catch (IOException | RuntimeException e) {
                LogUtil.e(TAG, "unzip " + info + " failed: " + e.getMessage());
                // String.valueOf turns a null message into "null", so onUnzipError never gets
                // null.
                final String msg = String.valueOf(e.getMessage());
                post(() -> mCallback.onUnzipError(id, msg, info, type));
            } finally {
                // The zip is removed whether or not unzip succeeded, so a failed unzip needs a new
                // download.
                file.delete();
            }
        }

        private void save(InputStream in, File tmp) throws IOException {
            long total = info.fileSize;
            long done = 0;
            int lastPercent = -1;
            byte[] buf = new byte[8192];
            try (OutputStream out = new FileOutputStream(tmp)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buf, 0, n);
                    done += n;
                    // Example: total 20000 gives 40 after 8192 bytes, 81 after 16384 and 100 at
                    // 20000; only rises are posted, so there are at most 101 events. When total is
                    // unknown, percent stays at -1 and nothing is posted here.
                    final int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        post(() -> mCallback.onProgress(info.id, percent, info.type));
                    }
                }
            }
            // Guarantees a final 100, both when the size was unknown and when fewer bytes arrived
            // than the length announced.
            if (lastPercent < 100) {
                post(() -> mCallback.onProgress(info.id, 100, info.type));
            }
        }

        /**
         * Replaces destDir's content with the zip's entries; the marker is written only once
         * every entry is out, so a half-unzipped book is never taken as complete.
         */
        private void unzip(File zip, File destDir) throws IOException {
            // Old content is gone before new entries are written; if unzip then fails, the folder
            // holds partial content and no marker.
            FileUtils.deleteDir(destDir);
            // mkdirs also returns false when the folder already exists, so isDirectory tells that
            // case from a real failure.
            if (!destDir.mkdirs() && !destDir.isDirectory()) {
                throw new IOException("can't create " + destDir);
            }
            // Canonical form resolves ".." and links; the trailing separator stops a sibling such
            // as .../42x from passing a startsWith test for .../42.
            String root = destDir.getCanonicalPath() + File.separator;
            byte[] buf = new byte[8192];
            int count = 0;
            try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    // Checked once per entry, so a large entry is copied in full before a cancel
                    // takes effect.
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    count++;
                    File out = new File(destDir, entry.getName());
                    // An entry name such as "../x" or an absolute path resolves outside the book
                    // folder and fails the whole unzip.
                    if (!out.getCanonicalPath().startsWith(root)) {
                        throw new IOException("bad zip entry: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // The parent is created because a zip may list files without their directory
                    // entries.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        int n;
                        // A ZipInputStream read returns -1 at the end of the current entry, so
                        // this loop copies one entry only.
                        while ((n = in.read(buf)) != -1) {
                            os.write(buf, 0, n);
                        }
                    }
                }
            }
            // Directory entries count too; zero entries means the file was empty or not a zip, and
            // no marker is written.
            if (count == 0) {
                throw new IOException("not a zip or empty: " + zip.getName());
            }
            try (OutputStream os = new FileOutputStream(new File(destDir, UNZIP_MARKER))) {
                // The marker holds the current time in milliseconds as decimal text.
                os.write(String.valueOf(System.currentTimeMillis()).getBytes("UTF-8"));
            }
        }
    }
}
