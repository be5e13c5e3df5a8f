/*
 * Streams one HTTP download into a file under the open-screen folder, optionally resuming from a
 * byte offset. The network call is made blocking inside downloadFile, so the whole transfer runs
 * on the caller's thread. Only the callback calls hop to the main thread, through a main-looper
 * Handler that posts progress percentages, the finished file or an error message.
 */
package com.solvevex.huiben.utils;

import android.os.Handler;
import android.os.Looper;

import com.solvevex.huiben.interfaces.DownloadCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Downloads a file into Constants.APP_ROOT_PATH through ApiService.download; progress, completion
 * and errors are reported on the main thread.
 */
public class FileDownLoad {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Blocks the calling thread (callers run it on their own thread). range is the byte to start
     * from: 0 writes the whole file anew, more appends to what fileName already holds.
     */
    public static void downloadFile(ApiService service, final int range, String url, String fileName,
                                    final DownloadCallBack callBack) {
        File dir = new File(Constants.APP_ROOT_PATH);
        final File file = new File(dir, fileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new java.io.IOException("cannot create " + dir);
            }
            // A positive range becomes a Range header such as "bytes=1024-", so the server sends
            // only the rest of the file. A range of 0 passes null and asks for the whole file.
            ResponseBody body = service.download(range > 0 ? "bytes=" + range + "-" : null, url).blockingSingle();
            // The total counts the bytes already on disk plus those still to come, so percentages
            // cover the whole file. For example, range 1024 and a 3072-byte body give a total of
            // 4096.
            long total = range + body.contentLength();
            in = body.byteStream();
            out = new FileOutputStream(file, range > 0);
            byte[] buf = new byte[8192];
            long done = range;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                // For example, done 2048 of total 4096 gives 50, while a total of 0 or less always
                // reports 0.
                final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                // Progress is posted only when the whole-number percent changes, which gives about
                // a hundred posts instead of one per 8 KB buffer.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onProgress(percent);
                        }
                    });
                }
            }
            // The stream is closed before onCompleted, so the file is complete on disk when the
            // callback reads it. Nulling it keeps the finally block from closing it a second time.
            out.close();
            out = null;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onCompleted(file);
                }
            });
        } catch (final Throwable e) {
            closeQuietly(out);
            out = null;
            // A fresh download leaves no partial file behind, while a resumed one keeps the bytes
            // that were already there.
            if (range <= 0) {
                file.delete();
            }
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    // String.valueOf turns a null message into the text "null", so onError never
                    // receives null.
                    callBack.onError(String.valueOf(e.getMessage()));
                }
            });
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Close errors are ignored so that cleanup cannot replace the success or error already
     * reported.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }
}
