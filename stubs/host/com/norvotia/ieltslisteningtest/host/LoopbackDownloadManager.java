// Stand-in for Android's DownloadManager service, as a Robolectric shadow (Robolectric's own never
// fetches, and its cursor throws on isAfterLast). enqueue fetches the request's URL path from the
// loopback ContentServer, whatever the host, into the request's destination on a worker thread;
// query reports status, reason, bytes so far and total, filtered by id and status; the end of each
// download is broadcast as ACTION_DOWNLOAD_COMPLETE, a short while after its final status.
package com.norvotia.ieltslisteningtest.host;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(DownloadManager.class)
public class LoopbackDownloadManager {
    private static final Map<Long, long[]> state = new LinkedHashMap<>(); // status, reason, so far, total
    private static final Map<Long, String> uris = new LinkedHashMap<>();
    private static long lastId;

    @Resetter
    public static synchronized void reset() {
        state.clear();
        uris.clear();
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        // Only the request's URI and destination are read, so its title, headers and allowed
        // network types are ignored, though Android's DownloadManager honours them.
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        Uri dest = ReflectionHelpers.getField(request, "mDestinationUri");
        long id;
        long[] s = {DownloadManager.STATUS_PENDING, 0, 0, -1};
        synchronized (LoopbackDownloadManager.class) {
            id = ++lastId;
            state.put(id, s);
            uris.put(id, uri.toString());
        }
        String url = ContentServer.running.base() + uri.getEncodedPath();
        new Thread(() -> fetch(id, s, url, new File(dest.getPath()))).start();
        return id;
    }

    private static void fetch(long id, long[] s, String url, File file) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 answer ends as FAILED with reason ERROR_HTTP_DATA_ERROR, whereas Android's
            // DownloadManager puts the HTTP status code itself in COLUMN_REASON.
            if (conn.getResponseCode() != 200)
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            set(s, DownloadManager.STATUS_RUNNING, 0, 0, conn.getContentLengthLong());
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; set(s, DownloadManager.STATUS_RUNNING, 0, s[2] + n, s[3]))
                    out.write(buf, 0, n);
            }
            set(s, DownloadManager.STATUS_SUCCESSFUL, 0, s[2], s[3]);
        } catch (Exception e) {
            set(s, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR, s[2], s[3]);
        }
        try { // as on a device, the broadcast reaches the app after its own polling saw the final status
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
        }
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
    }

    private static void set(long[] s, long status, long reason, long soFar, long total) {
        synchronized (LoopbackDownloadManager.class) {
            s[0] = status;
            s[1] = reason;
            s[2] = soFar;
            s[3] = total;
        }
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        // Only these six columns exist, so asking for another such as COLUMN_LOCAL_URI or
        // COLUMN_TITLE gives index -1, unlike Android's cursor, which has them.
        MatrixCursor c = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        synchronized (LoopbackDownloadManager.class) {
            for (Map.Entry<Long, long[]> e : state.entrySet()) {
                long[] s = e.getValue();
                boolean idMatch = ids == null;
                for (int i = 0; ids != null && i < ids.length; i++)
                    idMatch |= ids[i] == e.getKey();
                if (idMatch && (statuses == null || (statuses & s[0]) != 0))
                    c.addRow(new Object[]{e.getKey(), uris.get(e.getKey()), s[0], s[1], s[2], s[3]});
            }
        }
        return c;
    }
}
