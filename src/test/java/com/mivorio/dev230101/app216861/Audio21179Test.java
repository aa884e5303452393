/*
 * Exercises the soundboard screen end to end under Robolectric, with the test acting as the
 * device. setUp creates one playback service and one cache service and registers them for the
 * intents the screen binds with. run() then repeatedly advances the main looper by 20 ms and hands
 * each started intent to the matching service by hand. Playlist loads, ringtone copies and
 * playback commands therefore finish inside run(), while cache loads wait in loads until a test
 * replays them. launch, click and menu each end with run(), so every assertion sees the settled
 * state.
 */
package com.mivorio.dev230101.app216861;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivorio.dev230101.app216861.Playlist.RepeatMode;
import com.mivorio.dev230101.app216861.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Tall enough for every row to be laid out
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio21179Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen a test launched, including ones it already destroyed, so tearDown can close
     * them all.
     */
    private final List<ActivityController<Audio21179>> screens = new ArrayList<>();
    /**
     * The single playback service that every START and PLAY bind and start reaches; tests check
     * playback state on it directly.
     */
    private SoundboardService audio;
    private AudioCacheService cache;
    /**
     * AudioCacheLoader starts collected by run() in the order they arrived.
     */
    private final List<Intent> loads = new ArrayList<>();

    @Before
    public void setUp() {
        // The manager's slot is static and would carry one test's playlist into the next.
        Audio21179_PlaylistManager.setCurrentPlaylist(null);
        // Every sound reports 60000 ms, so a track ends after a minute of looper time; the 61
        // second idle in the playback test relies on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Both actions the screen binds with lead to this one instance, so a bind with either
        // reaches the same service.
        audio = Robolectric.buildService(SoundboardService.class).create().get();
        bind(new Intent("com.mivorio.dev230101.app216861.soundboard.action.START", null, app, SoundboardService.class), audio);
        bind(new Intent("com.mivorio.dev230101.app216861.soundboard.action.PLAY", null, app, SoundboardService.class), audio);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent(app, AudioCacheService.class), cache);
        // The cache sync then runs to its end before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // LocalBroadcastManager is a process-wide singleton: a screen left open would hear the next
    // test's broadcasts.
    @After
    public void tearDown() {
        // Closing drives each screen through its remaining lifecycle and unregisters its
        // receivers; a screen already destroyed is closed again.
        for (ActivityController<Audio21179> screen : screens) {
            screen.close();
        }
        // The playback service was built outside any screen, so it is destroyed here on its own.
        audio.onDestroy();
    }

    private void bind(Intent intent, Service service) {
        // The binder from onBind becomes the one the screen receives for an equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    // The host's part: runs the main looper and delivers what the screen starts to the playlist
    // manager and the playback service.
    private void run() {
        // Each pass idles 20 ms before polling, so posted work and short delays run and any
        // services they start join the queue. The loop returns only when a poll after idling finds
        // the queue empty.
        for (;;) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio21179_PlaylistManager.class.getName())) {
                // A fresh manager handles each intent, called directly on the main thread; what it
                // loads is shared through the static playlist slot that setUp clears.
                Robolectric.buildService(Audio21179_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (name.equals(SoundboardService.class.getName())) {
                // Every start reaches the one bound instance with start id 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                // Built with its intent and run on the spot, so the copy and its broadcast finish
                // inside this pass.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // A load runs on its own thread: a test says when it is done
                loads.add(intent);
            }
        }
    }

    private ActivityController<Audio21179> launch(Intent intent) {
        // setup takes the screen through create, start and resume; run() then delivers what it
        // started while doing so.
        ActivityController<Audio21179> controller = Robolectric.buildActivity(Audio21179.class, intent).setup();
        screens.add(controller);
        run();
        return controller;
    }

    private static RecyclerView list(Audio21179 screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static View row(Audio21179 screen, int index) {
        // The row must be laid out, otherwise the view holder lookup returns null.
        return list(screen).findViewHolderForAdapterPosition(index).itemView;
    }

    private static boolean marked(Audio21179 screen, int index) {
        // The current-item indicator shows which row the screen treats as current.
        return row(screen, index).findViewById(R.id.item_current).getVisibility() == View.VISIBLE;
    }

    private void click(Audio21179 screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(Audio21179 screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /**
     * The four shipped sounds appear in order: Bell, Buzzer, Chime, Whistle.
     */
    @Test
    public void opensAndListsTheShippedSounds() {
        Audio21179 screen = launch(null).get();
        assertEquals("Soundboard", screen.getSupportActionBar().getTitle());
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("Bell", ((TextView) row(screen, 0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("A low buzzer", ((TextView) row(screen, 1).findViewById(R.id.item_description)).getText().toString());
    }

    @Test
    public void tappingASoundPlaysItAndTheListFollowsTheService() {
        Audio21179 screen = launch(null).get();
        // Row 2 is Chime.
        row(screen, 2).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Chime", audio.getCurrentItem().title);
        assertTrue(marked(screen, 2));
        // The track ends and the service goes on by itself; its STATE_CHANGED redraws the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        run();
        assertEquals("Whistle", audio.getCurrentItem().title);
        assertTrue(marked(screen, 3));
        assertFalse(marked(screen, 2));
    }

    @Test
    public void transportButtonsAct() {
        Audio21179 screen = launch(null).get();
        // With nothing selected, next selects 0, then 1, then 2, and prev goes back to 1.
        click(screen, R.id.next);
        click(screen, R.id.next);
        click(screen, R.id.next);
        click(screen, R.id.prev);
        // Nothing plays: only the selection moved.
        assertTrue(audio.isStopped());
        assertTrue(marked(screen, 1));
        // Play starts the selected Buzzer; after that, next and prev move playback itself.
        click(screen, R.id.play);
        assertEquals("Buzzer", audio.getCurrentItem().title);
        click(screen, R.id.next);
        assertEquals("Chime", audio.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Buzzer", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        click(screen, R.id.stop);
        assertTrue(audio.isStopped());
        // A pause leaves a stopped service stopped, so next only moves the selection again
        click(screen, R.id.pause);
        click(screen, R.id.next);
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndSurviveARestart() {
        ActivityController<Audio21179> controller = launch(null);
        Audio21179 screen = controller.get();
        // Repeat cycles off, one track, all tracks, off, so four clicks leave it on one track.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // The whole screen is destroyed while the test keeps the service. The relaunch shows the
        // modes are read back: one more repeat click goes from one track to all tracks.
        controller.pause().stop().destroy();
        screen = launch(null).get();
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuItemsAct() {
        Audio21179 screen = launch(null).get();
        // Before anything was played or selected there is no current track to go to.
        menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // Playing Buzzer makes it the track the share text names.
        row(screen, 1).performClick();
        run();
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Buzzer", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        menu(screen, R.id.stop);
        assertTrue(audio.isStopped());

        // The refresh item's action view shows a load in progress.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // No run() here, so the expanded view is checked while the reload is still queued; the
        // run() that follows delivers it and collapses the view.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list(screen).getAdapter().getItemCount());
    }

    // Group ids of the entries a long press on the row offers
    private static List<Integer> longPress(Audio21179 screen, int index) {
        row(screen, index).performLongClick();
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            groups.add(((MenuItem) entries.getItem(i)).getGroupId());
        }
        return groups;
    }

    @Test
    public void longPressOffersTheRowEntries() {
        Audio21179 screen = launch(null).get();
        // Adding a remote file at the top shifts the shipped sounds down by one row.
        Audio21179_PlaylistManager.getCurrentPlaylist().items.add(0, new AudioItem("http://127.0.0.1/remote.ogg", "Remote", "", AudioItem.TrackType.FILE));
        list(screen).getAdapter().notifyDataSetChanged();
        run();
        // The remote row offers four groups a shipped sound lacks: 11, 12, 13 and 19.
        assertEquals(Arrays.asList(6, 14, 18, 11, 12, 13, 19, 1, 2, 3), longPress(screen, 0));
        assertEquals(Arrays.asList(6, 14, 18, 1, 2, 3), longPress(screen, 2));
        // The playing row also offers pause and stop, and an entry reaches the screen's handler.
        row(screen, 2).performClick();
        run();
        assertEquals(Arrays.asList(6, 14, 16, 17, 18, 1, 2, 3), longPress(screen, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 0);
        run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void leavingStopsPlaybackWhileRotatingKeepsIt() {
        ActivityController<Audio21179> controller = launch(null);
        row(controller.get(), 2).performClick();
        run();
        // Rotating first makes recreate a configuration change, which does not stop playback.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        run();
        assertTrue(audio.isPlaying());
        // The new screen's cache sync marks the track the service plays.
        assertEquals(CacheItem.CacheState.PLAYING, cache.cache.getState("chime.ogg"));
        // The new screen's PLAYLIST_LOADED is for the list the service plays: the list follows it.
        assertTrue(marked(controller.get(), 2));
        // Pausing and stopping without a configuration change counts as leaving the screen.
        controller.pause().stop();
        run();
        assertTrue(audio.isStopped());
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void listPositionIsKept() {
        ActivityController<Audio21179> controller = launch(null);
        // At h470dp not all four rows fit, so the list can scroll to row 3.
        list(controller.get()).scrollToPosition(3);
        run();
        controller.pause().stop().destroy();
        Audio21179 screen = launch(null).get();
        // The new screen restores the scroll, and row 3 is first in view again.
        assertEquals(3, ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // Go to current track brings the selected first sound back into view
        click(screen, R.id.next);
        menu(screen, R.id.goto_current_track);
        // With nothing selected, one next selects row 0, and going to it scrolls back to the top.
        assertEquals(0, ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void autoPlaysTheTrackTheIntentNames() {
        // The extra is a list index: 3 is Whistle.
        launch(new Intent(app, Audio21179.class).putExtra("AutoPlayTrack", 3));
        assertTrue(audio.isPlaying());
        assertEquals("Whistle", audio.getCurrentItem().title);
    }

    // Picks the entry of the given group from the row's long press
    private void choose(Audio21179 screen, int index, int group) {
        // indexOf turns a group into the entry's position in the dialog list; the group must be
        // offered.
        int position = longPress(screen, index).indexOf(group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
        run();
    }

    private void addStream(Audio21179 screen, String url) {
        // A live stream row at the top; everything below shifts down by one.
        Audio21179_PlaylistManager.getCurrentPlaylist().items.add(0, new AudioItem(url, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        list(screen).getAdapter().notifyDataSetChanged();
        run();
    }

    private static String shown(int id) {
        // Reads a text view from the dialog opened last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    // Robolectric already lets the app write settings and gives it a GSM phone.
    private void allowStorage() {
        // Grants the storage permission and mounts external storage, both needed before a sound
        // entry copies anything.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app; ERRORED makes the screen ask first, ALLOWED
        // lets the copy go on.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void eachSoundEntryMakesACopyTheDefault() throws Exception {
        allowStorage();
        Audio21179 screen = launch(null).get();
        byte[] bell = app.getAssets().open("sounds/bell.ogg").readAllBytes();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        // Groups 1, 2 and 3 map to ringtone, notification and alarm; each copy must match the
        // asset byte for byte.
        for (int group = 1; group <= 3; group++) {
            choose(screen, 0, group);
            assertArrayEquals(bell, app.getContentResolver().openInputStream(defaultSound(types[group - 1])).readAllBytes());
            assertEquals("The sound is now your " + names[group - 1], ShadowToast.getTextOfLatestToast());
        }
        // A sound the service cannot fetch gives its error
        HttpServer server = serve("");
        String gone = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.ogg";
        Audio21179_PlaylistManager.getCurrentPlaylist().items.add(0, new AudioItem(gone, "Gone", "", AudioItem.TrackType.FILE));
        list(screen).getAdapter().notifyDataSetChanged();
        run();
        choose(screen, 0, 3);
        // The copy already ran inside run(), so the server can stop before the assertion.
        server.stop(0);
        assertEquals(gone, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheSyncRunsAgainOnceTheMainCacheIsLoaded() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null);
        // A saved cache whose bell.ogg entry points at a file that does not exist.
        AudioCacheMap saved = new AudioCacheMap();
        saved.setPath("bell.ogg", "/gone/bell.ogg");
        saved.setFlag("bell.ogg", true);
        saved.save(app, "audio_cache.dat", new CancellationToken());
        // The main cache is loaded only after the screen has its playlist and has synced
        launch(null);
        // Replays the parked loads in order, then run() delivers what they broadcast.
        for (Intent load : loads) {
            Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(load);
        }
        run();
        // The entry from the saved cache is merged in, but its file is reported missing.
        assertTrue(cache.cache.contains("bell.ogg"));
        assertFalse(cache.cache.hasFile("bell.ogg"));
    }

    @Test
    public void streamsAndPhonelessDevicesAreRefused() {
        allowStorage();
        Audio21179 screen = launch(null).get();
        addStream(screen, "http://127.0.0.1/radio");
        // Group 2 asks for notification sound, which a live stream cannot become, so no default is
        // set.
        choose(screen, 0, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the ringtone entry, group 1, disappears from a shipped sound's list: 6,
        // 14, 18, 1, 2, 3 becomes 6, 14, 18, 2, 3.
        assertEquals(Arrays.asList(6, 14, 18, 2, 3), longPress(screen, 1));
    }

    @Test
    public void writeSettingsAreAskedForAndTheFlowGoesOn() {
        allowStorage();
        // With the op errored, choosing alarm first shows a dialog asking for the permission.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio21179 screen = launch(null).get();
        choose(screen, 0, 3);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The settings screen returns RESULT_CANCELED. The op is allowed by then, and the alarm
        // still gets set.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        run();
        assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundEntriesNeedStoragePermissionAndStorage() {
        Audio21179 screen = launch(null).get();
        choose(screen, 0, 3);
        // Without the storage permission the screen asks for it with request code 3 and sets
        // nothing.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        run();
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted now, but storage was never mounted in this test, so the copy
        // is refused with a toast.
        choose(screen, 0, 3);
        assertEquals("No external storage to set the alarm sound on", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    // A stand-in stream server whose status page is the given body
    private static HttpServer serve(String body) throws Exception {
        // Port 0 lets the system pick a free port; tests read it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The length passed is the body's character count, which the declared response length
            // takes as its byte count.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void trackInfoShowsTheSoundAndTheStream() throws Exception {
        // On a device an asset is read from the package file at its own offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // openFd gives the asset's offset inside the package, which the transform turns into the
        // data source the loader uses.
        AssetFileDescriptor bell = app.getAssets().openFd("sounds/bell.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(bell.getFileDescriptor(), bell.getStartOffset(), bell.getLength()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell Song");
        ActivityController<Audio21179> first = launch(null);
        // Group 6 opens the track info dialog.
        choose(first.get(), 0, 6);
        // The item title and the song title from the metadata are joined by a blank line.
        assertEquals("Bell\n\nBell Song", shown(R.id.title_text));
        assertEquals("A short bell tone", shown(R.id.description_text));
        // A file has no stream status, so its stream section is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        // Robolectric prepares a managed dialog only when it creates it, so the stream gets a
        // screen of its own.
        first.pause().stop().destroy();
        Audio21179 screen = launch(null).get();
        // The fields are 12 current, 1 online, 30 peak, 100 maximum, 9 unique listeners, 128 kbps
        // and the song title Live Song, as the expected text below shows.
        HttpServer server = serve("<html><body>12,1,30,100,9,128,Live Song</body></html>");
        addStream(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/radio");
        choose(screen, 0, 6);
        // The executor runs lookups in place, so the lookup already finished inside run().
        server.stop(0);
        assertEquals("Radio\n\nLive Song", shown(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                shown(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoFallsBackToTheTitleAndStopsWhenCancelled() throws Exception {
        Audio21179 screen = launch(null).get();
        // "Server busy" splits into a single value whose number parse fails, so the loader returns
        // the empty result.
        HttpServer server = serve("<html><body>Server busy</body></html>");
        addStream(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/radio");
        choose(screen, 0, 6);
        server.stop(0);
        // With nothing found, only the item's own title is shown.
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        List<Runnable> lookups = new ArrayList<>();
        // From here lookups are stored instead of run, so the progress dialog stays up until the
        // test runs them.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // Row 1 is the first shipped sound, below the stream.
        choose(screen, 1, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        run();
        // The lookup finishes only after the cancel, and its result must not open another dialog.
        lookups.forEach(Runnable::run);
        run();
        // The cancelled progress dialog is still the latest one, so no info dialog followed it.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
