/*
 * Handles one request at a time on the IntentService worker thread. It fills a fresh AudioCacheMap
 * from the private file named in the intent and hands it to AudioCacheService only if the load was
 * not cancelled. It then reports the outcome by local broadcast, with the file name attached.
 */
package com.mivorio.dev230101.app216861;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService under that
 * name and answers with LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. MERGE_AND_DELETE is only
 * passed back, for the service to decide what the loaded map is for.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy runs on the main thread and cancels the token that the worker
     * thread is reading.
     */
    private volatile CancellationToken token;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        if (token != null) {
            token.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME");
        final AudioCacheMap cache = new AudioCacheMap();
        String action;
        // A new token for each request; only onDestroy cancels it, which stops the read loop in
        // expand between entries.
        token = new CancellationToken();
        try {
            cache.expand(this, fileName, token);
            // A cancelled load is never registered, since expand may have stopped part way and the
            // map would hold only some entries.
            if (token.isCancelled()) {
                action = "com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                action = "com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, which it extends, so a missing cache file reports
            // FILE_NOT_FOUND rather than ERROR.
            action = "com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev230101.app216861.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
