/*
 * Runs one queued request at a time on a worker thread: for a SET_DOWNLOADED request it loads the
 * audio cache map from the named file, marks the entry under the given key as downloaded at the
 * given path, and writes the map back. The outcome is sent as a local broadcast: SAVED on success,
 * CANCELLED when the current token was cancelled, and ERROR on a missing extra or an I/O failure.
 * Each broadcast copies the request's extras, so receivers can tell which item it refers to.
 * onStartCommand runs on the main thread and shares the cacheTask token and isForeground flag with
 * the worker, so a CANCEL request can stop the step that is running.
 */
package com.mivorio.dev230101.app216861;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * The same id is used to create the channel in onCreate and to build the notification in
     * onStartCommand, so the two must stay equal.
     */
    private static final String channelId = "audio_cache";
    private static final int notificationId = R.id.audio_cache_save_notification;

    /**
     * Set on the main thread when the service goes foreground and cleared wherever stopForeground
     * is called, so stopForeground runs only while it is true.
     */
    private boolean isForeground = false;
    /**
     * Volatile so the main thread sees the token the worker has just published, or null when no
     * step is running.
     */
    private volatile CancellationToken cacheTask = null;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        // Names the single worker thread, so only one download will occur at a time.
        super("AudioCacheUpdater");
    }

    /**
     * Sends a CANCELLED broadcast carrying the original request's extras; a null request gives a
     * broadcast with no extras.
     */
    private void broadcastCancelled(final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same as broadcastCancelled but with the ERROR action, used for missing extras and for read
     * or write failures.
     */
    private void broadcastError(final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, which uses it
        // for every broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Ensure existence of correct notification channel.
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, which is also the only level where
        // onStartCommand posts the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel =
                    new NotificationChannel(
                            AudioCacheUpdater.channelId,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, which
            // keeps the saving notice quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // This runs on every onCreate; creating a channel whose id already exists does not add
            // a second channel.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancel the running cache task
        if (cacheTask != null) {
            // Stops a running expand or save; the worker sees this when it checks its own token
            // after the call returns.
            cacheTask.cancel();
            cacheTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent skips all the work and only reaches the foreground cleanup at the end.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app216861.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.AUDIO_CACHE_FILENAME");
                // The file name, key and path must each be non-null and non-empty; if any one
                // fails, its else branch sends ERROR and nothing is loaded or saved.
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    final String key = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String filePath = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.PATH");
                        if (filePath != null && filePath.length() > 0) {
                            final AudioCacheMap cacheMap = new AudioCacheMap();
                            // The token is kept in a field so onStartCommand, on the main thread,
                            // can cancel the expand while it runs here. The worker checks its own
                            // reference, as onDestroy clears the field once it has cancelled it.
                            CancellationToken task = new CancellationToken();
                            cacheTask = task;
                            try {
                                // Loads the stored map from the file; the token is checked only
                                // after this returns.
                                cacheMap.expand(this, cacheFileName, task);
                                // A cancelled load returns early with CANCELLED, so the update and
                                // save never run.
                                if (task.isCancelled()) {
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    if (isForeground) {
                                        stopForeground(true);
                                        isForeground = false;
                                    }
                                    return;
                                }
                                cacheTask = null;
                            } catch (FileNotFoundException e) {
                                //Not a fatal error
                            } catch (IOException e) {
                                // FileNotFoundException is a subclass, so it must be caught first,
                                // as it is above; only other read failures get here. They stop
                                // before save, so the file keeps its old content and listeners get
                                // ERROR.
                                e.printStackTrace();
                                broadcastError(intent);
                                cacheTask = null;
                                if (isForeground) {
                                    stopForeground(true);
                                    isForeground = false;
                                }
                                return;
                            }

                            // Update the cache entry for the downloaded item.
                            cacheMap.setPath(key, filePath);
                            cacheMap.setFlag(key, true);
                            // Together with the path and flag above, this records the item as
                            // downloaded before the map is written back.
                            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            //Save the cache
                            if (cacheFileName != null && cacheFileName.length() > 0) {
                                // The save gets a new token, so a cancel of the finished load has
                                // no effect on the save.
                                task = new CancellationToken();
                                cacheTask = task;
                                try {
                                    cacheMap.save(this, cacheFileName, task);
                                    // A cancelled save sends CANCELLED and skips the SAVED
                                    // broadcast.
                                    if (task.isCancelled()) {
                                        broadcastCancelled(intent);
                                        if (isForeground) {
                                            stopForeground(true);
                                            isForeground = false;
                                        }
                                        return;
                                    }
                                    cacheTask = null;

                                    // Sent only after save has returned without an exception or a
                                    // cancel.
                                    final Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                        broadcastIntent.putExtras(intent.getExtras());
                                    localBroadcastManager.sendBroadcast(broadcastIntent);
                                } catch (final IOException e) {
                                    e.printStackTrace();
                                    broadcastError(intent);
                                }
                            } else {
                                broadcastError(intent);
                            }
                        } else {
                            broadcastError(intent);
                        }
                    } else {
                        broadcastError(intent);
                    }
                } else {
                    broadcastError(intent);
                }
            } else if ("com.mivorio.dev230101.app216861.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
        // Reached after a save or a save error, after a CANCEL or unknown action, and for a null
        // intent, so the service leaves the foreground once each request ends.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Runs on the main thread for each start, before the intent joins the worker queue, so a
     * CANCEL takes effect at once, even while a load or save runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Advise the user we are saving the cache
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();
                // Set before startForeground so the worker's cleanup will call stopForeground.
                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null) {
                // Cancels the running step through the shared token, leaves the foreground and
                // stops the service; stopping leads to onDestroy, which cancels any token still
                // set.
                if (action.equals("com.mivorio.dev230101.app216861.AudioCacheUpdater.action.CANCEL")) {
                    if (cacheTask != null)
                        cacheTask.cancel();
                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }
        }
        // The base class passes the intent, CANCEL included, to the worker queue; there a CANCEL
        // only hits the final cleanup.
        return super.onStartCommand(intent, flags, startId);
    }
}
