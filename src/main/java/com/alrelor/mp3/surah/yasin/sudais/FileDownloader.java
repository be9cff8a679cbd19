/*
 * Handles download and cancel intents as an IntentService: onStartCommand sees each intent on the
 * main thread as it arrives, then onHandleIntent takes them one by one on a single worker thread.
 * The static cancelRequests set links the two: a CANCEL's uri is added on arrival and removed by
 * whichever check meets it first. fetch streams into a part file and returns an outcome name, and
 * reply turns each outcome into a local broadcast.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (with an
 * ERROR_MESSAGE). Every broadcast carries the request's extras. A reply whose type is in
 * UNACCEPTABLE_MIME_TYPES is an error. Without OVERWRITE an existing file counts as downloaded.
 * The action CANCEL stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.alrelor.mp3.surah.yasin.sudais.FileDownloader.action.CANCEL";

    /** Uris whose CANCEL arrived and is not yet acted on. */
    private static final Set<String> cancelRequests = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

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
        // A CANCEL is noted at once: in the queue it would wait for the download it stops.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequests.add(intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI"));
        }
        // The superclass queues the intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI");
        // Keyed by uri alone. CANCEL while A is queued: A's own turn takes the entry and reports
        // CANCELLED, and the later CANCEL finds nothing and stays silent. CANCEL while A runs:
        // fetch takes it. CANCEL with no A: its own intent takes it.
        boolean cancelled = cancelRequests.remove(url);
        if (cancelled) {
            // a download cancelled while queued, or a CANCEL that found no download to stop
            broadcaster.sendBroadcast(reply(intent, "CANCELLED"));
        } else if (!ACTION_CANCEL.equals(intent.getAction())) {
            File file = new File(intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TO_PATH"));
            if (!intent.getBooleanExtra("com.alrelor.mp3.surah.yasin.sudais.extra.OVERWRITE", false) && file.exists()) {
                broadcaster.sendBroadcast(reply(intent, "DOWNLOADED"));
            } else {
                broadcaster.sendBroadcast(reply(intent, "DOWNLOADING"));
                // fetch blocks this worker until it ends, so queued requests wait behind it.
                broadcaster.sendBroadcast(reply(intent, fetch(intent, url, file)));
            }
        }
    }

    /**
     * Fetches the url into a ".part" file that becomes the file once complete, so the file only
     * ever exists whole. Returns the outcome: DOWNLOADED, CANCELLED or ERROR.
     */
    private String fetch(Intent intent, String url, File file) {
        // The part file sits beside the target, e.g. a target x.mp3 is written as x.mp3.part.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Headers must be set here: getContentType and getResponseCode open the
                // connection, and after that setRequestProperty is no longer allowed.
                connection.setRequestProperty("Accept", intent.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ACCEPT_HEADER"));
                ArrayList<String> refused = intent.getStringArrayListExtra("com.alrelor.mp3.surah.yasin.sudais.extra.UNACCEPTABLE_MIME_TYPES");
                String type = connection.getContentType();
                // Any status but 200 is an error. The type's parameters are dropped before the
                // lookup, e.g. text/html; charset=UTF-8 is matched as text/html, and the match is
                // exact.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || (type != null && refused != null && refused.contains(type.split(";")[0].trim()))) {
                    return "ERROR";
                }
                // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES 0 means
                // unknown.
                long total = Math.max(connection.getContentLength(), 0);
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long reported = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Cancellation is checked once per chunk, before the chunk is written; a
                        // CANCEL arriving after the last read stays in the set until its own
                        // intent reports it.
                        if (cancelRequests.remove(url)) {
                            return "CANCELLED";
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // at most two progress reports a second
                        if (SystemClock.uptimeMillis() - reported >= 500) {
                            reported = SystemClock.uptimeMillis();
                            broadcaster.sendBroadcast(reply(intent, "PROGRESS")
                                    .putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A failed rename is an ERROR, and the finally below then removes the part file.
                return part.renameTo(file) ? "DOWNLOADED" : "ERROR";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return "ERROR";
        } finally {
            // gone already after a complete download
            part.delete();
        }
    }

    private Intent reply(Intent request, String outcome) {
        Intent reply = new Intent("com.alrelor.mp3.surah.yasin.sudais.FileDownloader.broadcast." + outcome);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a receiver can tell which FROM_URI and TO_PATH a reply
        // belongs to.
        reply.putExtras(request);
        if ("ERROR".equals(outcome)) {
            reply.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_download, request.getStringExtra("com.alrelor.mp3.surah.yasin.sudais.extra.FROM_URI")));
        }
        return reply;
    }
}
