/*
 * Drives AudioCacheService by calling onStartCommand directly, then checks which worker it
 * started, what it broadcast locally and what cache files hold. Started workers are taken from the
 * shadow application with next() and run by deliver(), which calls their onHandleIntent on the
 * test thread. Each request therefore finishes before the next assertion. Cache files are prepared
 * with write() and inspected with read(), both through AudioCacheMap. Download cases fetch from a
 * loopback HTTP server whose every path returns the five bytes "sound".
 */
package com.mivorio.dev230101.app216861;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast intents in arrival order, filled by every receiver that listen registers.
     */
    private final List<Intent> got = new ArrayList<>();
    private AudioCacheService s;
    /**
     * Set only by serve, so tearDown stops a server only in tests that downloaded.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Each test is a fresh process: no receivers left from services of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Runs FileDeleteTask's background part at once; its result still comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric's default is a removed card; a device with its storage mounted is the host here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only onCreate runs here; each request is passed in later through send or a direct call.
        s = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void listen(String action) {
        // A filter matches an intent only if it holds every category that intent carries, so
        // DEFAULT is added for broadcasts that carry it.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    private void send(Intent intent) {
        s.onStartCommand(intent, 0, 1);
        // LocalBroadcastManager hands out broadcasts from a main-looper handler, so idling here
        // delivers what the command sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        // Returns null once no further service was started, which tests use to show that a request
        // started nothing.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs a started IntentService's request as its worker thread would. */
    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        // The target class comes from the intent's component, so the intent must be explicit.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // getDeclaredMethod sees only methods the class itself declares, not inherited ones, which
        // is why DestroyedUpdater redeclares onHandleIntent.
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // A fresh instance is built and created for each request, so only static state links it to
        // other instances.
        handle.invoke(Robolectric.buildService(cls, intent).create().get(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioCacheMap read(String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // The token is never cancelled, so the whole file is read.
        map.expand(app, fileName, new CancellationToken());
        return map;
    }

    private void write(String fileName, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(key, CacheItem.CacheState.READY);
        map.save(app, fileName, new CancellationToken());
    }

    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("sound".getBytes());
            ex.close();
        });
        server.start();
        // The handler ignores the path; it only gives the URL a file name ending in .mp3.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    }

    private String cachedFile(String key) throws Exception {
        // Uses the service's own file name for the key, so a later download of that key writes to
        // the same path.
        String path = s.cache.createFileName(key);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), "old".getBytes());
        s.cache.setPath(key, path);
        // Flagging the key as having a file makes the service treat it as already cached.
        s.setItemFlag(key, true);
        return path;
    }

    private Intent download(String key, boolean overwrite) {
        Intent intent = new Intent("com.mivorio.dev230101.app216861.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app216861.extra.OVERWRITE", overwrite);
        return intent;
    }

    /**
     * No component is set because send hands the intent straight to the service.
     */
    private Intent save(boolean onlyIfChanged) {
        return new Intent("com.mivorio.dev230101.app216861.AudioCache.action.SAVE_CACHE")
                .putExtra("com.mivorio.dev230101.app216861.extra.ONLY_IF_CHANGED", onlyIfChanged);
    }

    @Test
    public void startOnlyStartsTheService() {
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(new Intent("com.mivorio.dev230101.app216861.AudioCache.action.START"), 0, 1));
        // A START request leads to neither a worker nor a foreground notification.
        assertNull(next());
        assertNull(shadowOf(s).getLastForegroundNotification());
    }

    @Test
    public void saveCacheWritesTheCurrentFile() throws Exception {
        listen("com.mivorio.dev230101.app216861.AudioCache.broadcast.SAVED");
        s.currentFileName = "save.dat";
        s.setItemStatus("http://x/a.mp3", CacheItem.CacheState.READY);
        send(save(false));
        // The saver is the started worker, and the file name travels as its FILENAME extra.
        Intent saver = next();
        assertEquals("save.dat", saver.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME"));
        deliver(saver);
        assertEquals("save.dat", got.get(0).getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME"));
        assertTrue(read("save.dat").contains("http://x/a.mp3"));
    }

    @Test
    public void saveOnlyIfChangedWaitsForAChange() throws Exception {
        s.currentFileName = "changed.dat";
        send(save(true));
        // Nothing has changed since the service was built, so this request starts no saver.
        assertNull(next());
        s.setItemStatus("http://x/a.mp3", CacheItem.CacheState.READY);
        send(save(true));
        Intent saver = next();
        assertNotNull(saver);
        // A change made while that save runs is not counted as saved by it.
        Thread.sleep(5);
        s.setItemStatus("http://x/b.mp3", CacheItem.CacheState.READY);
        deliver(saver);
        send(save(true));
        assertNotNull(next());
    }

    @Test
    public void secondSaveWhileOneRunsIsIgnored() {
        s.currentFileName = "twice.dat";
        send(save(false));
        // The first saver is never delivered, so it is still running when the second request
        // comes.
        send(save(false));
        assertNotNull(next());
        assertNull(next());
    }

    @Test
    public void loadCacheReadsTheCurrentFile() throws Exception {
        listen("com.mivorio.dev230101.app216861.AudioCache.broadcast.LOADED");
        write("load.dat", "http://x/a.mp3");
        s.currentFileName = "load.dat";
        send(new Intent("com.mivorio.dev230101.app216861.AudioCache.action.LOAD_CACHE"));
        deliver(next());
        assertTrue(s.isCached("http://x/a.mp3"));
        // One LOADED broadcast is counted per delivered loader.
        assertEquals(1, got.size());
        // A named file that is not the current one is read in too, and can be loaded again.
        write("named.dat", "http://x/b.mp3");
        Intent named = new Intent("com.mivorio.dev230101.app216861.AudioCache.action.LOAD_CACHE")
                .putExtra("com.mivorio.dev230101.app216861.extra.FILENAME", "named.dat");
        send(named);
        deliver(next());
        assertTrue(s.isCached("http://x/b.mp3"));
        assertEquals(2, got.size());
        // After a named file has been loaded, asking for it again still starts a loader.
        send(named);
        assertNotNull(next());
    }

    @Test
    public void downloadOfACachedFileOnlyReportsIt() throws Exception {
        listen("com.mivorio.dev230101.app216861.AudioCache.broadcast.ALREADY_IN_CACHE");
        String path = cachedFile("http://x/a.mp3");
        // With overwrite false and a flagged file, the service reports the stored path and neither
        // starts a downloader nor goes to the foreground.
        send(download("http://x/a.mp3", false));
        assertEquals(path, got.get(0).getStringExtra("com.mivorio.dev230101.app216861.extra.TO_PATH"));
        assertNull(next());
        assertNull(shadowOf(s).getLastForegroundNotification());
    }

    @Test
    public void downloadWithOverwriteFetchesTheFileAgain() throws Exception {
        String url = serve();
        String path = cachedFile(url);
        // Registered after cachedFile, so any broadcast from that setup is not collected.
        listen("com.mivorio.dev230101.app216861.AudioCache.broadcast.STATUS_CHANGE");
        send(download(url, true));
        // The notification is posted when the download is queued, before the worker runs.
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        deliver(next());
        List<String> states = new ArrayList<>();
        for (Intent intent : got) {
            states.add(intent.getStringExtra("com.mivorio.dev230101.app216861.extra.STATUS"));
        }
        // One STATUS_CHANGE broadcast per state, in this order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
        assertTrue(s.isDownloaded(url));
        // The earlier "old" contents are replaced by the server's five bytes.
        assertEquals("sound", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsSetDownloadedThroughTheUpdater() throws Exception {
        String url = serve();
        listen("com.mivorio.dev230101.app216861.AudioCache.broadcast.DOWNLOADED");
        write("other.dat", "http://x/kept.mp3");
        s.currentFileName = "other.dat";
        s.queueDownload(url, false, false, null);
        Intent downloader = next();
        // Whatever the switch starts is taken off the queue unrun, so the next call after the
        // downloader returns the downloader's follow-up.
        s.switchCache("now.dat", false);
        next();
        deliver(downloader);
        // other.dat is no longer current when the download ends, so the result goes to
        // AudioCacheUpdater rather than into the service's own cache.
        Intent updater = next();
        assertEquals("com.mivorio.dev230101.app216861.AudioCacheUpdater.action.SET_DOWNLOADED", updater.getAction());
        deliver(updater);
        AudioCacheMap other = read("other.dat");
        // The updater rewrote other.dat with the new key flagged and DOWNLOADED, and kept the key
        // already there.
        assertTrue(other.hasFile(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(url));
        assertTrue(other.contains("http://x/kept.mp3"));
        assertFalse(s.isCached(url));
        assertEquals(url, got.get(0).getStringExtra("com.mivorio.dev230101.app216861.extra.FROM_URI"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        listen("com.mivorio.dev230101.app216861.AudioCache.broadcast.DELETED");
        String path = cachedFile("http://x/a.mp3");
        send(new Intent("com.mivorio.dev230101.app216861.AudioCache.action.DELETE")
                .putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", "http://x/a.mp3"));
        // The setUp executor runs the delete's background work at once, and send's idle delivers
        // its result, so the file is already gone here.
        assertFalse(new File(path).exists());
        assertFalse(s.isDownloaded("http://x/a.mp3"));
        // The item is kept but reset to READY.
        assertEquals(CacheItem.CacheState.READY, s.getItem("http://x/a.mp3").state);
        assertEquals(path, got.get(0).getStringExtra("com.mivorio.dev230101.app216861.extra.TO_PATH"));
    }

    /** What the screen does when it binds while another cache file is current. */
    @Test
    public void screenSwitchesToTheMainCacheAndMergesThePlaylistCache() throws Exception {
        write("audio_cache.dat", "http://x/main.mp3");
        write("Audio21179_cache.dat", "http://x/playlist.mp3");
        s.currentFileName = "old.dat";
        s.setItemStatus("http://x/old.mp3", CacheItem.CacheState.READY);
        // old.dat is written to disk and then dropped from memory before the switch.
        s.saveCache(s.currentFileName);
        s.unloadCache(s.currentFileName);
        s.switchCache("audio_cache.dat", false);
        // This loader is told to merge the playlist file into the current cache and then delete
        // it.
        s.startService(new Intent(s, AudioCacheLoader.class)
                .putExtra("com.mivorio.dev230101.app216861.extra.FILENAME", "Audio21179_cache.dat")
                .putExtra("com.mivorio.dev230101.app216861.extra.MERGE_AND_DELETE", true));
        // Runs every started worker, including ones started by earlier deliveries, until the queue
        // is empty.
        for (Intent intent = next(); intent != null; intent = next()) {
            deliver(intent);
        }
        assertTrue(read("old.dat").contains("http://x/old.mp3"));
        // Unloading leaves old.dat on disk, but the static lookup no longer holds it.
        assertNull(AudioCacheService.getCache("old.dat"));
        assertEquals("audio_cache.dat", s.currentFileName);
        assertTrue(s.isCached("http://x/main.mp3"));
        assertTrue(s.isCached("http://x/playlist.mp3"));
        // After the merge, the playlist file is gone from internal storage and is recorded as not
        // found.
        assertFalse(app.getFileStreamPath("Audio21179_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio21179_cache.dat"));
    }

    @Test
    public void missingFileToMergeIsMarkedNotFound() throws Exception {
        listen("com.mivorio.dev230101.app216861.AudioCache.broadcast.ERROR");
        // Delivered directly, with no AudioCacheService request, for a file that does not exist.
        deliver(new Intent(app, AudioCacheLoader.class)
                .putExtra("com.mivorio.dev230101.app216861.extra.FILENAME", "missing.dat")
                .putExtra("com.mivorio.dev230101.app216861.extra.MERGE_AND_DELETE", true));
        assertTrue(AudioCacheService.isNotFound(app, "missing.dat"));
        // A missing merge file is recorded as not found and sends no ERROR broadcast.
        assertTrue(got.isEmpty());
    }

    @Test
    public void updaterRequestMissingAnExtraIsAnError() throws Exception {
        listen("com.mivorio.dev230101.app216861.AudioCacheUpdater.broadcast.ERROR");
        // Each pass leaves out one of the three extras and sets the other two to "updater.dat".
        String[] extras = {"com.mivorio.dev230101.app216861.extra.AUDIO_CACHE_FILENAME",
                "com.mivorio.dev230101.app216861.extra.KEY", "com.mivorio.dev230101.app216861.extra.PATH"};
        for (String missing : extras) {
            Intent intent = new Intent("com.mivorio.dev230101.app216861.AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
            for (String extra : extras) {
                if (!extra.equals(missing)) {
                    intent.putExtra(extra, "updater.dat");
                }
            }
            deliver(intent);
        }
        // One ERROR broadcast per incomplete request, and no cache file written.
        assertEquals(3, got.size());
        assertFalse(app.getFileStreamPath("updater.dat").exists());
    }

    @Test
    public void updaterCancelStopsTheService() {
        AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class,
                new Intent("com.mivorio.dev230101.app216861.AudioCacheUpdater.action.CANCEL")).create().startCommand(0, 1).get();
        assertTrue(shadowOf(updater).isStoppedBySelf());
        assertTrue(shadowOf(updater).isForegroundStopped());
    }

    /** An updater whose service is destroyed while its worker reads, or else writes, the cache. */
    public static class DestroyedUpdater extends AudioCacheUpdater {
        /**
         * False makes the read call destroy the service; true makes the write call do it.
         */
        static boolean whileWriting;

        /**
         * Redeclared so that deliver's getDeclaredMethod lookup finds it on this class.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
            super.onHandleIntent(intent);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // onDestroy runs before the file is opened, and the worker then carries on with a
            // destroyed service.
            if (!whileWriting) {
                onDestroy();
            }
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (whileWriting) {
                onDestroy();
            }
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void updaterDestroyedWhileWorkingReportsCancelled() throws Exception {
        listen("com.mivorio.dev230101.app216861.AudioCacheUpdater.broadcast.CANCELLED");
        write("updater.dat", "http://x/kept.mp3");
        Intent intent = new Intent("com.mivorio.dev230101.app216861.AudioCacheUpdater.action.SET_DOWNLOADED", null, app, DestroyedUpdater.class)
                .putExtra("com.mivorio.dev230101.app216861.extra.AUDIO_CACHE_FILENAME", "updater.dat")
                .putExtra("com.mivorio.dev230101.app216861.extra.KEY", "http://x/new.mp3")
                .putExtra("com.mivorio.dev230101.app216861.extra.PATH", "/sdcard/new.mp3");
        DestroyedUpdater.whileWriting = false;
        // Destroyed while reading, so the file stays as it was.
        deliver(intent);
        assertTrue(read("updater.dat").contains("http://x/kept.mp3"));
        assertFalse(read("updater.dat").contains("http://x/new.mp3"));
        DestroyedUpdater.whileWriting = true;
        deliver(intent);
        // One CANCELLED broadcast from each run.
        assertEquals(2, got.size());
    }
}
