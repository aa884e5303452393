/*
 * Runs on the loader's background thread. It points a metadata retriever at the first URL and
 * reads the title tag, then turns that title into track info through fromSongTitle. If the
 * retriever throws at runtime, it returns the shared empty result instead. The retriever is
 * released on every path.
 */
package com.mivorio.dev230101.app216861;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the song title from the metadata of a remote file.
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String> {

    public RemoteTrackInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers overload takes a URI; the empty map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return fromSongTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
