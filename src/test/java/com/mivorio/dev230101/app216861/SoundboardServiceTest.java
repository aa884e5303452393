/*
 * Drives the soundboard service through its start intents and checks its state, the shadow media
 * player, audio focus, foreground notifications and broadcasts. Each test starts from a service
 * built in setUp and handed a playlist made from the track resource arrays. send() delivers one
 * intent through onStartCommand and drains the main looper, so broadcasts and posted work finish
 * before the assertions. State, position and error broadcasts collect in one list, and lastState()
 * reads the newest one that carries a state. The final test uses the audio service instead, whose
 * PLAY waits for a playlist load before starting.
 */
package com.mivorio.dev230101.app216861;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private Playlist playlist;
    private SoundboardService s;

    @Before
    public void setUp() {
        // Every data source is reported as 1000 ms long with no preparation delay, so any URL,
        // even one with no real file behind it, prepares and plays.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Resources res = app.getResources();
        // The tests rely on this order: index 0 is bell.ogg titled Bell, and index 2 is chime.ogg
        // titled Chime.
        playlist = new Playlist.PlaylistBuilder(app).addTracks(res.getStringArray(R.array.Audio21179_track_files),
                res.getStringArray(R.array.Audio21179_track_titles), res.getStringArray(R.array.Audio21179_track_descriptions),
                res.getStringArray(R.array.Audio21179_track_types)).build();
        IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app216861.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev230101.app216861.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev230101.app216861.broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        s = newService();
    }

    // As the screen does: bound first, handed its playlist, then sent intents
    private SoundboardService newService() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    private void send(Intent intent) {
        // Flags 0 and start id 1 for every call; the idle lets queued broadcasts and main-thread
        // work finish.
        s.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String action) {
        return new Intent(action, null, app, SoundboardService.class);
    }

    private Intent play(int index) {
        return action(s.getPlayAction()).putExtra("com.mivorio.dev230101.app216861.extra.TRACK_INDEX", index);
    }

    private String lastState() {
        // Scans from newest to oldest and skips broadcasts without a state extra; returns null if
        // none carries one.
        for (int i = received.size() - 1; i >= 0; i--) {
            String state = received.get(i).getStringExtra("com.mivorio.dev230101.app216861.extra.STATE");
            if (state != null) {
                return state;
            }
        }
        return null;
    }

    @Test
    public void playStartsTheTrackInTheForeground() {
        send(play(2));
        assertTrue(s.isPlaying() && s.playbackController.player.isPlaying());
        assertEquals("Playing", lastState());
        assertEquals("chime.ogg", s.getCurrentItem().url);
        assertEquals(FocusState.Focused, s.focusState);
        // While playing, the service is in the foreground under notification id 2, with the track
        // title marked as playing.
        assertEquals(2, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("Chime (playing)", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pausePausesThePlayer() {
        // Pause with nothing playing leaves the service stopped.
        send(action(s.getPauseAction()));
        assertTrue(s.isStopped());
        send(play(0));
        send(action(s.getPauseAction()));
        assertTrue(s.isPaused() && !s.playbackController.player.isPlaying());
        // Pausing leaves the foreground but posts a separate notification, id 1, showing the
        // paused track.
        assertTrue(shadowOf(s).isForegroundStopped());
        // Playing again puts the paused notification away
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Bell", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        send(play(0));
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void playIfPausedResumesOnlyAPausedTrack() {
        // Ignored while stopped; below, the same action resumes the paused track at its index.
        send(action("com.mivorio.dev230101.app216861.soundboard.action.PLAY_IF_PAUSED"));
        assertTrue(s.isStopped());
        send(play(1));
        send(action(s.getPauseAction()));
        send(action("com.mivorio.dev230101.app216861.soundboard.action.PLAY_IF_PAUSED"));
        assertTrue(s.isPlaying() && s.playbackController.player.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void pauseIfPlayingPausesOnlyPlayback() {
        send(action("com.mivorio.dev230101.app216861.soundboard.action.PAUSE_IF_PLAYING"));
        assertTrue(s.isStopped());
        send(play(0));
        send(action("com.mivorio.dev230101.app216861.soundboard.action.PAUSE_IF_PLAYING"));
        assertTrue(s.isPaused());
    }

    @Test
    public void stopReleasesPlayerAndFocus() {
        send(play(0));
        send(action(s.getStopAction()));
        assertTrue(s.isStopped());
        // Stopping drops the controller entirely and gives up audio focus.
        assertNull(s.playbackController);
        assertEquals(FocusState.NoFocus, s.focusState);
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void nextSkipsToTheFollowingTrack() {
        send(play(1));
        send(action(s.getNextAction()));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(s.isPlaying() && "chime.ogg".equals(s.getCurrentItem().url));
    }

    @Test
    public void prevRewindsToThePreviousTrack() {
        send(play(1));
        send(action(s.getPrevAction()));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(s.isPlaying() && "bell.ogg".equals(s.getCurrentItem().url));
    }

    @Test
    public void urlStreams() {
        // The shadow player never connects, so no server is needed
        send(new Intent("com.mivorio.dev230101.app216861.soundboard.action.URL", Uri.parse("http://127.0.0.1/stream"), app, SoundboardService.class));
        // The URL action plays the intent's data URI as a stream and shows the URL itself as the
        // now-playing text.
        assertTrue(s.isPlaying() && s.isStreaming());
        assertEquals("http://127.0.0.1/stream", s.getNowPlayingText());
    }

    @Test
    public void noisyOutputPausesPlaybackButLeavesStopAlone() {
        send(play(0));
        // The noisy-output intent goes out as a global broadcast, not a local one, and the service
        // reacts to it.
        app.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isPaused());
        send(action(s.getStopAction()));
        // After a stop, the same broadcast leaves the service stopped instead of pausing it.
        app.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isStopped());
    }

    @Test
    public void bindingGivesTheService() {
        ServiceBinder<?> binder = (ServiceBinder<?>) s.onBind(action("com.mivorio.dev230101.app216861.soundboard.action.START"));
        // The binder's reference resolves to this exact service instance.
        assertSame(s, binder.serviceRef.get());
    }

    @Test
    public void finishedTrackFollowsRepeatMode() {
        int last = playlist.size() - 1;
        // Expected index after the last track completes, read by each mode's ordinal: -1 ends
        // playback, last replays the same track, and 0 wraps to the start. The array's order must
        // match the enum's declaration order.
        int[] next = {-1, last, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            // A fresh service for each mode, handed the same playlist object.
            s = newService();
            s.setRepeatMode(mode);
            send(play(last));
            // Simulates the track reaching its end.
            shadowOf(s.playbackController.player).invokeCompletionListener();
            shadowOf(Looper.getMainLooper()).idle();
            // The mode name is the assertion message, so a failure shows which mode broke.
            assertEquals(mode.name(), next[mode.ordinal()], playlist.getCurrentIndex());
            assertEquals(mode.name(), mode != Playlist.RepeatMode.OFF, s.isPlaying());
        }
        // Shuffled with repeat off, each track plays once and then playback ends
        s = newService();
        s.setRepeatMode(Playlist.RepeatMode.OFF);
        // Set on the shared playlist directly, after the service already holds it.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(play(0));
        Set<String> played = new HashSet<>();
        // The loop ends when playback stops or a track comes round a second time, since add
        // returns false for a URL already in the set.
        while (s.isPlaying() && played.add(s.getCurrentItem().url)) {
            shadowOf(s.playbackController.player).invokeCompletionListener();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(s.isStopped());
        // Every track played exactly once: a repeat would have left the service playing and the
        // set short.
        assertEquals(playlist.size(), played.size());
    }

    @Test
    public void downloadedCopyPlaysInsteadOfTheNetwork() throws Exception {
        String url = "http://127.0.0.1/song.ogg";
        playlist.items.add(new AudioItem(url, "Song", "", AudioItem.TrackType.FILE));
        // Marks the URL as downloaded to a temporary file and registers the map statically under
        // "audio_cache.dat".
        AudioCacheMap cache = new AudioCacheMap();
        File file = File.createTempFile("song", ".ogg");
        cache.setPath(url, file.getPath());
        cache.setFlag(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            send(play(playlist.size() - 1));
            // With the cache entry in place, the player is handed the local path, not the URL.
            assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(s.playbackController.player).getDataSource());
            assertTrue(s.isPlaying() && !s.isStreaming());
            // Without its file the entry plays from the network again
            file.delete();
            // Stopping releases the controller, so the next play sets a data source again.
            send(action(s.getStopAction()));
            send(play(playlist.size() - 1));
            assertEquals(DataSource.toDataSource(url), shadowOf(s.playbackController.player).getDataSource());
            assertTrue(s.isStreaming());
        } finally {
            // The cache is registered statically, so clearing it here keeps it out of later tests
            // even if an assertion fails.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void refusedFocusPlaysNothing() {
        // The shadow audio manager refuses the next focus request.
        shadowOf(app.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(play(0));
        // Without focus nothing starts: the controller stays null and focus stays NoFocus.
        assertTrue(s.isStopped());
        assertNull(s.playbackController);
        assertEquals(FocusState.NoFocus, s.focusState);
    }

    @Test
    public void indexOutsideTheListIsAnError() {
        // One past the last valid index.
        send(play(playlist.size()));
        assertTrue(s.isStopped());
        assertEquals(app.getString(R.string.error_could_not_get_selected_item),
                received.get(received.size() - 1).getStringExtra("com.mivorio.dev230101.app216861.extra.ERROR_MESSAGE"));
    }

    @Test
    public void playWhilePlayingRestartsFromZero() {
        send(play(0));
        // Moves the shadow player 500 ms in, so a restart shows as a drop back to 0.
        shadowOf(s.playbackController.player).setCurrentPosition(500);
        send(play(0));
        assertTrue(s.isPlaying());
        assertEquals(0, s.getSeekPosition());
        // The newest broadcast reports the restart position as well.
        assertEquals(0, received.get(received.size() - 1).getIntExtra("com.mivorio.dev230101.app216861.extra.SEEK_POSITION", -1));
    }

    @Test
    public void waitingPlayGoesOnOnceThePlaylistIsLoaded() {
        Audio21179_PlaylistManager.setCurrentPlaylist(null);
        // Gives the playlist the same id as the PLAYLIST_ID extra below.
        playlist.id = "Audio21179";
        Intent load = Audio21179_PlaylistManager.createLoadIntent(app, "Audio21179_playlist.json");
        Intent intent = new Intent("com.mivorio.dev230101.app216861.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev230101.app216861.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev230101.app216861.extra.PLAYER_TYPE", 1)
                .putExtra("com.mivorio.dev230101.app216861.extra.PLAYLIST_ID", "Audio21179")
                .putExtra("com.mivorio.dev230101.app216861.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        // Started with a PLAY for a playlist that is not loaded yet, plus a pending intent that
        // loads it.
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Still stopped: the play waits for the playlist.
        assertTrue(service.isStopped());
        // A PAUSE while waiting changes nothing.
        service.onStartCommand(new Intent("com.mivorio.dev230101.app216861.audio.action.PAUSE"), 0, 2);
        assertTrue(service.isStopped());
        // The service fired the pending load intent, which shows up as the next started service.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Reporting the loaded playlist lets the waiting PLAY go on at track 1 with that exact
        // playlist object.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
    }
}
