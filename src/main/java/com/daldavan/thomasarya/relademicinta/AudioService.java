/*
 * Plays a single audio source per start. Each start command carrying a path releases any earlier
 * MediaPlayer, prepares and starts a new one, then goes foreground with a notification. The end of
 * playback, or any failure during setup, releases the player and stops the service. playlist is a
 * static slot written through onPlaylistLoaded and onPlaylistExpanded and read only for the
 * notification title. The service allows no binding.
 */
package com.daldavan.thomasarya.relademicinta;

import android.app.Notification;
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
 * Plays one loaded track (EXTRA_PATH) with MediaPlayer, in the foreground with a notification
 * titled by the playlist's name. The playlist managers hand it the playlist.
 */
public class AudioService extends Service {

    static final String EXTRA_PATH = "com.daldavan.thomasarya.relademicinta.AudioService.extra.PATH";
    static final String EXTRA_TITLE = "com.daldavan.thomasarya.relademicinta.AudioService.extra.TITLE";

    /**
     * volatile, so a value set from another thread is seen by onStartCommand.
     */
    static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel exists from onCreate on, before any startForeground uses "audio_service".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_service",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = (intent != null ? intent.getStringExtra(EXTRA_PATH) : null);
        if (path != null) {
            // Only one player exists at a time: the previous one is freed before the new source is
            // loaded.
            release();
            player = new MediaPlayer();
            player.setOnCompletionListener(mp -> stop());
            try {
                player.setDataSource(path);
                // prepare is synchronous and blocks until the source is ready.
                player.prepare();
                player.start();
                // Read once so a concurrent change cannot null it between the check and its use.
                Playlist current = playlist;
                Notification notification = new NotificationCompat.Builder(this, "audio_service")
                        .setContentTitle(current != null ? current.name : getString(R.string.app_name))
                        .setContentText(intent.getStringExtra(EXTRA_TITLE))
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setOngoing(true).build();
                startForeground(R.id.audio_play_notification, notification);
            } catch (IOException | RuntimeException e) {
                // Any failure here frees the player and ends the service.
                stop();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void stop() {
        release();
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
