/*
 * Downloads files on the IntentService worker, one queued request at a time, and reports each
 * request through local broadcasts named BROADCAST plus an event word that carry the request's
 * extras: DOWNLOADING and PROGRESS while copying, then DOWNLOADED, CANCELLED or ERROR. Cancels are
 * recorded in cancels on the main thread as they arrive, so the worker can check them before
 * connecting and after every read.
 */
package com.dorvavex.bstgwanja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per request into a file, in order. A CANCEL request stops the download of
 * its URL that was asked for before it, whether running or waiting.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.dorvavex.bstgwanja.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dorvavex.bstgwanja.extra.";
    static final String ACTION_CANCEL = "com.dorvavex.bstgwanja.FileDownloader.action.CANCEL";
    /**
     * Progress is broadcast about once per 64 KiB (65536 bytes) written, not once per read.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    // URL -> time of its latest cancel request.
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, ahead of the worker, so a cancel is
        // recorded even while an earlier download is still copying.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP extra the cancel is dated now.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request is cancelled when its URL's latest cancel is not older than it: a request
        // stamped 1000 is stopped by a cancel stamped 1000 or 1500, while one stamped 2000 is not.
        // A request without TIMESTAMP counts as 0.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Cancelled while waiting in the queue: report it without connecting.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status but 200 ends as an ERROR broadcast through the catch below.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // "audio/mpeg; charset=x" is compared as "audio/mpeg".
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException(getString(R.string.unacceptable_mime_type, mimeType));
            }
            long total = connection.getContentLengthLong();
            broadcast("DOWNLOADING", intent, null);
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after every read of up to 8192 bytes, so a cancel stops the copy
                    // within one buffer.
                    if (isCancelled(intent)) {
                        throw new InterruptedIOException();
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With full reads of 8192 bytes, the first report comes at 65536 bytes and the
                    // next at 131072.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // With an unknown length (-1) the last report gives the bytes done as the total, so it
            // still reads as complete.
            broadcastProgress(intent, done, total > 0 ? total : done);
            broadcast("DOWNLOADED", intent, null);
        } catch (InterruptedIOException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            // A cancel mid-copy deletes the partial file; this catch comes first because the
            // nested exception class extends IOException.
            broadcast("CANCELLED", intent, null);
        } catch (IOException | RuntimeException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            // Failures delete the partial file too; an exception without a message is sent as its
            // toString.
            broadcast("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = new Intent(BROADCAST + "PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, such as FROM_URI and TO_PATH, so receivers can tell which
        // download the broadcast is about.
        intent.putExtras(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcast(String what, Intent request, String message) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (message != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        broadcaster.sendBroadcast(intent);
    }

    /** Thrown inside the copy loop when the download is cancelled. */
    private static class InterruptedIOException extends IOException {
    }
}
