package com.mivorio.dev230101.app216861;

import android.media.MediaPlayer;

/**
 * Holds the MediaPlayer of the loaded track and tells what that track allows.
 */
final class PlaybackController {
    enum PlaybackAction {
        SEEK_TO
    }

    final MediaPlayer player;
    // Until playback has started the player can neither report nor move its position
    boolean prepared;

    PlaybackController(MediaPlayer player) {
        this.player = player;
    }

    /**
     * SEEK_TO is the only action, so the argument itself is not checked.
     */
    boolean supports(PlaybackAction action) {
        // A live stream has no duration, so there is nothing to seek in
        return prepared && (player.getDuration() > 0);
    }

    void seekTo(int position) {
        // The position is in milliseconds; check supports(SEEK_TO) first.
        player.seekTo(position);
    }
}
