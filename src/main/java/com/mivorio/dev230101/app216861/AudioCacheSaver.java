package com.mivorio.dev230101.app216861;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map AudioCacheService registered under FILENAME and answers with SAVED,
 * CANCELLED or ERROR. It is started with startForegroundService, so it goes foreground at once;
 * the notification goes when the service stops after its last request.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because the worker thread sets it and onDestroy reads it on the main thread.
     */
    private volatile CancellationToken token;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground soon after on Android O and later. The
        // "audio_cache" channel already exists: only AudioCacheService starts the saver, and its
        // onCreate makes the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_notification_saving))
                            .setContentText("")
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setShowWhen(false)
                            .build());
        }
        // Before Android O the saver runs as a plain background service with no notification.
        return super.onStartCommand(intent, flags, startId);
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
        // The map must be registered first, as AudioCacheLoader does. An unknown name answers
        // ERROR without touching the file.
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = "com.mivorio.dev230101.app216861.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            // Each request gets a fresh token, so an earlier cancel does not carry over.
            token = new CancellationToken();
            try {
                cache.save(this, fileName, token);
                // A cancelled save returns early and leaves the file as it was.
                action = token.isCancelled()
                        ? "com.mivorio.dev230101.app216861.AudioCacheSaver.broadcast.CANCELLED"
                        : "com.mivorio.dev230101.app216861.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
