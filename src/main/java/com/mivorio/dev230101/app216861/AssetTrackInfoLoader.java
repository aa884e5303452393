/*
 * Runs as a TrackInfoLoader over one asset descriptor: it points a MediaMetadataRetriever at the
 * descriptor's slice of the packaged file and turns the title tag into TrackInfo through
 * fromSongTitle. A runtime failure in the retriever yields TrackInfo.empty instead.
 */
package com.mivorio.dev230101.app216861;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the song title from the metadata of a sound shipped in the assets.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, and this method closes it in the finally block
        // together with the retriever.
        final AssetFileDescriptor fd = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return fromSongTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
