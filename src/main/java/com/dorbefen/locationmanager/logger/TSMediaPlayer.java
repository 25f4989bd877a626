/*
 * Plays a raw sound resource looked up by name, one MediaPlayer per call, through a lazily created
 * single instance.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's debug sounds.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    /**
     * Plays the app's raw sound of that name, when there is one.
     */
    public void debug(Context context, String sound) {
        // getIdentifier returns 0 when the package has no raw resource of that name, so an unknown
        // name plays nothing.
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        if (id == 0) {
            return;
        }
        // create returns null when the resource cannot be prepared, and then nothing plays.
        MediaPlayer player = MediaPlayer.create(context, id);
        if (player != null) {
            // Each player releases itself when playback ends, so overlapping calls each get their
            // own player and none is kept afterwards.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }
}
