/*
 * Checks the track-info loaders. The stream loader reads listener counts and the song title from a
 * status page, the file and remote loaders read the title from media metadata, and a failed lookup
 * yields the shared empty TrackInfo. run() executes the background step on the calling thread,
 * then idles the main looper so the result reaches the listener, which stores it in a field.
 */
package com.mivorio.dev230101.app216861;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private TrackInfo result;
    /**
     * Keeps the last result delivered; it is reset to null where a new delivery must be told apart
     * from an old one.
     */
    private final TrackInfoLoader.Listener listener = info -> result = info;

    /** Runs the lookup in place; the result still reaches the listener through the main looper. */
    @SafeVarargs
    private final <P> TrackInfo run(TrackInfoLoader<P> loader, P... params) {
        // Using Runnable::run as the executor makes the background work happen inline on this
        // thread.
        loader.executeOnExecutor(Runnable::run, params);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void shoutcastLoaderReadsStatusPage() throws Exception {
        // Kept in an array so the handler serves whatever page the test sets. Fields map by
        // position: 12 current, 1 online, 30 peak, 100 max, 9 unique and 128 bitrate, and
        // everything after the sixth comma is the title, commas included.
        String[] page = {"<html><body>12,1,30,100,9,128,Artist - Song, Live</body></html>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            byte[] body = page[0].getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The loader is given the stream URL and requests /7.html on the same host and port, the
        // only path served.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        TrackInfo info = run(new ShoutcastInfoLoader(listener), url);
        assertEquals(Arrays.asList(1, 12, 9, 30, 100, 128), Arrays.asList(info.online, info.currentListeners,
                info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate));
        assertEquals("Artist - Song, Live", info.getSongTitle());
        page[0] = "<html><body>Server busy</body></html>";
        // A page without the fields gives the empty singleton, checked by identity.
        assertSame(TrackInfo.empty(), run(new ShoutcastInfoLoader(listener), url));
        server.stop(0);
        // Cleared so the next check proves a fresh empty result arrives for the unreachable
        // server.
        result = null;
        assertSame(TrackInfo.empty(), run(new ShoutcastInfoLoader(listener), url));
    }

    @Test
    public void fileLoadersReadSongTitle() throws Exception {
        AssetFileDescriptor bell = RuntimeEnvironment.getApplication().getAssets().openFd("sounds/bell.ogg");
        // The metadata is keyed by the exact descriptor, offset and length that the asset loader
        // passes on.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(bell.getFileDescriptor(),
                bell.getStartOffset(), bell.getLength()), METADATA_KEY_TITLE, "Bell Song");
        assertEquals("Bell Song", run(new AssetTrackInfoLoader(listener), bell).getSongTitle());
        AssetFileDescriptor chime = RuntimeEnvironment.getApplication().getAssets().openFd("sounds/chime.ogg");
        assertSame(TrackInfo.empty(), run(new AssetTrackInfoLoader(listener), chime));
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.mp3", METADATA_KEY_TITLE, "Remote Song");
        assertEquals("Remote Song", run(new RemoteTrackInfoLoader(listener), "http://127.0.0.1/a.mp3").getSongTitle());
        assertSame(TrackInfo.empty(), run(new RemoteTrackInfoLoader(listener), "http://127.0.0.1/b.mp3"));
    }

    @Test
    public void cancelledLookupIsNotReported() {
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.mp3", METADATA_KEY_TITLE, "Remote Song");
        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(listener);
        loader.executeOnExecutor(Runnable::run, "http://127.0.0.1/a.mp3");
        // Cancelled after the inline background step but before the looper runs, so the posted
        // result is dropped and the listener never fires.
        loader.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result);
    }
}
