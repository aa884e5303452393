/*
 * Checks the playlist manager's load, save, expand and cancel jobs by calling its job handler
 * directly and reading each outcome twice: from the local broadcasts it sends and from the status
 * it stores. setUp registers a receiver that appends each broadcast as "NAME STATUS;" to a shared
 * buffer. It also builds the service and clears the static current playlist, which every test
 * reads or sets and which would otherwise carry over from an earlier test. run() executes one job,
 * drains the main looper so the queued broadcasts arrive, and returns the buffer joined to the
 * stored status before emptying it.
 */
package com.mivorio.dev230101.app216861;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by job actions and broadcast actions; X is the prefix of every extra key.
     */
    private static final String A = "com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.";
    private static final String X = "com.mivorio.dev230101.app216861.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final StringBuilder got = new StringBuilder();
    private Audio21179_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(A + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The offset skips the prefix plus the ten characters of "broadcast.", so
                // ".../broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED". A missing status
                // extra is appended as the text "null".
                got.append(i.getAction().substring(A.length() + 10)).append(' ').append(i.getStringExtra(X + "STATUS")).append(';');
            }
        }, filter);
        manager = Robolectric.buildService(Audio21179_PlaylistManager.class).create().get();
        Audio21179_PlaylistManager.setCurrentPlaylist(null);
    }

    // Runs one job as the IntentService's worker would; answers "broadcasts/stored status".
    private String run(Intent intent) {
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered on the main looper, so without this idle the buffer would
        // still be empty when read.
        shadowOf(Looper.getMainLooper()).idle();
        String s = got + "/" + Audio21179_PlaylistManager.getStatus(app);
        got.setLength(0);
        return s;
    }

    private Intent job(String action, String filename) {
        return new Intent(A + "action." + action, null, app, Audio21179_PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    private Intent expand() {
        return job("EXPAND", "Audio21179_playlist.json").putExtra(X + "FILES_RES_ID", R.array.Audio21179_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio21179_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio21179_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio21179_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist shell() {
        // A playlist with only an id, no title and no tracks; expand jobs fill it from the
        // resource arrays.
        return new Playlist.PlaylistBuilder("Audio21179/playlist_0", null).build();
    }

    private void write(String name, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE; the file lands in the app's files directory, where LOAD looks it
        // up by name.
        try (OutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void saveThenLoadFresh() {
        String[] t = {"a.ogg", "http://h/live"};
        // The same two-element array serves as URLs, titles and descriptions; the second track is
        // typed as a stream so the reload can be checked for it.
        Playlist pl = new Playlist.PlaylistBuilder("p", "T").addTracks(t, t, t, new String[]{"file", "stream"}).build();
        Audio21179_PlaylistManager.setCurrentPlaylist(pl);
        assertEquals("PLAYLIST_SAVED null;/SAVED", run(job("SAVE", "p.json")));
        assertTrue(Audio21179_PlaylistManager.isSaved(app));

        Audio21179_PlaylistManager.setCurrentPlaylist(null);
        // A one-minute max age accepts the file just written, so the load reports FRESH.
        assertEquals("PLAYLIST_LOADED null;/FRESH", run(job("LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L)));
        Playlist loaded = Audio21179_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(pl));
        assertEquals(pl.items, loaded.items);
        assertTrue(loaded.getItem(1).trackType.isLiveStream());
    }

    @Test
    public void loadWithoutUsableFile() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;/NOT_FOUND", run(job("LOAD", "none.json")));
        // Saved 1 ms after the epoch: older than the default day, but a max age of 0 takes any age.
        write("old.json", "{\"timestamp\":1}");
        assertEquals("PLAYLIST_NOT_LOADED STALE;/STALE", run(job("LOAD", "old.json")));
        assertEquals("PLAYLIST_LOADED null;/FRESH", run(job("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 0L)));
        write("bad.json", "not json");
        // Unparsable content is reported as PLAYLIST_NOT_LOADED with ERROR_LOADING, while the
        // empty filename below gets the general ERROR broadcast with the same status.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;/ERROR_LOADING", run(job("LOAD", "bad.json")));
        assertEquals("ERROR ERROR_LOADING;/ERROR_LOADING", run(job("LOAD", "")));
    }

    @Test
    public void expandThenSave() {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(shell());
        Audio21179_PlaylistManager.setCurrentPlaylist(shell());
        // With SAVE_AFTER_EXPANDING set, one job sends two broadcasts in order, expanded then
        // saved.
        assertEquals("PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;/SAVED", run(expand()));
        Playlist pl = Audio21179_PlaylistManager.getCurrentPlaylist();
        // The playing service gets the expanded list, not the shell it held.
        assertSame(pl, audio.get().getPlaylist());
        audio.destroy();
        // Expanding keeps the shell's id and fills the tracks from the resource arrays, whose
        // third file is chime.ogg.
        assertEquals("Audio21179/playlist_0", pl.id);
        assertEquals("chime.ogg", pl.getItemUrl(2));
        assertTrue(new File(app.getFilesDir(), "Audio21179_playlist.json").exists());
    }

    @Test
    public void jobsWithoutPlaylistOrFilename() {
        // setUp cleared the current playlist, so there is nothing to expand or save here.
        assertEquals("ERROR ERROR_EXPANDING;/ERROR_EXPANDING", run(expand()));
        assertEquals("ERROR ERROR_SAVING;/ERROR_SAVING", run(job("SAVE", "p.json")));
        Audio21179_PlaylistManager.setCurrentPlaylist(shell());
        // A playlist is present but the filename is null, which also fails the save.
        assertEquals("ERROR ERROR_SAVING;/ERROR_SAVING", run(job("SAVE", null)));
        assertFalse(Audio21179_PlaylistManager.isSaved(app));
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        // CANCEL is seen in onStartCommand while the job already runs on the worker.
        manager.onStartCommand(job("CANCEL", null), 0, 1);
        // The cancel outlasts one job: the missing file reports CANCELLED_LOADING rather than
        // NOT_FOUND, and the following expand is cancelled too.
        assertEquals("ERROR CANCELLED_LOADING;/CANCELLED_LOADING", run(job("LOAD", "none.json")));
        Audio21179_PlaylistManager.setCurrentPlaylist(shell());
        assertEquals("ERROR CANCELLED_EXPANDING;/CANCELLED_EXPANDING", run(expand()));
    }
}
