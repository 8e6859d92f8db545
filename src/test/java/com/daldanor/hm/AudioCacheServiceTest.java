/*
 * Exercises the audio cache service under Robolectric, both through action intents and through
 * direct and bound calls, against the local server from TestSupport, which answers 404 for
 * "missing.wav". setUp binds that server to a free port, takes the service from AppHost, records
 * its six kinds of local broadcast and switches to the cache file "cache_a". It then clears the
 * record, so each test starts with none of those broadcasts. Each test delivers work, waits for it
 * with host.settle(), and checks files on disk, item states and the last broadcast of a given
 * name.
 */
package com.daldanor.hm;

import static com.daldanor.hm.TestSupport.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of each broadcast action the tests listen for; the recorder subscribes to six names
     * under it.
     */
    private static final String BROADCAST = "com.daldanor.hm.AudioCache.broadcast.";
    private final AppHost host = new AppHost();
    private HttpServer server;
    private String base;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the base URL is built from the port
        // actually bound, so item URLs are only known after this.
        server = TestSupport.serve(0, "missing.wav");
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        cache = host.service(AudioCacheService.class);
        broadcasts = TestSupport.record(host.app, BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        // The switch is settled before the record is cleared, so whatever it broadcast never
        // reaches a test's assertions.
        cache.switchToCache("cache_a");
        host.settle();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds an explicit intent to the service for one action name; fromUri is the item's full
     * URL, the same form the cache methods take, and is null for actions on the whole cache file.
     */
    private Intent action(String action, String fromUri) {
        return new Intent("com.daldanor.hm.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.daldanor.hm.extra.FROM_URI", fromUri);
    }

    /**
     * Returns the full URL rather than the name, since getItemPath, isCached and the broadcasts
     * all use that form.
     */
    private String download(String name) throws Exception {
        host.deliver(action("DOWNLOAD", base + name));
        host.settle();
        return base + name;
    }

    @Test
    public void downloadCachesTheFileThroughTheIntentAndTheBinder() throws Exception {
        // At each progress broadcast the receiver copies the notification then posted under the
        // download id, so the last entry shows the state after the final chunk.
        final List<Notification> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        }, new IntentFilter("com.daldanor.hm.FileDownloader.broadcast.PROGRESS") {{
            // Mirrors the default category that TestSupport.record also puts on its filters.
            addCategory(Intent.CATEGORY_DEFAULT);
        }});

        String uri = download("tone.wav");

        String path = cache.getItemPath(uri);
        // The downloaded file lies directly inside the directory named by the current cache key.
        assertEquals(new File(cache.getCurrentKey()), new File(path).getParentFile());
        // The whole body of 20000 bytes was written, not only the first half the server flushes.
        assertEquals(TestSupport.BODY_SIZE, new File(path).length());
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getCacheItem(uri).state);
        assertEquals(uri, last(broadcasts, "DOWNLOADED").getStringExtra("com.daldanor.hm.extra.FROM_URI"));
        assertEquals(path, last(broadcasts, "DOWNLOADED").getStringExtra("com.daldanor.hm.extra.TO_PATH"));
        Notification shown = progress.get(progress.size() - 1);
        // Progress and maximum are both 20000, so the last progress notification shows the
        // download complete.
        assertEquals(TestSupport.BODY_SIZE, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(TestSupport.BODY_SIZE, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((LocalBinder<AudioCacheService>) cache.onBind(new Intent())).getService();
        // Asked again for a URL it already holds, the service returns true and broadcasts
        // ALREADY_IN_CACHE.
        assertTrue(api.downloadItem(uri, false, false, null));
        host.settle();
        assertEquals(uri, last(broadcasts, "ALREADY_IN_CACHE").getStringExtra("com.daldanor.hm.extra.FROM_URI"));
        // Nothing is downloaded, so the service doesn't stay in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // An activity PendingIntent for the player, handed to the next download with its third
        // argument set.
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 0, new Intent(host.app, AudioplayerActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        assertTrue(api.downloadItem(base + "other.wav", false, true, autoplay));
        host.settle();
        // Once other.wav is downloaded, the service has started the player activity from that
        // PendingIntent.
        assertEquals(AudioplayerActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelDownloadStopsItAndRemovesThePartialFile() throws Exception {
        // A "slow" path makes the server send half the body, count down slowRequest and pause for
        // a second before the rest.
        String uri = base + "slow.wav";
        // This direct call starts the service, which Robolectric only records; the recorded intent
        // is then delivered by hand.
        cache.downloadItem(uri);
        host.deliver(shadowOf(host.app).getNextStartedService());
        // Waits until the server is in its pause, so the cancel below lands mid-download.
        assertTrue(TestSupport.slowRequest.await(5, TimeUnit.SECONDS));
        File partial = new File(cache.getItemPath(uri));
        // The file is written on another thread, so it is polled up to 100 times every 10 ms, one
        // second in all.
        for (int i = 0; i < 100 && !partial.exists(); i++) Thread.sleep(10);
        assertTrue(partial.exists());

        // Cancelled during the pause, the item ends CANCELLED and its half-written file is
        // removed.
        cache.cancelDownload(uri);
        host.settle();

        assertEquals(CacheItem.State.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(partial.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlag() throws Exception {
        String uri = download("tone.wav");
        String path = cache.getItemPath(uri);

        // DELETE takes the same URL as the download; the DELETED broadcast reports the path that
        // was removed.
        host.deliver(action("DELETE", uri));
        host.settle();

        assertFalse(new File(path).exists());
        assertEquals(path, last(broadcasts, "DELETED").getStringExtra("com.daldanor.hm.extra.TO_PATH"));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedCacheComesBackInANewInstance() throws Exception {
        String uri = download("tone.wav");
        // A save is asked for and, after a 2 ms pause, an item's state is changed while that save
        // may still be running.
        host.deliver(action("SAVE_CACHE", null).putExtra("com.daldanor.hm.extra.FILENAME", ""));
        Thread.sleep(2);
        cache.setItemState(uri, CacheItem.State.READY);
        host.settle();
        // The save reports the current cache name, "cache_a".
        assertEquals("cache_a", last(broadcasts, "SAVED").getStringExtra("com.daldanor.hm.extra.FILENAME"));
        // The change came while the save ran, so it still counts as unsaved.
        broadcasts.clear();
        // ONLY_IF_CHANGED still produces a SAVED broadcast, because of the READY change made
        // above.
        host.deliver(action("SAVE_CACHE", null).putExtra("com.daldanor.hm.extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals("cache_a", last(broadcasts, "SAVED").getStringExtra("com.daldanor.hm.extra.FILENAME"));
        // The first instance is taken out of the host and destroyed before a new one starts.
        host.services.remove(AudioCacheService.class).destroy();
        host.settle();
        // With null registered under "cache_a", what the second instance knows of the item is
        // checked only after its LOAD_CACHE.
        AudioCacheService.registerCache("cache_a", null);

        AudioCacheService second = host.service(AudioCacheService.class);
        second.switchToCache("cache_a");
        host.deliver(action("LOAD_CACHE", null));
        host.settle();

        assertEquals("cache_a", last(broadcasts, "LOADED").getStringExtra("com.daldanor.hm.extra.FILENAME"));
        assertTrue(second.isCached(uri));
        assertTrue(new File(second.getItemPath(uri)).exists());
    }

    @Test
    public void switchToCacheKeepsEachFileApartAndMergeAndDeleteJoinsThem() throws Exception {
        String uri = download("tone.wav");

        // After the switch, the item is missing from cache_b yet present in the cache_a file as
        // read from disk.
        cache.switchToCache("cache_b");
        host.settle();
        assertFalse(cache.isCached(uri));
        assertTrue(AudioCacheLoader.readCache(host.app, "cache_a").isCached(uri));

        // A load of another file than the current one ends too, so that name loads again later.
        host.deliver(action("LOAD_CACHE", null).putExtra("com.daldanor.hm.extra.FILENAME", "cache_a"));
        host.settle();
        // Switching back and loading again gives a LOADED for cache_a, which shows the earlier
        // load of that name ended.
        cache.switchToCache("cache_a");
        host.deliver(action("LOAD_CACHE", null));
        host.settle();
        assertEquals("cache_a", last(broadcasts, "LOADED").getStringExtra("com.daldanor.hm.extra.FILENAME"));
        cache.switchToCache("cache_b");
        host.settle();
        broadcasts.clear();

        // Merging cache_a into the current cache_b brings its item across, broadcasts LOADED with
        // the merged name and deletes the cache_a file from the app's files directory.
        cache.mergeAndDelete("cache_a");
        host.settle();
        assertTrue(cache.isCached(uri));
        assertEquals("cache_a", last(broadcasts, "LOADED").getStringExtra("com.daldanor.hm.extra.FILENAME"));
        assertFalse(host.app.getFileStreamPath("cache_a").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "tone.wav";
        // The download is asked for while cache_a is current, and the switch to cache_b happens
        // before settling.
        cache.downloadItem(uri);
        cache.switchToCache("cache_b");
        host.settle();

        // The finished item is recorded both in the cache_a file on disk and in the map registered
        // for cache_a, not in the current cache.
        assertTrue(AudioCacheLoader.readCache(host.app, "cache_a").isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, AudioCacheService.getCache("cache_a").getState(uri));
        assertEquals(uri, last(broadcasts, "DOWNLOADED").getStringExtra("com.daldanor.hm.extra.FROM_URI"));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void failedDownloadsAndDroppedItemsAreReported() throws Exception {
        // missing.wav gets a 404, and the ERROR broadcast names the URL under FILE with the status
        // code in its message.
        String missing = download("missing.wav");
        assertEquals(missing, last(broadcasts, "ERROR").getStringExtra("com.daldanor.hm.extra.FILE"));
        assertTrue(last(broadcasts, "ERROR").getStringExtra("com.daldanor.hm.extra.ERROR_MESSAGE").contains("404"));
        // A "page" path is served as text/html, and the error message names that content type.
        String page = download("page.wav");
        assertEquals(page, last(broadcasts, "ERROR").getStringExtra("com.daldanor.hm.extra.FILE"));
        assertTrue(last(broadcasts, "ERROR").getStringExtra("com.daldanor.hm.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, cache.getCacheItem(missing).state);

        // A map of one item drops the older item, and its file, for the next one.
        AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
        // Switching makes the map registered under "small" current, so the next downloads go into
        // it.
        cache.switchToCache("small");
        String first = download("tone.wav");
        String path = cache.getItemPath(first);
        // The second download takes the only slot, so the first item is dropped with a DELETED
        // broadcast.
        download("other.wav");

        assertEquals(first, last(broadcasts, "DELETED").getStringExtra("com.daldanor.hm.extra.FROM_URI"));
        assertFalse(new File(path).exists());
        // hasItem is false, so the item is gone from the map, not just marked uncached.
        assertFalse(cache.hasItem(first));
    }
}
