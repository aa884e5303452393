/*
 * Runs FileDownloader against a loopback HTTP server and checks its local broadcasts, the files it
 * writes and how many requests reach the server. Every path answers with "sound-bytes", except
 * that /page is typed text/html and /gone.ogg returns 404. /slow.ogg holds its response until the
 * test counts down release. finish idles the service's worker looper and then the main looper, so
 * queued jobs have ended and their broadcasts are in got.
 */
package com.mivorio.dev230101.app216861;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String X = "com.mivorio.dev230101.app216861.extra.";
    private final List<Intent> got = new ArrayList<>();
    private HttpServer server;
    private File dir;
    /**
     * Counts requests the server handles; tests read it to tell whether a file was fetched.
     */
    private int requests;
    /**
     * Replaced for each slow download: entered opens once /slow.ogg is reached, and release lets
     * its response go on, after five seconds at most.
     */
    private volatile CountDownLatch entered, release;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("dl").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests++;
            String path = ex.getRequestURI().getPath();
            if (path.equals("/slow.ogg")) {
                entered.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            ex.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html" : "audio/ogg");
            byte[] body = "sound-bytes".getBytes();
            // A 404 still sends a body, so only the status code marks the failure.
            ex.sendResponseHeaders(path.equals("/gone.ogg") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.mivorio.dev230101.app216861.FileDownloader.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The intent AudioCacheService sends. */
    private Intent job(String path, String toPath) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        // A null path leaves FROM_URI null, which errorsAreBroadcast uses to build an invalid
        // request.
        i.putExtra(X + "FROM_URI", path == null ? null : url(path));
        i.putExtra(X + "TO_PATH", toPath);
        i.putExtra(X + "ACCEPT_HEADER", "audio/*");
        // A cancel must carry this timestamp, 1000, to name the job.
        i.putExtra(X + "TIMESTAMP", 1000L);
        i.putExtra(X + "OVERWRITE", false);
        i.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return i;
    }

    private Intent cancel(String uri, long timestamp) {
        Intent i = new Intent("com.mivorio.dev230101.app216861.FileDownloader.action.CANCEL");
        i.putExtra(X + "FROM_URI", uri);
        i.putExtra(X + "TIMESTAMP", timestamp);
        return i;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        return Robolectric.buildService(FileDownloader.class).create().withIntent(intent).startCommand(0, 1);
    }

    /** Waits for the worker queue, then delivers the broadcasts. */
    private List<String> finish(ServiceController<FileDownloader> c) {
        // mServiceLooper is the worker looper of the IntentService base, so idling it lets the
        // queued jobs run.
        shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
        return actions();
    }

    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : got) {
            // For example, ".../FileDownloader.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private String last(String extra) {
        return got.get(got.size() - 1).getStringExtra(X + extra);
    }

    @Test
    public void downloadsToFile() throws Exception {
        File file = new File(dir, "a.ogg");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), finish(start(job("/a.ogg", file.getPath()))));
        assertEquals(file.getAbsolutePath(), last("TO_PATH"));
        assertEquals("sound-bytes", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void folderTakesUrlFileNameAndExistingFileIsKept() throws Exception {
        // Given a folder, the downloader names the file after the URL's last segment.
        finish(start(job("/b.ogg", dir.getPath())));
        assertEquals(new File(dir, "b.ogg").getAbsolutePath(), last("TO_PATH"));
        assertTrue(new File(dir, "b.ogg").exists());
        got.clear();
        // The second run finds b.ogg already there with overwrite false, so it only broadcasts
        // DOWNLOADED and the server saw one request.
        assertEquals(Arrays.asList("DOWNLOADED"), finish(start(job("/b.ogg", dir.getPath()))));
        assertEquals(1, requests);
    }

    @Test
    public void errorsAreBroadcast() {
        // Index 1, because the failure follows the run's first broadcast.
        assertEquals("ERROR", finish(start(job("/page", new File(dir, "p").getPath()))).get(1));
        assertTrue(last("ERROR_MESSAGE").contains("text/html"));
        got.clear();
        assertEquals("ERROR", finish(start(job("/gone.ogg", new File(dir, "g").getPath()))).get(1));
        assertTrue(last("ERROR_MESSAGE").contains("404"));
        // A failed fetch leaves no target file behind.
        assertFalse(new File(dir, "g").exists());
        got.clear();
        // Both jobs share one service: the first lacks TO_PATH, the second lacks FROM_URI, and
        // each gives one ERROR.
        assertEquals(Arrays.asList("ERROR", "ERROR"), finish(start(job("/a.ogg", null)).withIntent(job(null, dir.getPath())).startCommand(0, 2)));
        assertEquals("Invalid parameters", last("ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        assertCancelledBy(cancel(null, 0));
        got.clear();
        // The cancels arrive in turn: one with an empty URI, one with the wrong timestamp 999 and
        // one matching the job's 1000.
        assertCancelledBy(cancel("", 0), cancel(url("/slow.ogg"), 999), cancel(url("/slow.ogg"), 1000));
        // A cancel for a queued download ends it unfetched; the one behind goes on, and a new
        // download of it after the cancel runs.
        got.clear();
        requests = 0;
        entered = new CountDownLatch(1);
        release = new CountDownLatch(1);
        File b = new File(dir, "b.ogg");
        // The slow download fills the worker, so the jobs and the cancel behind it wait in the
        // queue.
        ServiceController<FileDownloader> c = start(job("/slow.ogg", new File(dir, "s2.ogg").getPath()));
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        c.withIntent(job("/b.ogg", b.getPath())).startCommand(0, 2);
        c.withIntent(job("/a.ogg", new File(dir, "a2.ogg").getPath())).startCommand(0, 3);
        // Targets the queued b.ogg job, not the running slow one.
        c.withIntent(cancel(url("/b.ogg"), 1000)).startCommand(0, 4);
        c.withIntent(job("/b.ogg", b.getPath())).startCommand(0, 5);
        release.countDown();
        // The slow download completes, and the cancelled b job broadcasts only CANCELLED. Then a
        // and the second b each download.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "DOWNLOADING", "PROGRESS",
                "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), finish(c));
        assertEquals(url("/b.ogg"), got.get(3).getStringExtra(X + "FROM_URI"));
        // slow, a and the second b: the cancelled b job never reached the server.
        assertEquals(3, requests);
        assertTrue(b.exists());
    }

    /** Only the last cancel request may stop the download, and the one queued behind it runs. */
    private void assertCancelledBy(Intent... cancels) throws Exception {
        entered = new CountDownLatch(1);
        release = new CountDownLatch(1);
        File file = new File(dir, "slow.ogg");
        File queued = new File(dir, "queued.ogg");
        // Removes the file a previous call left, so its existence afterwards shows the queued job
        // ran.
        queued.delete();
        ServiceController<FileDownloader> c = start(job("/slow.ogg", file.getPath()));
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        c.withIntent(job("/a.ogg", queued.getPath())).startCommand(0, 2);
        for (Intent i : cancels) {
            // Before each cancel is sent, the running download has broadcast nothing past
            // DOWNLOADING.
            assertEquals(Arrays.asList("DOWNLOADING"), actions());
            c.withIntent(i).startCommand(0, 3);
        }
        release.countDown();
        // The slow download ends CANCELLED, and the queued job after it downloads in full.
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), finish(c));
        assertFalse(file.exists());
        assertTrue(queued.exists());
    }
}
