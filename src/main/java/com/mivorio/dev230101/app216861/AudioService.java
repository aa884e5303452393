/*
 * Keeps one MediaPlayer at a time inside a PlaybackController and moves playState through Stopped,
 * Preparing, Playing and Paused, broadcasting each change. Start intents are routed by action:
 * play resolves the playlist and track index and asks for audio focus. It then either resumes the
 * prepared track or builds a new player whose source is the stream URL, a downloaded cache file or
 * an asset. The player's prepared, completion, error, info and seek callbacks drive the
 * notification, the next track and the error broadcast. Plays whose playlist is not loaded wait in
 * deferred until offer hands that playlist over on the main thread.
 */
package com.mivorio.dev230101.app216861;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays the tracks of a playlist, or a URL, one at a time. Screens drive it with intents (a
 * subclass brings its own actions) and hear back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener {
    // Services alive in this process, so the playlist manager's calls can reach them; only touched
    // on the main thread
    private static final ArrayList<AudioService> running = new ArrayList<>();

    /**
     * Sent with every state change as PLAYER_TYPE; a play intent without that extra keeps the
     * previous value.
     */
    public int clientType;
    PlayState playState = PlayState.Stopped;
    /**
     * Set by requestFocus and releaseFocus and reset by AudioFocusHelper on a focus loss, so the
     * next play asks the system again.
     */
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusListener;
    /**
     * Null while no player exists; playItem replaces it for each new track and releasePlayer nulls
     * it, so every reader checks it first.
     */
    PlaybackController playbackController;
    private Playlist playlist;
    /**
     * Never cleared, even by stop, so getTitle and the error message still name the last track.
     */
    private AudioItem currentItem;
    // Whether the current track plays from the network rather than from a file
    private boolean streaming;
    private boolean autoStart;
    // Plays waiting for their playlist to be loaded, by playlist id
    private final HashMap<String, Intent> deferred = new HashMap<>();

    public String getPlayAction() {
        return "com.mivorio.dev230101.app216861.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev230101.app216861.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev230101.app216861.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev230101.app216861.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev230101.app216861.audio.action.REWIND";
    }

    public String getPrevAction() {
        return getRewindAction();
    }

    public String getNextAction() {
        return getSkipAction();
    }

    /**
     * Id of the notification that holds the service in the foreground while playing; the one below
     * is the plain notification shown while paused.
     */
    int getForegroundId() {
        return 4;
    }

    int getNotificationId() {
        return 3;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new AudioFocusHelper(this);
        // Registered so offer can find this service; onDestroy removes it again before releasing
        // the player.
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        releasePlayer();
        releaseFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app216861.audio.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev230101.app216861.audio.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev230101.app216861.audio.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev230101.app216861.audio.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev230101.app216861.audio.action.REWIND".equals(action)) {
                rewind();
            }
        }
        // A killed service is not recreated with a null intent; playback resumes only when a
        // screen sends a new command.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The repeat mode lives on the playlist, so a service without one ignores the call and reports
     * OFF.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return playState == PlayState.Playing;
    }

    public boolean isPaused() {
        return playState == PlayState.Paused;
    }

    public boolean isStopped() {
        return playState == PlayState.Stopped;
    }

    public boolean isActive() {
        return playState != PlayState.Stopped;
    }

    /**
     * True only while actually playing, so a paused or preparing network track reports false.
     */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    public int getSeekPosition() {
        // -1 stands for no prepared player, so callers can tell it from position 0;
        // getPlaybackPosition clamps it to 0.
        return ((playbackController != null) && playbackController.prepared) ? playbackController.player.getCurrentPosition() : -1;
    }

    public int getPlaybackPosition() {
        return Math.max(getSeekPosition(), 0);
    }

    public void resetPosition() {
        if ((playbackController != null) && playbackController.supports(PlaybackController.PlaybackAction.SEEK_TO)) {
            playbackController.seekTo(0);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? getTitle() : getString(R.string.no_track);
    }

    String getTitle() {
        return currentItem.title;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    void requestFocus() {
        // Asks only when not already focused; on refusal focusState stays NoFocus, and both play
        // and playItem return without playing.
        if ((focusState != FocusState.Focused) && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    void releaseFocus() {
        // If the system does not grant the abandon, the state stays Focused, and a later
        // requestFocus skips asking.
        if ((focusState == FocusState.Focused) && focusListener.abandonFocus()) {
            focusState = FocusState.NoFocus;
        }
    }

    void setPlayState(PlayState state) {
        playState = state;
        // The field is set before the broadcast, so a receiver that asks the service for its state
        // already sees the new one.
        broadcast(new Intent("com.mivorio.dev230101.app216861.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev230101.app216861.extra.STATE", state.name())
                .putExtra("com.mivorio.dev230101.app216861.extra.PLAYER_TYPE", clientType));
    }

    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel whose id already exists is not added twice, so this can run on every
            // update; on Android O and later it must exist before posting.
            manager.createNotificationChannel(new NotificationChannel("playback",
                    getString(R.string.Audio21179_activity_title), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, "playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .build();
        // Only playback keeps the service in the foreground; a paused track is a plain
        // notification the user can dismiss.
        if (playState == PlayState.Playing) {
            // The paused notification is cancelled first, so it does not sit beside the foreground
            // one with the same title.
            manager.cancel(getNotificationId());
            startForeground(getForegroundId(), notification);
        } else {
            manager.notify(getNotificationId(), notification);
        }
    }

    void startPlayback() {
        // The prepared flag is what play checks to resume the loaded track and what
        // getSeekPosition checks before reading a position.
        playbackController.prepared = true;
        playbackController.player.start();
    }

    void play(Intent intent) {
        clientType = intent.getIntExtra("com.mivorio.dev230101.app216861.extra.PLAYER_TYPE", clientType);
        String playlistId = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.PLAYLIST_ID");
        // A different playlist id is taken from the manager when it is the manager's current
        // playlist; otherwise the play is deferred.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            Playlist managerPlaylist = Audio21179_PlaylistManager.getCurrentPlaylist();
            if ((managerPlaylist == null) || !playlistId.equals(managerPlaylist.id)) {
                // The list is not loaded yet: the play waits until onPlaylistLoaded brings it
                deferred.put(playlistId, intent);
                // Once the load finishes, offer finds this id in deferred and hands the loaded
                // playlist over.
                PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev230101.app216861.extra.PLAYLIST_LOAD_INTENT");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The play still waits, for a load someone else starts
                }
                return;
            }
            playlist = managerPlaylist;
        }
        // Without a TRACK_INDEX extra the playlist's current index is used; e.g. with index 2
        // current, a bare play intent plays track 2 again.
        int index = (playlist != null) ? intent.getIntExtra("com.mivorio.dev230101.app216861.extra.TRACK_INDEX", playlist.getCurrentIndex()) : -1;
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        if ((playbackController != null) && playbackController.prepared && AudioItem.sameTrack(currentItem, playlist.getCurrentItem())) {
            // The track is loaded already: it goes on from where it is
            requestFocus();
            // onPrepared is called by hand because the player is already prepared and will not
            // fire it again; it sets Playing, shows the notification and starts.
            if (focusState == FocusState.Focused) {
                onPrepared(playbackController.player);
            }
            return;
        }
        playItem(playlist.getCurrentItem());
    }

    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // The URL doubles as the title; the playlist and its current index are left untouched.
        playItem(new AudioItem(url, url, null, AudioItem.TrackType.LIVE_STREAM));
    }

    void playIfPaused(Intent intent) {
        if (playState == PlayState.Paused) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (playState == PlayState.Playing) {
            pause(false);
        }
    }

    void pause(boolean ignoreIfStopped) {
        // Neither a PAUSE action nor the noisy-output pause may turn a stopped service into a
        // paused one
        if (ignoreIfStopped && (playState == PlayState.Stopped)) {
            return;
        }
        // The state is set first because updateNotification chooses between the foreground and the
        // plain notification from playState.
        setPlayState(PlayState.Paused);
        stopForeground(true);
        if (playbackController != null) {
            if (playbackController.player.isPlaying()) {
                playbackController.player.pause();
            }
            // The notification is refreshed only when a player exists; getTitle needs currentItem,
            // which playItem sets before it creates a controller.
            updateNotification(getTitle());
        }
    }

    void stop() {
        // The player is released before the state broadcast, so a listener reacting to Stopped
        // finds no controller and gets -1 from getSeekPosition.
        releasePlayer();
        releaseFocus();
        setPlayState(PlayState.Stopped);
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
    }

    void skip() {
        advance(playlist.next(Playlist.AdvanceMode.MANUAL));
    }

    void rewind() {
        advance(playlist.previous());
    }

    private void advance(int index) {
        // Only -1 is checked: the index itself is not used, and the item comes from
        // getCurrentItem, so next and previous must have moved the current index.
        if (index == -1) {
            stop();
        } else {
            playItem(playlist.getCurrentItem());
        }
    }

    private void playItem(AudioItem item) {
        requestFocus();
        // Without focus nothing changes: the current player, if any, is left as it was and no
        // broadcast is sent.
        if (focusState != FocusState.Focused) {
            return;
        }
        // The old player is released before the new one is made, so only one MediaPlayer exists at
        // a time.
        releasePlayer();
        currentItem = item;
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnSeekCompleteListener(this);
        playbackController = new PlaybackController(player);
        // A remote track that the main cache holds as downloaded plays from its file
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A remote track streams unless the main cache marks it downloaded and its file still
        // exists; e.g. a track marked playable whose file was deleted streams from its URL again.
        streaming = item.isRemote() && ((cache == null) || !cache.hasFile(item.url) || !new File(cache.getFilePath(item.url)).exists());
        try {
            if (streaming) {
                player.setDataSource(item.url);
            } else if (item.isRemote()) {
                player.setDataSource(cache.getFilePath(item.url));
            } else {
                // Asset tracks resolve against the playlist's folder, so a playlist must be set;
                // MediaPlayer lets the descriptor be closed once the data source is set.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
        } catch (IOException e) {
            // An unreadable source takes the same path as a player error, a stop and an error
            // broadcast; currentItem is already set, so the message names this track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // Listeners hear of the new track before prepareAsync, and Preparing lasts until
        // onPrepared sets Playing.
        onSourceChanged(item.url);
        broadcast(new Intent("com.mivorio.dev230101.app216861.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.mivorio.dev230101.app216861.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        setPlayState(PlayState.Preparing);
        player.prepareAsync();
    }

    private void releasePlayer() {
        if (playbackController != null) {
            playbackController.player.release();
            playbackController = null;
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(String message) {
        broadcast(new Intent("com.mivorio.dev230101.app216861.broadcast.ERROR")
                .putExtra("com.mivorio.dev230101.app216861.extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is set before updateNotification so the notification goes foreground;
        // startPlayback then marks the controller prepared.
        setPlayState(PlayState.Playing);
        updateNotification(getTitle());
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before the next track is loaded, while currentItem still names the
        // finished one.
        onPlaybackComplete();
        // A live stream only ends when the station goes away, and one played by URL has no list
        // to go on in
        if (currentItem.trackType.isLiveStream()) {
            stop();
        } else {
            advance(playlist.next(Playlist.AdvanceMode.AUTO));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called and
        // no next track starts.
        onPlaybackError();
        stop();
        sendError(getString(R.string.error_could_not_play, getTitle()));
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            onBufferingStart();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            onBufferingEnd();
        } else {
            // Any other code goes to the string hook as its decimal text.
            onInfo(String.valueOf(what), extra);
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position the player reached once the seek completed, read from the player
        // itself.
        broadcast(new Intent("com.mivorio.dev230101.app216861.broadcast.POSITION_CHANGED")
                .putExtra("com.mivorio.dev230101.app216861.extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    protected void onBufferingStart() {
    }

    protected void onBufferingEnd() {
    }

    protected void onInfo(String what, long extra) {
    }

    protected void onPlaybackComplete() {
    }

    protected void onPlaybackError() {
    }

    protected void onSourceChanged(String source) {
    }

    void handleDeferredRequest(String name) {
        // remove rather than get, so a deferred play runs at most once even if the same playlist
        // is offered again.
        Intent intent = deferred.remove(name);
        if (intent != null) {
            play(intent);
        }
    }

    /**
     * Loading and expanding a playlist reach the services the same way, through offer.
     */
    static void onPlaylistLoaded(Playlist pl) {
        offer(pl);
    }

    static void onPlaylistExpanded(Playlist pl) {
        offer(pl);
    }

    private static void offer(final Playlist pl) {
        // The playlist manager calls from its worker thread; the services are used on the main one
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : running) {
                    // A service takes the playlist if it already plays the same list or has a play
                    // waiting for this id; the posted runnable runs after this loop has finished.
                    if (pl.isSameAs(service.playlist) || service.deferred.containsKey(pl.id)) {
                        service.playlist = pl;
                        main.post(new AudioServiceRunnable(service, pl.id));
                    }
                }
            }
        });
    }
}
