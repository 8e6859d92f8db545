/*
 * Cancel requests are recorded on the main thread as they arrive, and download requests are
 * handled one after another on the IntentService worker thread. The two sides share only
 * cancelTimes, which is why it is a ConcurrentHashMap. A download streams the response into the
 * file in 8192-byte chunks and checks for a cancel after every read. A cancel or an IOException
 * deletes the partial file before the closing broadcast is sent.
 */
package com.daldanor.hm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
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
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports through local
 * broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every reply carries the
 * request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService
{
    /**
     * Cancels the running or queued downloads of FROM_URI asked for before it (both carry
     * TIMESTAMP). It is acted on in onStartCommand(), on the main thread, so it takes effect while
     * a download runs.
     */
    public static final String ACTION_CANCEL = "com.daldanor.hm.FileDownloader.action.CANCEL";

    /**
     * Each reply action is this prefix plus a name, for example
     * "com.daldanor.hm.FileDownloader.broadcast.DOWNLOADED".
     */
    private static final String BROADCAST_PREFIX = "com.daldanor.hm.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.daldanor.hm.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.daldanor.hm.extra.TO_PATH";
    /**
     * Download and cancel requests both carry this value, and isCancelled compares the two.
     */
    private static final String EXTRA_TIMESTAMP = "com.daldanor.hm.extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY = "com.daldanor.hm.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.daldanor.hm.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.daldanor.hm.extra.AUDIO_CACHE_FILENAME";

    /**
     * The time of the latest cancel request, by URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        // The name passed to IntentService names its worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent joins the queue, so a cancel is recorded
        // even while onHandleIntent is busy with an earlier download.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            if(fromUri != null)
            {
                // A cancel with no TIMESTAMP uses the current time. A later cancel for the same
                // URI replaces the earlier time. A cancel stamped 1000 stops requests stamped 900
                // or 1000, but not one stamped 1100.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }

        // A CANCEL intent is still queued, and it does nothing when it reaches onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A download request must carry TO_PATH.
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));

        // The cancel check comes before the exists check, so a cancelled request reports CANCELLED
        // even when the file is already there.
        if(isCancelled(intent))
        {
            reply(intent, "CANCELLED");
        }
        else if(file.exists() && intent.getBooleanExtra("com.daldanor.hm.extra.OVERWRITE", false) == false)
        {
            // If the file exists and OVERWRITE is absent or false, the request counts as done with
            // no network access.
            reply(intent, "DOWNLOADED");
        }
        else
        {
            download(intent, fromUri, file);
        }
    }

    private void download(Intent intent, String fromUri, File file)
    {
        HttpURLConnection connection = null;

        // DOWNLOADING is sent before connecting, so receivers hear it even when ERROR follows at
        // once.
        reply(intent, "DOWNLOADING");

        try
        {
            // The mkdirs result is ignored. If a directory is missing, opening the
            // FileOutputStream below throws FileNotFoundException, and the catch handles it.
            file.getParentFile().mkdirs();

            connection = (HttpURLConnection)new URL(fromUri).openConnection();

            String accept = intent.getStringExtra("com.daldanor.hm.extra.ACCEPT_HEADER");

            if(accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request. Any status other than 200, including 204 or 206,
            // gives ERROR with text such as "HTTP 404 Not Found", and the file is left untouched.
            int status = connection.getResponseCode();

            if(status != HttpURLConnection.HTTP_OK)
            {
                replyError(intent, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.daldanor.hm.extra.UNACCEPTABLE_MIME_TYPES");

            // Only the media type before any ";" is compared, after trimming. For example,
            // "audio/mpeg; charset=x" is checked as "audio/mpeg", with an exact, case-sensitive
            // match.
            if(contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim()))
            {
                replyError(intent, "Unacceptable content type " + contentType);
                return;
            }

            // This is -1 when the server sends no length. In that case progressBytes never equals
            // totalBytes, and progress is reported only by the time rule.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always report, because now - 0 is at least 250.
            long lastReport = 0;
            byte[] buffer = new byte[8192];

            // FileOutputStream truncates any existing file. Try-with-resources closes both streams
            // before the cancel check and deletion below.
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                int count;

                while((count = in.read(buffer)) != -1)
                {
                    if(isCancelled(intent))
                    {
                        // The cancel is checked after the read but before the write, so the chunk
                        // just read is dropped.
                        break;
                    }

                    out.write(buffer, 0, count);
                    progressBytes += count;

                    long now = System.currentTimeMillis();

                    // At most one PROGRESS a quarter second, and one at the end.
                    if(now - lastReport >= 250 || progressBytes == totalBytes)
                    {
                        lastReport = now;

                        Intent progress = replyIntent(intent, "PROGRESS");

                        // Both extras are longs, and TOTAL_BYTES may be -1.
                        progress.putExtra("com.daldanor.hm.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.daldanor.hm.extra.TOTAL_BYTES", totalBytes);

                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }

            // Both a break and the end of the stream reach this check. A cancel recorded after the
            // last chunk still deletes the finished file and reports CANCELLED.
            if(isCancelled(intent))
            {
                file.delete();
                reply(intent, "CANCELLED");
            }
            else
            {
                reply(intent, "DOWNLOADED");
            }
        }
        catch(IOException e)
        {
            // An IOException from connecting, reading the status or streaming ends up here.
            // ERROR_MESSAGE is null when the exception has no message.
            file.delete();
            replyError(intent, e.getMessage());
        }
        finally
        {
            // This runs on every path, including the early returns after an ERROR reply.
            if(connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * A request without TIMESTAMP reads as 0, so any cancel of its URI stops it. Equal times count
     * as cancelled.
     */
    private boolean isCancelled(Intent intent)
    {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));

        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private Intent replyIntent(Intent request, String broadcast)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + broadcast);

        // Every category of an intent must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT. TrackLoader's filter does this.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // A missing AUTOPLAY is sent as false. AUTOPLAY_INTENT is copied only when the request has
        // one.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));

        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

        if(autoplayIntent != null)
        {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        return intent;
    }

    private void reply(Intent request, String broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent(request, broadcast));
    }

    private void replyError(Intent request, String message)
    {
        Intent intent = replyIntent(request, "ERROR");

        // The message may be null, as with an IOException that has none.
        intent.putExtra("com.daldanor.hm.extra.ERROR_MESSAGE", message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
