/*
 * Runs playlist jobs one at a time on the IntentService worker thread, picked by intent action:
 * load a playlist from a file, expand the current playlist from resource arrays, or save it to a
 * file. Each job records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences under "STATUS", so static helpers can read it from any context. Results go out
 * as local broadcasts. A successful load or expansion replaces the static current playlist. CANCEL
 * is handled in onStartCommand on the main thread by flagging the running loader or builder; each
 * job checks this after its work.
 */
package com.mivorio.dev230101.app216861;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev230101.app216861.Playlist.PlaylistBuilder;
import com.mivorio.dev230101.app216861.Playlist.PlaylistLoader;
import com.mivorio.dev230101.app216861.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio21179_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read in onDestroy on the main thread, hence volatile; it
     * also supplies the STATUS extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread after a load or
     * before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the current job uses, for loading or for saving, so that
     * onStartCommand and onDestroy can reach the job in progress and cancel it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all callers in the process and replaced by the loaded or expanded playlist before
     * its broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns null on cancel, missing file, read error or stale age, setting the matching status
     * except on cancel; on success sets FRESH and hands the playlist to AudioService before
     * returning it.
     */
    private Playlist loadPlaylist (String filename, long maxAge) {
        Playlist pl = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the time spent reading the file is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel the status stays LOADING here; onHandleIntent then sets a cancelled
                // status. A failed load is reported as "not loaded" with ERROR_LOADING.
                if (loader.isCancelled()) return pl;
                if (loader.state == LoaderState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return pl;
                }
                // Example with maxAge 86400000 (one day): a timestamp 90000000 ms before now gives
                // age 90000000 > 86400000, so STALE. A timestamp later than now gives a negative
                // age, which is also treated as stale.
                long playlistAge = now - loader.timestamp;
                // If a max age is given, reject playlists older than it (ms)
                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }
                pl = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * The intent sets max age to 0L, so loads started through it skip the age check; the one-day
     * default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio21179_PlaylistManager.class);
        // Tell the IntentService to load a playlist
        intent.setAction("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.action.LOAD");
        // Pass the filename of the playlist
        intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILENAME", filename);
        // Tell the IntentService MaxAge (in milliseconds) - 0 for no restriction.
        intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Reads the persisted status, so it reflects the last job even after the service is gone and
     * UNKNOWN before any job has run. Enum.valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return st;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    // A screen skips setting up its playlist only while a LOAD or EXPAND runs, because that job's
    // broadcast hands the playlist over; after any other status no broadcast is coming.
    static boolean isInitialized(ContextWrapper context) {
        return isLoadingOrExpanding(context);
    }

    // FRESH was read from the file and SAVED was written to it, so the file holds the playlist.
    static boolean isSaved(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return (st == PlaylistStatus.SAVED || st == PlaylistStatus.FRESH);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return (st == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    /**
     * Action names and the preference file name begin with this prefix; the extra keys use a
     * different one.
     */
    public static String getPrefix() {
        return "com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.";
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio21179_PlaylistManager() {
        super("Audio21179_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast methods use this manager, so they work only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress,
        // and cancel a running expansion.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == LoaderState.PENDING || loader.state == LoaderState.RUNNING) {
                    loader.state = LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.state == PlaylistBuilder.LoadMode.PENDING || builder.state == PlaylistBuilder.LoadMode.RUNNING) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a job that
        // is already running on the worker thread instead of waiting behind it.
        if (intent != null) {
            if ("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, so it later reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the job goes on; this
     * blocks only the worker thread.
     */
    private void putStatus(String key, PlaylistStatus stat) {
        // Store the status under the given key
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, stat.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        putStatus("STATUS", stat);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel found here overrides whatever status loadPlaylist set, FRESH included,
                // with CANCELLED_LOADING. The builder is checked as well as the loader.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    // The STATUS extra tells receivers the cause: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else
                if ("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    if (currentPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    Playlist pl = null;
                    // Captured before building so error broadcasts carry the id of the playlist
                    // that was being expanded.
                    String playlistId = currentPlaylist.id;
                    // Each of the four IDs must name a string array, because 0, the default, is
                    // not a valid resource ID and getStringArray throws
                    // Resources.NotFoundException for it.
                    final int filesResID = intent.getIntExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResID = intent.getIntExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResID = intent.getIntExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test when SAVE_AFTER_EXPANDING is true;
                    // savePlaylistToFile then rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Build an expanded playlist
                    Resources res = null;
                    // When cancelled before building, only the cancellation is reported.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist == null ||
                            (res = getResources()) == null ||
                            (this.builder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title)) == null) {
                        // DO NOTHING (pl == null)
                    }
                    else {
                        // The four arrays are passed to addTracks together as per-track files,
                        // titles, descriptions and types.
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descs = res.getStringArray(descsResID);
                        String[] types = res.getStringArray(typesResID);
                        // The expanded playlist keeps the current playlist's id, title, author,
                        // image, album and description; only the tracks come from resources.
                        builder.author = currentPlaylist.author;
                        builder.imageUrl = currentPlaylist.imageUrl;
                        builder.album = currentPlaylist.album;
                        builder.description = currentPlaylist.description;
                        pl = builder.addTracks(files, titles, descs, types).
                                build();
                    }
                    // The builder may have been cancelled from the main thread while build() ran.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (pl == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told before the broadcast; broadcastPlaylistExpanded then makes
                    // the expanded playlist current.
                    AudioService.onPlaylistExpanded(pl);
                    broadcastPlaylistExpanded(filename, pl);
                    // Saving comes after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR, and the status
                    // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylistToFile(pl, filename);
                    }
                }
                else
                    if ("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.action.SAVE".equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILENAME");
                        // With no current playlist, savePlaylistToFile reports ERROR_SAVING.
                        savePlaylistToFile(currentPlaylist, filename);
                    }
                    else
                        if ("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.action.CANCEL".equals(action)) {
                            // Cancellation is handled in onStartCommand().
                        }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylistToFile(Playlist pl, String filename) {
        if (pl != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so that onDestroy sees SAVING and does not cancel this
            // loader.
            loader = new PlaylistLoader(pl);
            if (loader != null) {
                try {
                    // Save playlist to file
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The STATUS extra is taken from the current status, so callers set the error status before
     * calling. The filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.ERROR");
        // Intent filters match only if they list every category of the intent, so receivers must
        // register with CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String filename, Playlist pl) {
        if (pl != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending because LocalBroadcastManager delivers later on the main thread,
            // and receivers read the new playlist through getCurrentPlaylist.
            currentPlaylist = pl;
            intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.PLAYLIST_ID", pl.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded (String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist pl) {
        if (pl != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast so receivers that call getCurrentPlaylist on delivery
            // get the loaded playlist.
            currentPlaylist = pl;
            intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.PLAYLIST_ID", pl.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
