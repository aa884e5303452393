package com.mivorio.dev230101.app216861;

import android.os.AsyncTask;

/**
 * Looks up a track's {@link TrackInfo} off the main thread and hands it to its listener.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Listener {
        void onTrackInfo(TrackInfo info);
    }

    private final Listener listener;

    protected TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask calls this on the main thread and skips it when the task was cancelled, so a
        // cancelled lookup never reaches the listener.
        listener.onTrackInfo(info);
    }

    /**
     * A file's metadata gives only its song title; none means nothing was found.
     */
    static TrackInfo fromSongTitle(String songTitle) {
        // A null title and an empty title both give the shared empty instance, which the identity
        // check takes as no result.
        if (songTitle == null || songTitle.length() == 0) {
            return TrackInfo.empty();
        }
        final TrackInfo info = new TrackInfo();
        info.setSongTitle(songTitle);
        return info;
    }
}
