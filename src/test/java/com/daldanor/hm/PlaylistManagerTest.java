package com.daldanor.hm;

import static com.daldanor.hm.AudioplayerPlaylistManager.EXTRA_FILENAME;
import static com.daldanor.hm.AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS;
import static com.daldanor.hm.AudioplayerPlaylistManager.EXTRA_STATUS;
import static com.daldanor.hm.TestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The media location plus each file from the track array, in array order, which is also the
     * key order of the expanded item map.
     */
    private static final List<String> PATHS = Arrays.asList("http://media/tone_a.wav", "http://media/tone_c.wav", "http://media/tone_e.wav");
    private final AppHost host = new AppHost();
    private final String prefix = AudioplayerPlaylistManager.getActionPrefix();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // The current playlist is static, so each test resets it to a fresh stub.
        AudioplayerPlaylistManager.setCurrentPlaylist(stub());
        broadcasts = record(prefix);
    }

    private List<Intent> record(String actionPrefix) {
        return TestSupport.record(host.app, actionPrefix + "broadcast.PLAYLIST_SAVED", actionPrefix + "broadcast.PLAYLIST_LOADED",
                actionPrefix + "broadcast.PLAYLIST_NOT_LOADED", actionPrefix + "broadcast.PLAYLIST_EXPANDED", actionPrefix + "broadcast.ERROR");
    }

    /**
     * Its id "sample" comes back in the EXPANDED broadcast; the media location is what the track
     * paths are built on.
     */
    private static Playlist stub() {
        Playlist playlist = new Playlist("sample", "Sample");
        playlist.mediaLocation = "http://media/";
        return playlist;
    }

    /**
     * filename may be null, as the save test uses to get an error.
     */
    private Intent request(Class<? extends Service> manager, String actionPrefix, String action, String filename) {
        return new Intent(actionPrefix + "action." + action, null, host.app, manager).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Expansion saves to "list" afterwards, so it ends with SAVED after EXPANDED and leaves a file
     * the load tests read.
     */
    private Intent expand(Class<? extends Service> manager, String actionPrefix) {
        return request(manager, actionPrefix, "EXPAND", "list")
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** A file that holds the time but no playlist: the read fails without an exception. */
    private void writeNoPlaylist(String filename) throws Exception {
        // The current time comes first, as in a saved file; the second object is a String where a
        // playlist belongs.
        try (ObjectOutputStream out = new ObjectOutputStream(host.app.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeLong(System.currentTimeMillis());
            out.writeObject("no playlist");
        }
    }

    private void run(Intent intent) throws Exception {
        host.deliver(intent);
        host.settle();
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSaves() throws Exception {
        run(expand(AudioplayerPlaylistManager.class, prefix));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(broadcasts));
        // The first broadcast, EXPANDED, carries the stub's id.
        assertEquals("sample", broadcasts.get(0).getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(PATHS, new ArrayList<>(playlist.itemMap.keySet()));
        AudioItem item = playlist.itemMap.get(PATHS.get(1));
        // Name, title, description and type of the second track, each from the matching resource
        // array.
        assertEquals(Arrays.asList("tone_c.wav", "Tone C", "A short tone at 523 Hz", "wav"),
                Arrays.asList(item.name, item.title, item.description, item.type));
    }

    @Test
    public void loadReadsTheSavedFileOrSaysWhyNot() throws Exception {
        run(expand(AudioplayerPlaylistManager.class, prefix));
        // Cleared so that the item map checked below must come from the load.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        run(AudioplayerPlaylistManager.createLoadIntent(host.app, "list"));
        // Index 2, since the expansion's EXPANDED and SAVED take 0 and 1.
        assertEquals("PLAYLIST_LOADED", names(broadcasts).get(2));
        assertEquals(PATHS, new ArrayList<>(AudioplayerPlaylistManager.getCurrentPlaylist().itemMap.keySet()));

        run(AudioplayerPlaylistManager.createLoadIntent(host.app, "missing"));
        // A file that was never written ends with status NOT_FOUND.
        assertEquals("NOT_FOUND", broadcasts.get(3).getStringExtra(EXTRA_STATUS));

        // The 5 ms pause makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        run(request(AudioplayerPlaylistManager.class, prefix, "LOAD", "list").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("PLAYLIST_NOT_LOADED", names(broadcasts).get(4));
        assertEquals("STALE", broadcasts.get(4).getStringExtra(EXTRA_STATUS));

        // A file that holds no playlist fails the read: not loaded, and the load is over.
        writeNoPlaylist("text");
        run(AudioplayerPlaylistManager.createLoadIntent(host.app, "text"));
        assertEquals("PLAYLIST_NOT_LOADED", names(broadcasts).get(5));
        assertEquals("ERROR_LOADING", broadcasts.get(5).getStringExtra(EXTRA_STATUS));
        // The failed read leaves no load marked as running.
        assertFalse(AudioplayerPlaylistManager.isLoading(host.app));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNeedsAFileName() throws Exception {
        // Writes the stub playlist to a file of that name in the app's files directory.
        run(request(AudioplayerPlaylistManager.class, prefix, "SAVE", "saved"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), names(broadcasts));
        assertTrue(host.app.getFileStreamPath("saved").exists());

        // Without a file name the save fails with an ERROR broadcast and status ERROR_SAVING.
        run(request(AudioplayerPlaylistManager.class, prefix, "SAVE", null));
        assertEquals("ERROR", names(broadcasts).get(1));
        assertEquals("ERROR_SAVING", broadcasts.get(1).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelEndsTheLoadOrExpansionUnderWay() throws Exception {
        // The same steps run once for a load of "list" and once for an expansion, against the same
        // manager.
        for (Intent intent : new Intent[] {AudioplayerPlaylistManager.createLoadIntent(host.app, "list"), expand(AudioplayerPlaylistManager.class, prefix)}) {
            // The worker is kept busy, so the request is under way when CANCEL arrives.
            CountDownLatch gate = new CountDownLatch(1);
            Service manager = host.service(AudioplayerPlaylistManager.class);
            // A runnable that waits on the gate is posted to the worker's looper, read from its
            // private field "mServiceLooper", so both deliveries queue behind it.
            new Handler((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).post(() -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            host.deliver(intent);
            host.deliver(request(AudioplayerPlaylistManager.class, prefix, "CANCEL", null));
            // Releasing the gate lets the queued work run; settle waits for it to finish.
            gate.countDown();
            host.settle();
        }
        // The expansion meets the cancelled flag before it starts, and ends once, as cancelled.
        assertEquals(Arrays.asList("ERROR", "ERROR"), names(broadcasts));
        // Each cancelled request ends with one ERROR broadcast whose status names what was
        // cancelled.
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA_STATUS));
        // The stored status is the last one written, from the cancelled expansion.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, AudioplayerPlaylistManager.getStatus(host.app));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // For each stored status, the expected results of isLoading, isExpanding and isSaving in
        // that order; EXPANDING counts as all three, SAVED as none.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // The preferences file is named by the action prefix without its trailing dot; commit
            // writes at once, so the next query reads the new value.
            host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit()
                    .putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], expected[i][0], AudioplayerPlaylistManager.isLoading(host.app));
            assertEquals(statuses[i], expected[i][1], AudioplayerPlaylistManager.isExpanding(host.app));
            assertEquals(statuses[i], expected[i][2], AudioplayerPlaylistManager.isSaving(host.app));
        }
    }

    @Test
    public void theOtherManagersExpandLoadAndSaveUnderTheirOwnPrefixes() throws Exception {
        // Each manager class has its own setCurrentPlaylist, and each is given a stub.
        Audioplayer_1585925103_0f12792e6e_PlaylistManager.setCurrentPlaylist(stub());
        Audioplayer_1585926497_b67af570c7_PlaylistManager.setCurrentPlaylist(stub());
        List<Class<? extends Service>> managers = Arrays.asList(Audioplayer_1585925103_0f12792e6e_PlaylistManager.class,
                Audioplayer_1585926497_b67af570c7_PlaylistManager.class);
        List<String> prefixes = Arrays.asList(Audioplayer_1585925103_0f12792e6e_PlaylistManager.getActionPrefix(),
                Audioplayer_1585926497_b67af570c7_PlaylistManager.getActionPrefix());
        // One unreadable file serves both managers, as they read from the same files directory.
        writeNoPlaylist("text");
        for (int i = 0; i < 2; i++) {
            List<Intent> received = record(prefixes.get(i));
            run(expand(managers.get(i), prefixes.get(i)));
            // A maximum age of 0 still loads the file just saved, so a zero age marks no file
            // stale.
            run(request(managers.get(i), prefixes.get(i), "LOAD", "list").putExtra(EXTRA_MAX_AGE_MILLISECS, 0L));
            run(request(managers.get(i), prefixes.get(i), "SAVE", "copy"));
            // The unreadable file ends with NOT_LOADED and ERROR_LOADING under each prefix alike.
            run(request(managers.get(i), prefixes.get(i), "LOAD", "text"));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"),
                    names(received));
            assertEquals("ERROR_LOADING", received.get(4).getStringExtra(EXTRA_STATUS));
        }
        // Both managers hold the three expanded tracks.
        assertEquals(3, Audioplayer_1585925103_0f12792e6e_PlaylistManager.getCurrentPlaylist().itemMap.size());
        assertEquals(3, Audioplayer_1585926497_b67af570c7_PlaylistManager.getCurrentPlaylist().itemMap.size());
        // The main manager's recorder saw none of the other managers' LOADED broadcasts.
        assertFalse(names(broadcasts).contains("PLAYLIST_LOADED"));
    }
}
