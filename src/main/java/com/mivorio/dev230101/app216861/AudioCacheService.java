/*
 * Keeps an in-memory map of audio items, keyed by source URI, for one named cache file, and drives
 * separate services that download audio files and load, save and update cache files. Requests
 * arrive as start intents or as direct calls through the binder. Results come back as local
 * broadcasts to four receivers, which update item state, the foreground download notification and
 * the bookkeeping fields, then re-broadcast AudioCache events. The shared fields currentFileName,
 * savingFileName, loadingFileName and pendingDownloads keep a save or load for the same name from
 * running twice and tell which downloads this instance counted. onCreate must run before anything
 * else because it sets up broadcastManager and registers the receivers; onDestroy unregisters them
 * and then saves if anything changed.
 */
package com.mivorio.dev230101.app216861;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding hands out a ServiceBinder that wraps this instance, so bound clients call the
 * AudioCacheController methods directly on the running service.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheController
{
	// region Package properties
	LocalBroadcastManager broadcastManager;
	// endregion


	// region Fields
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Installed as the delete listener on each map that becomes current. It turns the map's delete
	 * results into a DELETED broadcast, or into an ERROR broadcast whose message contains the file
	 * path.
	 */
	private AudioCacheMap.EntryDeleteListener cacheListener = new AudioCacheMap.EntryDeleteListener()
	{
		@Override
		public final void onEntryDeleted(String fileName, String filePath, boolean deleted)
		{
			if(deleted)
				broadcastDeleted(fileName, filePath);
			else
			 	broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
		}
	};

	/**
	 * The cache is replaced whenever the service switches or merges to another cache file.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), cacheListener);
	/**
	 * Name of the cache file the current map belongs to. It stays empty until switchCache sets it.
	 * SAVE_CACHE and LOAD_CACHE fall back to it, and the downloader receiver compares it with the
	 * file name tagged on each download.
	 */
	String currentFileName = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * lastSaveTime, saveStartTime and lastChangeTime are wall-clock milliseconds that
	 * hasUnsavedChanges compares. A save counts as covering only the changes made before the save
	 * started.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
	/**
	 * When non-empty, names a load waiting on a running save. The saver receiver starts that
	 * loader once the save answers, then clears this field.
	 */
	private String pendingFileName = "";
	/**
	 * Name whose registry removal is deferred until the saver answers for it; empty when none.
	 */
	private String unloadFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads started under the foreground notification. Each counted terminal answer
	 * decrements it. At zero or below it is clamped to 0, unsaved changes are saved, and the
	 * notification is removed.
	 */
	private int activeDownloads;
	/**
	 * Name of the file a saver is currently writing, or empty when none. startSaver ignores a
	 * request for this same name.
	 */
	private String savingFileName;
	/**
	 * Name of the file a loader is currently reading, or empty when none. startLoader ignores a
	 * request for this same name, and the loader receiver accepts answers only for it.
	 */
	private String loadingFileName;
	private AudioCacheController.StatusListener listener;
	/**
	 * Keys with a download in flight. The ArraySet is created on first use and set back to null
	 * once emptied, so null simply means no downloads are pending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Stamps lastChangeTime on every item status change, so any status change makes
	 * hasUnsavedChanges true. It then broadcasts STATUS_CHANGE and forwards the change to the
	 * optional listener.
	 */
	private AudioCacheController.StatusListener itemListener = new AudioCacheController.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(key, status);
			if(listener != null)
				listener.onStatusChanged(key, status);
		}
	};
	// endregion


	// region Public methods

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the intent action. START and SET_ITEM do nothing beyond getting the
		// service started, and an unknown action is ignored.
		String action = intent.getAction();

		if(action.equals("com.mivorio.dev230101.app216861.AudioCache.action.START"))
		{
			// Just start the service
		}
		else if(action.equals("com.mivorio.dev230101.app216861.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty FILENAME falls back to currentFileName. If both are empty, the
			// name stays empty and startSaver ignores it.
			String fileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
				fileName = currentFileName;
			// With ONLY_IF_CHANGED, the save is skipped unless something changed after the last
			// completed save started.
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev230101.app216861.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || hasUnsavedChanges())
				saveCache(fileName);
		}
		else if(action.equals("com.mivorio.dev230101.app216861.AudioCache.action.LOAD_CACHE"))
		{
			// The same fallback applies here, and startLoader ignores an empty name or a name that
			// is already loading.
			String fileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
				fileName = currentFileName;
			startLoader(fileName);
		}
		else if(action.equals("com.mivorio.dev230101.app216861.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.mivorio.dev230101.app216861.AudioCache.action.DOWNLOAD"))
		{
			// FROM_URI is the cache key. AUTOPLAY_INTENT travels with the download and is sent
			// once the file is in place.
			String fromUri = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app216861.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app216861.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app216861.extra.AUTOPLAY_INTENT");
			queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.mivorio.dev230101.app216861.AudioCache.action.DELETE"))
		{
			// Here FROM_URI names the cache key whose downloaded file should be removed.
			String fromUri = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FROM_URI");
			deleteItem(fromUri);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again
		// later.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assigned first because the receiver registrations below use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
		// and has no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notifChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notifChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notifChannel.setShowBadge(false);
			notifChannel.enableLights(false);
			notifChannel.enableVibration(false);
			//noinspection ConstantConditions
			notificationManager.createNotificationChannel(notifChannel);
		}
		// The field initializer normally has already built a map. It is replaced only when it is
		// null or the shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getDefaultCapacity(), cacheListener);
		// Routes item status changes to itemListener, which stamps lastChangeTime and broadcasts
		// them.
		cache.statusListener = itemListener;
		if(downloaderReceiver == null)
		{
			// The category is added to each filter because every broadcast the service itself
			// sends carries CATEGORY_DEFAULT too.
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app216861.FileDownloader.broadcast.DOWNLOADED"); // Download finished
			filter.addAction("com.mivorio.dev230101.app216861.FileDownloader.broadcast.DOWNLOADING"); // Download started
			filter.addAction("com.mivorio.dev230101.app216861.FileDownloader.broadcast.PROGRESS"); // Download progress
			filter.addAction("com.mivorio.dev230101.app216861.FileDownloader.broadcast.CANCELLED"); // Download cancelled
			filter.addAction("com.mivorio.dev230101.app216861.FileDownloader.broadcast.ERROR"); // Download error
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app216861.AudioCacheSaver.broadcast.SAVED"); // The audio cache has been saved
			filter.addAction("com.mivorio.dev230101.app216861.AudioCacheSaver.broadcast.CANCELLED"); // The save was cancelled
			filter.addAction("com.mivorio.dev230101.app216861.AudioCacheSaver.broadcast.ERROR"); // Notification of an error
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Reset so that no save is considered running for this new instance.
				savingFileName = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.LOADED"); // The audio cache has been loaded
			filter.addAction("com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.FILE_NOT_FOUND"); // Notification of a missing file
			filter.addAction("com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.CANCELLED"); // The load was cancelled
			filter.addAction("com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.ERROR"); // Notification of an error
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app216861.AudioCacheUpdater.broadcast.SAVED"); // The audio cache has been updated
			filter.addAction("com.mivorio.dev230101.app216861.AudioCacheUpdater.broadcast.CANCELLED"); // The update was cancelled
			filter.addAction("com.mivorio.dev230101.app216861.AudioCacheUpdater.broadcast.ERROR"); // Notification of an error
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before saveIfChanged runs. Any saver started here therefore
		// answers to no receiver of this instance, and savingFileName, already reset to empty,
		// cannot block that save.
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// Detaches the listeners because the map may stay in the static registry after this
		// service is gone, and it must not call back into it.
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * This and the three setters below forward to the current map and do nothing once onDestroy
	 * has cleared cache.
	 */
	public final void setItemProgress(String key, int progress)
	{
		if (cache != null)
			cache.setProgress(key, progress);
	}

	public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setProgressStatus(key, progress, status);
	}

	public final void setItemStatus(String key, CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setStatus(key, status);
	}

	public final void setItemFlag(String key, boolean flag)
	{
		if (cache != null)
			cache.setFlag(key, flag);
	}

	/**
	 * Returns true once the key has a file entry and storage is available, even though the
	 * deletion itself runs asynchronously and reports through a DELETED or ERROR broadcast. If the
	 * path is empty, it still returns true and does nothing. Returns false for an empty name, no
	 * cache, unavailable storage or an unknown key.
	 */
	public final boolean deleteItem(final String fileName)
	{
		if (cache != null && fileName != null && fileName.length() > 0 && StorageChecker.isAvailable() && cache.hasFile(fileName))
		{
			final String filePath = cache.getFilePath(fileName);
			if(filePath != null && filePath.length() > 0)
			{
				// Deletion runs in a FileDeleteTask. If the file is already gone from disk, the
				// item is reset in place to unflagged and READY, with no broadcast.
				if(new File(filePath).exists())
					new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onDeleted(boolean deleted)
						{
							if(deleted)
							{
								// The callback reads the cache field when it runs, which may be a
								// different map if the service switched caches meanwhile.
								cache.setFlag(fileName, false);
								cache.setStatus(fileName, CacheItem.CacheState.READY);
								broadcastDeleted(fileName, filePath);
							}
							else
								broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
						}
					}).execute(filePath);
				else
				{
					cache.setFlag(fileName, false);
					cache.setStatus(fileName, CacheItem.CacheState.READY);
				}
			}

			return true;
		}

		return false;
	}

	static int getDefaultCapacity()
	{
		// Every map this service creates is sized to this capacity.
		return 1024;
	}

	/**
	 * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
	 * "notfound_" plus the name. fileName must not be null because its length is read first, and
	 * an empty name gives false.
	 */
	static boolean isNotFound(Context context, String fileName)
	{
		if(fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			//noinspection ConstantConditions
			return prefs != null && prefs.getBoolean("notfound_" + fileName, false);
		}

		return false;
	}

	public final boolean isCached(String key)
	{
		// Like the queries below, this returns a neutral value (false, CacheItem.empty() or an
		// empty string) when no cache is set.
		return cache != null ? cache.contains(key) : false;
	}

	public final CacheItem getItem(String key)
	{
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	public final boolean downloadItem(String key)
	{
		return queueDownload(key, false, false, null);
	}

	/**
	 * A key that is already pending returns true at once, so repeated requests start only one
	 * download. Without overwrite, a key whose file exists on disk is set READY and answered with
	 * ALREADY_IN_CACHE instead. A recorded file that is missing from disk falls through to a fresh
	 * download. Returns false when cache is null, the key is empty, or storage is unavailable.
	 */
	public final boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if(isPending(key))
			return true;

		if(cache != null && key != null && key.length() > 0)
		{
			if(!overwrite && cache.hasFile(key))
			{
				String path = cache.getFilePath(key);
				File file = new File(path);
				if (file.exists())
				{
					cache.setStatus(key, CacheItem.CacheState.READY);
					broadcastAlreadyCached(key, path);
					return true;
				}
			}

			if (StorageChecker.isAvailable())
			{
				// The foreground notification is shown and activeDownloads is raised only for a
				// download that really starts, as only the downloader's answer takes them back.
				NotificationCompat.Builder builder = getNotificationBuilder();
				// The builder is shared with progress updates, which set the file name as content
				// text, so the text is cleared for a new download.
				Notification notification = builder.setContentText("").build();
				showForegroundNotification(notification);
				cache.setStatus(key, CacheItem.CacheState.QUEUED);
				// Creates the cache directory and any missing parents before the downloader writes
				// into it.
				new File(cache.getDirectory()).mkdirs();
				// The target path is stored on the item first, so TO_PATH is read back from the
				// map.
				String path = cache.createFileName(key);
				cache.setPath(key, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev230101.app216861.extra.TO_PATH", cache.getFilePath(key));
				intent.putExtra("com.mivorio.dev230101.app216861.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev230101.app216861.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file current at queue time.
				// FileDownloaderReceiver compares this tag with currentFileName to decide whether
				// the answer belongs here or goes to AudioCacheUpdater.
				intent.putExtra("com.mivorio.dev230101.app216861.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev230101.app216861.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					intent.putExtra("com.mivorio.dev230101.app216861.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.mivorio.dev230101.app216861.extra.OVERWRITE", overwrite);
				ArrayList<String> badMimeTypes = new ArrayList<String>();
				badMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev230101.app216861.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
				startService(intent);
				// Recorded only after startService, so a second request for the key returns early
				// through isPending.
				trackPending(key);
				return true;
			}
		}

		return false;
	}

	public final boolean isDownloaded(String key)
	{
		return cache != null ? cache.hasFile(key) : false;
	}

	public final String getFileName(String key)
	{
		return cache != null ? cache.getFileName(key) : "";
	}

	public final String getFilePath(String key)
	{
		return cache != null ? cache.getFilePath(key) : "";
	}

	public final String getCacheDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}

	public final String getCacheFilePath(String fileName)
	{
		// With no cache, the directory is empty, so the result is "/" followed by the name.
		return getCacheDirectory() + "/" + fileName;
	}
	// endregion


	// region Cache methods
	public static AudioCacheMap getCache(String fileName)
	{
		// Returns null for an empty name, an unknown name, or before any cache was registered.
		return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
	}

	public static void registerCache(String fileName, AudioCacheMap cache)
	{
		// Empty names are ignored. A null cache removes the entry for the name instead of storing
		// it.
		if (fileName != null && fileName.length() > 0)
		{
			if (caches == null)
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			if (caches != null)
			{
				if (cache != null)
					caches.put(fileName, cache);
				else
					caches.remove(fileName);
			}
		}
	}

	/**
	 * The preference is written with apply, which commits asynchronously, and isNotFound reads it
	 * back by the same key.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves under currentFileName. When that name is empty, startSaver ignores the request.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
			saveCache(currentFileName);
	}
	// endregion


	// region Helper methods

	private void trackPending(String key)
	{
		// The set is created on first use. Adding a key twice leaves it in the set once.
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

	final boolean isPending(String key)
	{
		// False for a null key or when nothing is pending.
		return pendingDownloads != null && key != null ? pendingDownloads.contains(key) : false;
	}

	/**
	 * Each call counts one more active download. The shared notification id lets later progress
	 * notifications replace this one in place.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so anything set on it, such as content text or progress, carries
		// into later builds until it is overwritten.
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				// Title
				.setContentTitle(getString(R.string.status_downloading))
				// Notification category
				.setCategory(Notification.CATEGORY_SERVICE)
				// Small icon
				.setSmallIcon(android.R.drawable.stat_sys_download)
				// Ticker text (Deprecated)
				.setTicker("")
				// Set this flag if you would only like the sound, vibrate
				// and ticker to be played if the notification is not already showing
				.setOnlyAlertOnce(true)
				// Ongoing notification
				.setOngoing(true)
				// Do not show timestamp
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Always saves the current map, even under a name other than currentFileName.
	 */
	final void saveCache(String fileName)
	{
		startSaver(fileName, cache);
	}

	/**
	 * The saver looks its cache up by name, so a cache whose save is still running stays
	 * registered until the saver has answered.
	 */
	final void unloadCache(String fileName)
	{
		// A name not being saved is removed from the registry at once. The saver receiver removes
		// the deferred one on any answer for that name.
		if (fileName != null && fileName.equals(savingFileName))
			unloadFileName = fileName;
		else
			registerCache(fileName, null);
	}

	/**
	 * With no registered map for the name, a fresh empty map becomes current and is registered,
	 * and a loader is started. Its LOADED answer then calls this method again, which finds the
	 * registered map. With a registered map, the map gets both listeners, absorbs the current
	 * map's items when merge is set and it is a different map, and becomes current. In both cases
	 * currentFileName becomes the name.
	 */
	final void switchCache(String fileName, boolean merge)
	{
		AudioCacheMap theCache = getCache(fileName);
		if(theCache == null)
		{
			cache = new AudioCacheMap(getDefaultCapacity(), cacheListener);
			cache.statusListener = itemListener;
			registerCache(fileName, cache);
			startLoader(fileName);
		}
		else
		{
			theCache.deleteListener = cacheListener;
			theCache.statusListener = itemListener;
			if (merge && cache != null && theCache != cache)
				theCache.mergeFrom(cache);
			cache = theCache;
		}
		currentFileName = fileName;
	}

	/**
	 * Folds the current map into the registered map for another file and makes it current under
	 * currentFileName. It then deletes that file from the app's private files directory, marks its
	 * name not found and drops its registry entry. Returns false for an empty name, the current
	 * name, or a name with no registered map.
	 */
	private boolean mergeCache(final String fileName)
	{
		if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
		{
			final AudioCacheMap theCache = getCache(fileName);
			if(theCache != null)
			{
				theCache.deleteListener = cacheListener;
				theCache.statusListener = itemListener;
				if (theCache != cache && cache != null)
					theCache.mergeFrom(cache);
				cache = theCache;
				// Re-registered under the current name before the other name's entry is removed
				// below, so the merged map stays reachable by name.
				registerCache(currentFileName, cache);
				File cacheFile = getFileStreamPath(fileName);
				final String cacheFilePath = cacheFile.getAbsolutePath();
				if (cacheFile.exists())
					new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onDeleted(boolean deleted)
						{
							if(!deleted)
								broadcastErrorMessage(cacheFilePath, getString(R.string.unable_to_delete_file, cacheFilePath));
						}
					}).execute(cacheFilePath);
				// Later isNotFound calls for this name return true.
				markNotFound(this, fileName);
				if (fileName != null && fileName.length() > 0 && caches != null)
					caches.remove(fileName);

				return true;
			}
		}

		return false;
	}

	/**
	 * Ignored for an empty name, a null map, or a name already being saved. The map is registered
	 * and savingFileName is set before the saver starts. ContextCompat uses startForegroundService
	 * from API 26 and plain startService below it.
	 */
	private void startSaver(String fileName, AudioCacheMap saveCache)
	{
		if(fileName != null && fileName.length() > 0 && saveCache != null && !fileName.equals(savingFileName))
		{
			Intent i = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(fileName, saveCache);
			i.putExtra("com.mivorio.dev230101.app216861.extra.FILENAME", fileName);
			savingFileName = fileName;
			// Changes made from here on may miss the file, so they stay unsaved.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, i);
		}
	}

	/**
	 * Ignored for an empty name or a name already loading. Clearing a matching pendingFileName
	 * keeps the saver receiver from starting the same load again.
	 */
	final void startLoader(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.mivorio.dev230101.app216861.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(i);
			if(fileName.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	private boolean hasUnsavedChanges()
	{
		// Example: a save starts at 1200 and SAVED sets lastSaveTime to 1200. A change stamped at
		// 1250, while the save was running, still gives 1250 > 1200, so the map counts as unsaved.
		return lastChangeTime > lastSaveTime;
	}

	private void broadcastAlreadyCached(String fromUri, String toPath)
	{
		// Like the helpers below, this sends a local broadcast with CATEGORY_DEFAULT, which only
		// receivers registered through LocalBroadcastManager in this process get.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FILE", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastStatusChanged(String key, CacheItem.CacheState status)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the enum constant name as a string, so receivers compare against CacheState names.
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the part after the last '/', or after the last '\' only when there is no '/'.
	 * Examples: "/a/b/song.mp3" gives "song.mp3"; "dir\sub/f.ogg" gives "f.ogg"; "song" is
	 * returned unchanged; null gives "".
	 */
	private static String stripDirectory(String path)
	{
		if(path == null)
			return "";

		int slashIndex = path.lastIndexOf('/');
		if(slashIndex < 0)
			slashIndex = path.lastIndexOf('\\');
		if(slashIndex < 0)
			return path;
		else
			return path.substring(slashIndex + 1);
	}
	// endregion


	// region Loader receiver

	/**
	 * <p>Listens for notifications from AudioCacheLoader when it has loaded the cached data.</p>
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Answers for an empty name or a superseded load are dropped. Each accepted LOADED
			// stamps lastChangeTime, so the loaded or merged map counts as unsaved and the next
			// saveIfChanged writes it.
			String action = intent.getAction();
			if("com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String source = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME");
				if(source != null && source.length() > 0)
				{
					// With MERGE_AND_DELETE, the loaded file is merged into the current cache and
					// not switched to, and loadingFileName is left as it is. A file loaded by name
					// becomes the current one.
					if(intent.getBooleanExtra("com.mivorio.dev230101.app216861.extra.MERGE_AND_DELETE", false))
					{
						if(mergeCache(source))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(source);
						}
					}
					else if(source.equals(currentFileName) || source.equals(loadingFileName))
					{
						switchCache(source, true);
						if(source.equals(pendingFileName)) // Is there another load request queued?
							pendingFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(source);
						loadingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Only the load currently tracked is reported as cancelled.
				String fileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if("com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME");
				// In merge mode, a missing file is only recorded as not found, and loadingFileName
				// is left untouched. markNotFound ignores a null or empty name.
				if(intent.getBooleanExtra("com.mivorio.dev230101.app216861.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, fileName);
				else if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if("com.mivorio.dev230101.app216861.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME");
				// Errors from merge-mode loads are ignored, and only the tracked load is reported.
				if(!intent.getBooleanExtra("com.mivorio.dev230101.app216861.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	// endregion


	// region Saver receiver

	/**
	 * <p>Listens for SAVED, CANCELLED and ERROR notifications from the AudioCacheSaver class.</p>
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String savedFileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME");
			// Handled before the action check, so a deferred unload completes on SAVED, CANCELLED
			// or ERROR alike.
			if (savedFileName != null && savedFileName.equals(unloadFileName))
			{
				registerCache(savedFileName, null);
				unloadFileName = "";
			}
			if("com.mivorio.dev230101.app216861.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					// Uses the save's start time rather than now, so changes made while the save
					// ran stay unsaved.
					lastSaveTime = saveStartTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFileName = "";
					// Each of the three outcomes frees the saver, then starts a load that was
					// waiting on it.
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev230101.app216861.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME");
				// CANCELLED and ERROR leave lastSaveTime as it was, so the changes stay unsaved
				// and the next saveIfChanged tries again.
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev230101.app216861.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	// endregion


	// region Updater receiver

	/**
	 * <p>Listens for SAVED, CANCELLED and ERROR notifications from the AudioCacheUpdater class.</p>
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// SAVED means a download that was forwarded to AudioCacheUpdater has been recorded in
			// its cache file. Autoplay is sent here, and a cancelled PendingIntent is ignored.
			if("com.mivorio.dev230101.app216861.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.PATH");

					boolean playItem = intent.getBooleanExtra("com.mivorio.dev230101.app216861.extra.AUTOPLAY", false);
					if(playItem)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app216861.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
								// Ignored
							}
						}
					}

					// Only a download counted by this instance is removed from the pending set and
					// decremented. An uncounted one just gets the DOWNLOADED broadcast.
					if(isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							// true removes the notification along with leaving the foreground
							// state.
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
			}
			else if("com.mivorio.dev230101.app216861.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.KEY");
				// CANCELLED and ERROR are acted on only for pending keys, and they send no
				// broadcast of their own.
				if(key != null && key.length() > 0 && isPending(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.mivorio.dev230101.app216861.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	// endregion


	// region File downloader receiver

	/**
	 * <p>Listens for DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR notifications from the
	 * FileDownloader class and updates the audio cache accordingly.</p>
	 * <p>This receiver keeps track of all pending downloads and stops the foreground notification
	 * when all active downloads have finished.</p>
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The tag set in queueDownload decides ownership. Each action below also accepts a key
			// already present in the current map.
			String audioFileName = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.AUDIO_CACHE_FILENAME");
			boolean currentFile = audioFileName != null && audioFileName.equals(currentFileName);
			if("com.mivorio.dev230101.app216861.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FROM_URI");
				if(key != null && key.length() > 0 && (currentFile || cache.contains(key)))
				{
					String path = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.TO_PATH");
					// DOWNLOADING marks the key pending but leaves activeDownloads as it is,
					// because queueDownload already counted it.
					cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					trackPending(key);
					broadcastDownloading(key, path);
				}
			}
			if("com.mivorio.dev230101.app216861.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FROM_URI");
				if(key != null && key.length() > 0 && (currentFile || cache.contains(key)))
				{
					String path = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.TO_PATH");

					// Update the audio cache
					cache.setFlag(key, true);
					cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

					boolean playItem = intent.getBooleanExtra("com.mivorio.dev230101.app216861.extra.AUTOPLAY", false);
					if(playItem)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app216861.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
								// Ignored
							}
						}
					}

					// Decided before the key is removed below, because isPending would be false
					// afterwards.
					boolean stopForeground = currentFile || isPending(key);

					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(key, path);

					if(stopForeground)
					{
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// Runs even when the block above already handled the key because the current map
				// contains it. All original extras are forwarded with the owning file name, key
				// and path, and AudioCacheUpdaterReceiver handles the updater's answer.
				if (!currentFile)
				{
					// The download belongs to another cache file, so let the updater record it there
					String path = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.TO_PATH");
					if (audioFileName != null && audioFileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
					{
						Intent audioIntent = new Intent("com.mivorio.dev230101.app216861.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if(intent != null)
							audioIntent.putExtras(intent.getExtras());
						audioIntent.putExtra("com.mivorio.dev230101.app216861.extra.AUDIO_CACHE_FILENAME", audioFileName);
						audioIntent.putExtra("com.mivorio.dev230101.app216861.extra.KEY", key);
						audioIntent.putExtra("com.mivorio.dev230101.app216861.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, audioIntent);
					}
				}
			}
			else if("com.mivorio.dev230101.app216861.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FROM_URI");
				if(key != null && key.length() > 0 && (currentFile || cache.contains(key)))
				{
					// Missing byte counts default to 0. notify with the foreground notification's
					// id updates that same notification, showing only the target's file name.
					long bytesRead = intent.getLongExtra("com.mivorio.dev230101.app216861.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.mivorio.dev230101.app216861.extra.TOTAL_BYTES", 0);
					String sourcePath = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.TO_PATH");
					String sourceFile = sourcePath != null ? stripDirectory(sourcePath) : "";

					// Update the progress notification
					Notification notification = getNotificationBuilder().setContentText(sourceFile)
						.setProgress((int) totalSize, (int) bytesRead, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.mivorio.dev230101.app216861.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FROM_URI");
				if(key != null && key.length() > 0 && (currentFile || cache.contains(key)))
				{
					// A cancelled download is decremented only when this instance counted it.
					cache.setStatus(key, CacheItem.CacheState.CANCELLED);

					if(currentFile || isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.mivorio.dev230101.app216861.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FROM_URI");
				if(key != null && key.length() > 0 && (currentFile || cache.contains(key)))
				{
					cache.setStatus(key, CacheItem.CacheState.ERROR);

					// A non-empty downloader message is forwarded with the key. Without one, a
					// plain ERROR is sent.
					String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.ERROR_MESSAGE", errorMessage);
						broadcastIntent.putExtra("com.mivorio.dev230101.app216861.extra.FILE", key);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
						broadcastError();

					if(currentFile || isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	// endregion
}
