/*
 * Drives the player activities under Robolectric: AppHost launches them and clicks or long-clicks
 * tracks by index, and the tests check the status line, the playback service's MediaPlayer and
 * foreground notification, and the track info dialogs. The server runs on the fixed port 8000
 * because the track URLs name localhost:8000, and it answers 404 for tone_e.wav, the third track.
 * Tags for the downloaded file come from the shadow metadata retriever, filled in by
 * downloadToneA. The last test checks the column count of ColumnGridLayoutManager in a bare
 * activity.
 */
package com.daldanor.hm;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * URL of track 0, also the key under which the cache stores its file.
     */
    private static final String TONE_A = "http://localhost:8000/tone_a.wav";
    private final AppHost host = new AppHost();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(8000, "tone_e.wav");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Downloads track 0 with a click and gives its file tags. */
    private String downloadToneA(Activity activity) throws Exception {
        // A short click on index 0 downloads the track; its cached path is then given tags that
        // the shadow retriever returns for that path.
        host.act(activity, 0, false);
        String path = host.service(AudioCacheService.class).getItemPath(TONE_A);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "2020");
        return path;
    }

    /**
     * Joins the latest alert's title and message with "|", so one assertion covers both.
     */
    private static String infoDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + "|" + ((TextView) shadowOf(dialog).getView()).getText();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextLoadsIt() throws Exception {
        // Manager broadcasts are the action prefix plus "broadcast." and a name.
        String prefix = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
        List<Intent> broadcasts = TestSupport.record(host.app, prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED");

        // With no saved playlist the first launch expands it from resources and saves it, so only
        // EXPANDED and SAVED arrive.
        Activity first = host.launch(AudioplayerActivity.class);
        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), AppHost.titles(first));
        assertEquals("Sample tracks", AppHost.statusLine(first));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), TestSupport.names(broadcasts));

        // The second launch finds the saved file and adds a LOADED broadcast rather than expanding
        // again.
        Activity second = host.launch(AudioplayerActivity.class);
        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), AppHost.titles(second));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), TestSupport.names(broadcasts));
    }

    @Test
    public void clickDownloadsAndPlaysTheTrackOrShowsTheError() throws Exception {
        Activity activity = host.launch(AudioplayerActivity.class);
        String path = downloadToneA(activity);

        assertTrue(new File(path).exists());
        AudioService player = host.service(AudioService.class);
        // The service's MediaPlayer is read from its private field "player".
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        // Playback reads the cached file, not the remote URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(mediaPlayer).getDataSource());
        assertTrue(mediaPlayer.isPlaying());
        Notification playing = shadowOf(player).getLastForegroundNotification();
        assertEquals("Tone A", playing.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the playlist title, the same text the status line shows before
        // a track plays.
        assertEquals("Sample tracks", playing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Tone A", AppHost.statusLine(activity));
        // After two seconds of main-looper time the playback service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(player).isStoppedBySelf());

        // Track 2 is tone_e.wav, which the server answers with 404, and the status line shows that
        // HTTP status.
        host.act(activity, 2, false);
        assertEquals("HTTP 404 Not Found", AppHost.statusLine(activity));
    }

    @Test
    public void longClickShowsTheTrackInfo() throws Exception {
        Activity activity = host.launch(AudioplayerActivity.class);
        String path = downloadToneA(activity);

        host.act(activity, 0, true);
        // A progress dialog is the first dialog shown, before the info dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // This activity titles the dialog with the track title and lists artist, album, year and
        // the description, leaving out the tag title.
        assertEquals("Tone A|Artist\nAlbum\n2020\nA short tone at 440 Hz", infoDialog());

        host.act(activity, 1, true);
        // Track 1 was never downloaded, so only its description is shown.
        assertEquals("Tone C|A short tone at 523 Hz", infoDialog());

        // Makes the retriever throw for that file, so the long click ends in a toast instead of a
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        host.act(activity, 0, true);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherVariantShowsItsOwnFields() throws Exception {
        // The other activity plays through the same service, as its notification title shows.
        Activity activity = host.launch(Audioplayer_1585926497_b67af570c7.class);
        String path = downloadToneA(activity);
        assertEquals("Tone A", shadowOf(host.service(AudioService.class)).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        host.act(activity, 0, true);
        // Here the title is the file name and the message is the URL followed by artist, tag title
        // and album, with no year or description.
        assertEquals("tone_a.wav|" + TONE_A + "\nArtist\nTag title\nAlbum", infoDialog());
        host.act(activity, 1, true);
        assertEquals("tone_c.wav|http://localhost:8000/tone_c.wav", infoDialog());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        host.act(activity, 0, true);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        host.act(activity, 2, false);
        assertEquals("HTTP 404 Not Found", AppHost.statusLine(activity));
    }

    @Test
    @Config(qualifiers = "w720dp-mdpi")
    public void gridPicksTheColumnCountClosestToTheCardWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        // Starts from a base of two columns; at this width the count becomes four.
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(grid, new ViewGroup.LayoutParams(1280, 400));
        // Idling the main looper runs the layout pass that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Attached again, it counts from the base of 2 columns again, not from the last result.
        activity.setContentView(new View(activity));
        activity.setContentView(grid, new ViewGroup.LayoutParams(1280, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
