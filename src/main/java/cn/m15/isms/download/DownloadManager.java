/*
 * A process-wide singleton keeps a list of urls, which gives their positions, and a map from url
 * to its DownloadRequest; both are guarded by the instance's lock. enqueue registers a request
 * under the lock and then starts one daemon thread per download. That thread runs fetch outside
 * the lock and reports through the request's volatile progress and cancelled fields. Callers poll
 * getProgress or indexOf, and remove sets cancelled, which fetch checks after each read.
 * startDownload, download, getStatus and removeTask simply forward to enqueue, getProgress and
 * remove.
 */
package cn.m15.isms.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads files over HTTP in the background, keyed by their url. Progress of a url: -1 unknown
 * (never queued or removed), 0..99 running, 100 done, -2 failed. A failed url reads -2 once, for
 * its reader to tell of the failure, and from then on -1, so that it can be queued again.
 */
public class DownloadManager {
    /**
     * Created lazily; getInstance is synchronized so two threads cannot each create one.
     */
    private static DownloadManager instance;
    /**
     * Urls in the order they were first queued. A failed url queued again before its failure is
     * read keeps its old place, since only new urls are appended.
     */
    private final ArrayList urls = new ArrayList();
    private final HashMap requests = new HashMap();

    private DownloadManager() {
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /** Queues url unless it is queued, running or done already. */
    public void enqueue(Context context, final String url, final DownloadRequest request) {
        // The background thread keeps only the application context, so the calling activity can
        // finish at once, as UpdateActivity does.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (this) {
            DownloadRequest old = (DownloadRequest) requests.get(url);
            // A pending, running or finished request wins and the new one is dropped; only a
            // failed one (-2) is replaced.
            if (old != null && old.progress != -2) {
                return;
            }
            // prepare fixes filePath before the request becomes visible, so getFilePath can return
            // it at once.
            request.prepare(url);
            // Reset because a request object passed in again may still hold -2 from an earlier
            // failure.
            request.progress = 0;
            if (old == null) {
                urls.add(url);
            }
            requests.put(url, request);
        }
        // Started outside the lock, so a slow connection never holds up the synchronized readers.
        Thread t = new Thread(new Runnable() {
            public void run() {
                fetch(appContext, url, request);
            }
        }, "download");
        t.setDaemon(true);
        t.start();
    }

    public void startDownload(Context context, String url, DownloadRequest request) {
        enqueue(context, url, request);
    }

    public void download(Context context, String url, DownloadRequest request) {
        enqueue(context, url, request);
    }

    /** Position of url among the queued, running and finished downloads, or -1. */
    public synchronized int indexOf(String url) {
        DownloadRequest request = (DownloadRequest) requests.get(url);
        // A failed entry counts as not queued here, which matches the -1 that getProgress gives
        // after reporting the failure.
        if (request == null || request.progress == -2) {
            return -1;
        }
        return urls.indexOf(url);
    }

    public synchronized int getProgress(String url) {
        DownloadRequest request = (DownloadRequest) requests.get(url);
        if (request != null && request.progress == -2) {
            remove(url);
        }
        // request is still held locally, so this call returns -2 even though the entry was just
        // removed.
        return request == null ? -1 : request.progress;
    }

    public int getStatus(String url) {
        return getProgress(url);
    }

    public synchronized String getFilePath(String url) {
        DownloadRequest request = (DownloadRequest) requests.get(url);
        return request == null ? null : request.filePath;
    }

    /** Forgets url; a running download of it stops. */
    public synchronized void remove(String url) {
        // Setting cancelled is the only way to stop fetch. The thread notices it after its next
        // read, deletes the partial file and sets -2 on a request that is no longer in the map.
        DownloadRequest request = (DownloadRequest) requests.remove(url);
        if (request != null) {
            request.cancelled = true;
        }
        urls.remove(url);
    }

    public void removeTask(String url) {
        remove(url);
    }

    private void fetch(Context context, String url, DownloadRequest request) {
        File file = new File(request.filePath);
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            // Any status other than 200 goes to the failure path below.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            // -1 when the server sends no length; progress then stays 0 until the download
            // completes.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked only after a read returns, so a cancel takes effect at the next
                    // chunk or at the read timeout.
                    if (request.cancelled) {
                        throw new java.io.IOException("cancelled");
                    }
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // Capped at 99 so that 100 is only set after onDone. For example, 4096 of
                        // 8192 bytes gives 4096 * 100 / 8192 = 50.
                        request.progress = (int) Math.min(99, done * 100 / total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // onDone runs before progress becomes 100, so a reader that sees 100 also sees the
            // part row written. An exception thrown in onDone marks the download failed.
            request.onDone(context);
            request.progress = 100;
        } catch (Exception e) {
            Log.w("DownloadManager", "download failed: " + url, e);
            // Streams are already closed by the inner finally, so the partial file can be removed.
            file.delete();
            request.progress = -2;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
