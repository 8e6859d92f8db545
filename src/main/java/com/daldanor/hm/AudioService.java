/*
 * Plays one audio file at a time as a started service. Each start command releases any previous
 * MediaPlayer, prepares a new one synchronously for the path extra, starts playback and enters the
 * foreground with a notification. The static playlist field is set by onPlaylistLoaded and
 * onPlaylistExpanded and is read only when the notification is built. Completion calls stopSelf,
 * and onDestroy then calls releasePlayer, which nulls the field so that a second release is
 * skipped.
 */
package com.daldanor.hm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the file it is handed with MediaPlayer, and stops itself when the track ends. While it
 * plays it is in the foreground, with a notification naming the track and the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String EXTRA_PATH = "com.daldanor.hm.AudioService.extra.PATH";
    static final String EXTRA_TITLE = "com.daldanor.hm.AudioService.extra.TITLE";

    /**
     * The playlist that the tracks are played from, handed on by the playlist managers.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O on. The id "audio_player" must match the
        // one buildNotification uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releasing first means a new start command replaces the track that is playing, so two
        // tracks never play at once.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(intent.getStringExtra(EXTRA_PATH));
            // prepare() is synchronous and blocks the calling main thread until the source is
            // ready.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // When setDataSource or prepare fails, the player is released and the service stops
            // without ever entering the foreground.
            releasePlayer();
            stopSelf();
            return START_NOT_STICKY;
        }
        player.start();
        startForeground(R.id.audio_player_notification, buildNotification(intent.getStringExtra(EXTRA_TITLE)));
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private android.app.Notification buildNotification(String trackTitle) {
        // The volatile field is read once into a local, because another thread may replace it
        // between the null check and the title read. With no playlist the text is empty.
        final Playlist current = playlist;
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(trackTitle)
                .setContentText(current != null ? current.title : "")
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The argument true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
