/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives their playback through a bound
 * audio service, a bound cache service and a playlist manager service. On create it either builds
 * the playlist from resource arrays or asks the playlist manager to load or expand a saved JSON
 * copy; the manager answers with local broadcasts, and each answer replaces the playlist,
 * reconciles it with the service's list, refreshes the rows and starts a background cache sync.
 * onStart binds both services and registers four receivers, and onStop releases them all. Setting
 * a track as ringtone, notification or alarm sound goes through a write-settings check and then a
 * storage permission check, with the pending action and item index kept in two fields across the
 * system round trips. Track details are fetched by a loader chosen by item type and shown in a
 * dialog whose text survives recreation through saved instance state.
 */
package com.mivorio.dev230101.app216861;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev230101.app216861.CacheItem.CacheState;
import com.mivorio.dev230101.app216861.Playlist.AdvanceMode;
import com.mivorio.dev230101.app216861.Playlist.PlaylistSource;
import com.mivorio.dev230101.app216861.Playlist.RepeatMode;
import com.mivorio.dev230101.app216861.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click and context-menu listener, so refreshPlaylistView passes it three
 * times when it builds the PlaylistAdapter.
 */
@SuppressWarnings("deprecation")
public class Audio21179 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	//--------------------------------------------------------------------------------------------------------------------------------------------------
	// States to save
	private static boolean sFirstLaunch = true;
	/**
	 * When true, the next service connection, or the next playlist refresh while the service is
	 * stopped, plays track 0; every place that checks it clears it afterwards.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Compared by isNewStatus with a live stream's URL to decide whether the stream server must be
	 * queried again; it is saved and restored with the instance state.
	 */
	volatile String lastStatusHtml;
	/**
	 * True while the track info dialog is up; OK or cancel clears it, onPrepareDialog fills
	 * nothing while it is false, and onCreate uses it to ask for a fresh playlist load with a zero
	 * age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * The loader now fetching track info; the progress dialog's cancel and onDestroy cancel it,
	 * and showTrackInfo drops it once a result arrives.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Item whose details are being fetched; it is saved as a parcelable so a recreated activity
	 * can restart the fetch when the progress dialog is prepared again.
	 */
	AudioItem pendingTrackItem;
	
	// Dialog values to save
	String trackInfoTitle;
	/**
	 * Text for the sections of the track info dialog; onPrepareDialog hides the heading, text and
	 * separator of any section whose value is null or empty, and showTrackInfo always empties
	 * artist, album and year.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view, read in onSaveInstanceState and applied
	 * again by a posted scrollTo when the description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog and filled on each onPrepareDialog; null until the track info
	 * dialog is first created.
	 */
	private View trackInfoView;
	
	// Handle theming
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Only a background value other than -1 is kept, so an unreported color leaves the previous
	 * value in place.
	 */
	private int toolbarSwatch;	// Toolbar color reported by the theme
	
	/**
	 * True when the playlist comes from the playlist manager (loaded or expanded and saved as
	 * JSON) rather than built directly from resource arrays; onStop saves and onRestart reloads
	 * only in that case.
	 */
	private boolean playlistExpandable;
		
	// States NOT to save
	int activityIndex = -1;			// Index into the R.array.activity_000_classes array of the currently launched activity
	
	// Set while the activity is being recreated for a configuration change
	private boolean retainingConfig;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so none is registered twice within one start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Preference keys in the shared soundboard preferences file; the stored values are enum
	 * constant names read back with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "SHUFFLE_MODE";
	
	// Permission request types, also used as context menu groups
	private static final int SET_RINGTONE_PERMISSION = 1;
	/**
	 * The same value is passed as the request code of requestPermissions, so
	 * onRequestPermissionsResult can map the result back to a ringtone type.
	 */
	private static final int SET_NOTIFICATION_PERMISSION = 2;
	private static final int SET_ALARM_PERMISSION = 3;
	/**
	 * Only a menu group: sharing needs no storage permission, and checkPermissionThenSet does
	 * nothing for it beyond clearing the pending fields.
	 */
	private static final int SHARE_PERMISSION = 4;
	
	// Intent launch request codes
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds one dialog per id
	 * and onPrepareDialog refills it each time it is shown.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Both stay -1 while nothing is pending; every decline, cancel, denial or completed action
	 * resets them to -1.
	 */
	private int pendingPermissionAction = -1;		// Action waiting for permission
	private int pendingPermissionItem = -1;			// Item index waiting for permission
	
	/**
	 * The adapter is attached lazily in refreshPlaylistView, so getAdapter can be null until the
	 * first playlist is ready.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only when the refresh action is wanted; while it is null, showRefreshAction records
	 * progressWhenActionReady so onCreateOptionsMenu can expand the action once the menu exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenActionReady;
	private boolean needRefreshAction;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * When the service already plays an equivalent list, this field is swapped for the service's
	 * own instance, so both then share one object and its current index.
	 */
	private Playlist playlist;
	private AudioCacheController playlistLoader;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TextView trackTitleView;
	private String statusText;		// Current status to display as the track title
	/**
	 * One Toast is reused for repeat and shuffle announcements, so a quick second change replaces
	 * the text instead of queuing another toast.
	 */
	private Toast toast = null;

	private int savedPositionMs = -536870913;
	private int savedDurationMs = -536870913;
	private SeekBar seekBar;
	private TextView currentTimeView;
	
	/**
	 * serviceBound is set on connect and serviceStarting when a bind is requested; neither is
	 * cleared on connect, and onStart binds again only when both are false.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	// Which items the context menu offers
	private boolean ringtoneAllowed = true;
	/**
	 * Which sound and share items the row context menu offers; share starts off, so its entry is
	 * not added.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	/**
	 * Controls whether the share item stays in the options menu, shown as an icon, or is removed
	 * from it.
	 */
	private boolean shareVisible = false;

	/**
	 * Mirrors the cache service connection; set on connect and cleared on disconnect and in
	 * onStop.
	 */
	private boolean audioCacheBound;
	/**
	 * Toggled by each blink tick to alternate the current time view between visible and invisible.
	 */
	private boolean blinkState = false;

	/**
	 * Created by the field initializer on the thread that constructs the activity; loader
	 * callbacks post through it so dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();

	private int initialRotation = -1;	// Display rotation at entry, used to decide whether to stop playback on pause
	private int autoPlayTrack = -1;		// Track to play is specified on the intent
	
	private CacheSyncTask cacheSyncTask;

	/**
	 * Each run flips the elapsed time view: starting from false, the first tick hides it and the
	 * second shows it, giving a blink while the timer runs.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {

				@Override
				public void run() {
					if (currentTimeView != null) {
						if (blinkState)
							currentTimeView.setVisibility(View.VISIBLE);
						else
							currentTimeView.setVisibility(View.INVISIBLE);
						blinkState = !blinkState;
					}
				}
			});

	/**
	 * Copies the service's seek position to the seek bar and time label; a position of -1 means
	 * none and shows 0:00; it reposts itself every 1000 ms only while the service plays, so the
	 * loop ends on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			
			final int seekPosition = audioService.getSeekPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			}
			else {
				seekBar.setProgress(seekPosition);
				setCurrentTime("0:00");
			}

			// Keep updating while the track is playing
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Runs when the audio service is bound; it reconciles this activity's playlist with the
	 * service's and then consumes any pending autoplay request.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds the service through serviceRef, so the result can be null and every
			// use below checks audioService first.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one simply takes ours; autostart is turned
				// off so the handover alone does not start playback.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.clientType = 1;
					audioService.setAutoStart(false);
				}
				else {
					// A service already playing an equivalent list keeps its own instance; the
					// activity adopts it and points the adapter at it so rows show the service's
					// current track.
					if (playlist.isSameAs(servicePlaylist)) {
						// Copy only if the service is playing the same playlist
						playlist = servicePlaylist;
						audioService.clientType = 1;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// A track named on the launch intent wins over pendingAutoPlay; both are cleared
				// so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service is bound; it makes the main cache file the active one, merges
	 * any playlist-specific cache into it, and starts the cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheBound = true;
			
			// Switch the cache service to the main cache file
			String cacheFileName = "audio_cache.dat";
			if (cacheFileName.length() > 0) {
				// With a cache already loaded, a different current file is saved and unloaded
				// before switching; a missing or empty current name switches directly with the
				// flag set to true.
				if (audioCacheService.cache != null) {
					if (!cacheFileName.equals(audioCacheService.currentFileName)) {
						if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
							audioCacheService.switchCache(cacheFileName, true);
						}
						else {
							audioCacheService.saveCache(audioCacheService.currentFileName);
							audioCacheService.unloadCache(audioCacheService.currentFileName);
							audioCacheService.switchCache(cacheFileName, false);
						}
					}
				}
				else {
					audioCacheService.switchCache(cacheFileName, false);
				}
			}
		    
			String playlistCacheFileName = "Audio21179_cache.dat";
			// The playlist cache file is merged only when the cache service does not report it as
			// not found and it is not itself the main cache; the loader is asked to merge it and
			// delete it.
			if ((playlistCacheFileName.length() > 0)
					&& !AudioCacheService.isNotFound(audioCacheService, playlistCacheFileName)
					// Make sure that the playlist cache is different from the main cache
					&& !playlistCacheFileName.equals(audioCacheService.currentFileName)) {
				Intent cacheIntent;
				cacheIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				cacheIntent.putExtra("com.mivorio.dev230101.app216861.extra.FILENAME", playlistCacheFileName);
				cacheIntent.putExtra("com.mivorio.dev230101.app216861.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(cacheIntent);
			}
			// The cache sync needs both the playlist and this service, so it is started here as
			// well as from refreshPlaylistView, whichever comes second.
			startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			playlistLoader = null;
		}
	};

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio21179_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		 return false;
	}

	@Override
	public String[] getParentClassNamesArray() 
	{
		// The list of activity class names, relative to the package, that onCreate also searches
		// to find this activity's index.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() 
	{
		// The parent activity is reachable only under the theme the helper recognizes as material.
		return themeHelper.usesTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	

	/**
	 * Keeps the toolbar background color; a value of -1 is ignored and leaves the previous color
	 * in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleBackground, int titleForeground)
	{
		if (titleBackground != -1) {
			toolbarSwatch = titleBackground;
		}
	}

	/**
	 * Builds the "listening to" text for a track. Without a title the URL alone is used, and
	 * details are then skipped. With a title, any non-empty artist, album and year follow in
	 * parentheses, comma separated: title "Song", artist "A", no album, year "1999" gives "Song
	 * (A, 1999)". Link tracks also get a space and their URL appended. A null track gives empty
	 * inner text, which is still wrapped by the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String text = "";
		if (track != null) {
			if (track.title == null || track.title.length() == 0) {
				// Use the URL or file name if the title is not present
				if (track.url != null && track.url.length() > 0) {
					text = track.url;
				}
			}
			else {
				text = track.title;

				boolean hasArtist = (track.artist != null && track.artist.length() > 0);
				boolean hasAlbum = (track.album != null && track.album.length() > 0);
				boolean hasYear = (track.year != null && track.year.length() > 0);
				
				// Add artist, album and year
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += track.artist;
						if (hasAlbum) {
							text += ", ";
							text += track.album;
						}
						if (hasYear) {
							text += ", ";
							text += track.year;
						}
					}
					else {
						if (hasAlbum) {
							text += track.album;
							if (hasYear) {
								text += ", ";
								text += track.year;
							}
						}
						else {
							if (hasYear) {
								text += track.year;
							}
						}
					}
					text += ")";
				}

				if (track.isLink()) {
					// Show the URL as well
					if (text.length() > 0) {
						text += " ";
					}
					
					text += track.url;
				}
			}
		}
		
		// Say what is playing
		return getString(R.string.listening_to, text);
	}		


	/**
	 * Stores the action and index first so the dialog and permission callbacks can find them.
	 * Without storage permission it either shows a rationale dialog whose OK requests the
	 * permission, or requests it at once; in both cases the result arrives in
	 * onRequestPermissionsResult with the action as request code. With permission already held,
	 * the sound is set now and the pending fields are cleared.
	 */
	private void checkPermissionThenSet(final int action, final int index)
	{
		pendingPermissionAction = action;
		pendingPermissionItem = index;
		
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// We need the permission, check whether the user should get an explanation first
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio21179.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				int messageId = R.string.file_save_permission_request;
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio21179.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionAction);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionAction = -1;
							pendingPermissionItem = -1;
							break;

						default:
							pendingPermissionAction = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionAction = -1;
						pendingPermissionItem = -1;
					}
				};

				showChoiceDialog(getString(messageId), clickListener, cancelListener);
				return;
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						action);
				return;
			}
		}

		// Proceed with the permission allowed
		switch (action) {
		case SET_RINGTONE_PERMISSION:
			setAsSound(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case SET_NOTIFICATION_PERMISSION:
			setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case SET_ALARM_PERMISSION:
			setAsSound(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingPermissionAction = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the user to grant the system write-settings permission. OK opens the system screen for
	 * this package with WRITE_SETTINGS_REQUEST, and onActivityResult resumes the stored action if
	 * the permission was granted; any other answer clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int action, int index)
	{
		pendingPermissionAction = action;
		pendingPermissionItem = index;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI must name this app's own package for the settings screen to
					// open on its entry.
					intent.setData(Uri.parse("package:com.mivorio.dev230101.app216861"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					break;
				}

				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionAction = -1;
					pendingPermissionItem = -1;
					break;

				default:
					pendingPermissionAction = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionAction = -1;
				pendingPermissionItem = -1;
			}
		};

		showChoiceDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and outside touches.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the given age in
	 * milliseconds as its max-age extra; the answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long acceptDurationMillisecs)
	{
		Intent intent;		
		intent = new Intent("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.action.LOAD", null, this, Audio21179_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILENAME", "Audio21179_playlist.json");
		intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptDurationMillisecs);
		
		startService(intent);
	}
	
	/**
	 * Called by the loader listeners with the fetched info. It clears the task and pending item
	 * first, so a later onSaveInstanceState does not save a finished fetch, then posts the dialog
	 * work to the handler to close the progress dialog and open the info dialog on the handler's
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		
		// Display the track information to the user
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String newline = System.getProperty("line.separator");
					String trackInfo = "";
					String shoutcastInfo = "";
					// Info counts as missing when null or the same object as the empty sentinel;
					// then the title is the item's title alone and no stream lines are shown.
					if ((info != null) && (info != TrackInfo.empty())) {
						if (info.getSongTitle().length() > 0) {
							// With a song title the dialog shows the item title, a blank line,
							// then the song title.
							trackInfo = item.title + newline + newline + info.getSongTitle();
						}
						else {
							trackInfo = item.title;
						}

						if (info.online != 0) {
							shoutcastInfo = getString(R.string.metadata_status_online)
									+ newline;
						}
						else {
							shoutcastInfo = getString(R.string.metadata_status_offline)
									+ newline;
						}

						// The stream status line is followed by listener counts, peak and maximum
						// listeners and bitrate, one per line.
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfo = item.title;
						shoutcastInfo = "";
					}
					// A file's metadata gives only its song title: the stream lines are a live
					// stream's alone.
					if (!item.trackType.isLiveStream()) {
						shoutcastInfo = "";
					}

					trackInfoTitle = trackInfo;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatus(item.url);
				}
			});
		}
	}
	
	/**
	 * Applies the repeat mode to the service, to the playlist and to preferences, then shows the
	 * announcement if one is given; the options-menu items pass null, so they change the mode
	 * silently.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String announcement)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the repeat mode in preferences
		SharedPreferences prefs;
		prefs = getSharedPreferences("com.mivorio.dev230101.app216861.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously, so getRepeatMode reads the new value at once.
				editor.commit();
			}
		}
		
		if (announcement != null && announcement.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(announcement);
				toast.show();
			}
		}
	}

	// Kept as setRepeatMode keeps the repeat mode; the service plays this same playlist object, so
	// it sees the change too.
	private void setShuffleMode(ShuffleMode shuffleMode, String announcement)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// Persists the name of the mode so loadShuffleMode reads it back with valueOf.
		getSharedPreferences("com.mivorio.dev230101.app216861.SoundBoardActivity", MODE_PRIVATE).edit().putString(PREF_SHUFFLE_MODE, shuffleMode.name()).commit();
		if (announcement != null && announcement.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(announcement);
			toast.show();
		}
	}

	/**
	 * False while the cache service is unbound or the name is null or empty; otherwise it asks the
	 * cache service for the file's path and checks that the file exists.
	 */
	private boolean isCacheFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Looks up the time view on first use and ignores the text if the layout has no such view.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track selected
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// A null service or list leaves the service untouched.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		// Without a service list the new one is handed over directly; otherwise the track the
		// service is playing is kept selected in it.
		if (servicePlaylist != null) {
			Playlist.checkState();
			// Both callers set the playlist field to newPlaylist first, so this compares the list
			// being handed over with the service's.
			Playlist current = playlist;
			boolean unchanged;
			if (current != servicePlaylist) {
				// instanceof is false for null, so a missing activity list counts as changed;
				// otherwise every listed field must match.
				unchanged = (current instanceof Playlist)
						&& EqualsUtil.equal(servicePlaylist.source, current.source)
						&& EqualsUtil.equal(servicePlaylist.id, current.id)
						&& EqualsUtil.equal(servicePlaylist.name, current.name)
						&& EqualsUtil.equal(servicePlaylist.folder, current.folder)
						&& EqualsUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
						&& EqualsUtil.equal(servicePlaylist.tag, current.tag)
						&& EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
						&& EqualsUtil.equal(servicePlaylist.timestamp, current.timestamp)
						&& EqualsUtil.equal(servicePlaylist.items, current.items)
						&& EqualsUtil.equal(servicePlaylist.ownerClassName, current.ownerClassName);
			}
			else {
				unchanged = true;
			}

			// A list that looks unchanged can still carry the index its file had, since the service
			// takes over a loaded copy of the list it plays; it is checked against the playing track.
			if (!unchanged || !AudioItem.sameTrack(newPlaylist.getCurrentItem(), audioService.getCurrentItem())) {
				// A service list that is not equivalent to the new one means the service plays
				// something else, so nothing is handed over.
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				// The service's own index is kept when it still points at the playing track;
				// otherwise the playing item is searched in the new list, first by equals, then by
				// URL ignoring case: a playing URL found at position 3 gives index 3.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					index = -1;
					if (currentItem != null) {
						// Look for the same item first, then for the same URL
						if (newPlaylist.items != null) {
							int size = newPlaylist.items.size();
							for (int i = 0; i < size; i++) {
								if (currentItem.equals(newPlaylist.items.get(i))) {
									index = i;
									break;
								}
							}
						}
						if (index == -1) {
							String url = currentItem.url;
							if (newPlaylist.items != null && url != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
										index = i;
										break;
									}
								}
							}
						}
					}
				}
				// An index of -1 or beyond the list leaves the new list's index as loaded.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// Carries the service's playback position into the new list so the handover does not
			// restart the track.
			newPlaylist.playbackPosition = audioService.getPlaybackPosition();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.clientType = 1;
	}
	
	/**
	 * Reports the result of the set-ringtone service: success names the sound type, defaulting to
	 * ringtone when the extra is missing, and an error shows the service's message.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app216861.SetRingtoneService.RINGTONE_SET".equals(action)) {
				int ringtoneType = intent.getIntExtra("com.mivorio.dev230101.app216861.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
				Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(ringtoneType)), Toast.LENGTH_SHORT).show();
			}
			else if ("com.mivorio.dev230101.app216861.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(context, intent.getStringExtra("com.mivorio.dev230101.app216861.extra.ERROR_MESSAGE"), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Handles the playlist manager's answers. Loaded and expanded lists replace the playlist, take
	 * the repeat and shuffle modes from preferences, go to the service and refresh the rows; only
	 * a loaded list is saved again. A list that could not be loaded is expanded from resources
	 * instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean restartService = false;
				// Checked before the field is replaced: the service had no list or played the
				// previous copy of this one.
				if (audioService != null) {
					if ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist)) {
						restartService = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio21179_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					
					refreshPlaylistView();
					savePlaylist();
					
					// updateServicePlaylist can return without handing the list over when the
					// service's list is not equivalent to it; this makes sure the service gets it
					// when it held none or the old copy.
					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.clientType = 1;
					}
				}
			}
			else if ("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy was accepted, so the list is rebuilt from resource arrays; the
				// manager answers that request with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restartService = false;
				if (audioService != null) {
					if ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist)) {
						restartService = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio21179_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();

					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.clientType = 1;
					}
				}
				
				// Expansion is finished whether or not a list came back, so the refresh spinner is
				// closed.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.STATUS");
				if (message != null) {
					// The status string must be a PlaylistStatus constant name; valueOf throws for
					// any other value.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors the audio service's broadcasts onto the screen, but only while the service plays
	 * this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if (isPlaylistPlaying() == false) {
				return;
			}

			if ("com.mivorio.dev230101.app216861.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.STATE");
				intent.getIntExtra("com.mivorio.dev230101.app216861.extra.PLAYER_TYPE", 0);

				// Make sure the track status refreshes correctly
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev230101.app216861.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev230101.app216861.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is only moved when one is set; the position is also shown as
				// formatted time.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev230101.app216861.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev230101.app216861.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev230101.app216861.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.ERROR_MESSAGE");
				if (message != null) {
					// Service errors are shown in place of the track title and kept in statusText
					// so they survive recreation.
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A sync that ran before the main cache was loaded saw none of its entries
			if ("com.mivorio.dev230101.app216861.AudioCache.broadcast.LOADED".equals(intent.getAction())
					&& "audio_cache.dat".equals(intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FILENAME"))) {
				// Clearing the task lets startCacheSync run again now that the main cache's
				// entries are available.
				cacheSyncTask = null;
				startCacheSync();
			}
		}
	}
	
	@Override
	public void onPlaylistItemClick(int index)
	{
		// A negative index comes from touching an empty row and is ignored.
		if (index < 0) {
			// Touching on an empty item
			return;
		}
		
		playTrack(index);
	}

	/**
	 * Each entry uses its action constant as group and the track index as item id, so
	 * onContextItemSelected reads the index back from getItemId; the ringtone entry is only
	 * offered on devices with a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneAllowed && hasCellularPhone()) {
			contextMenu.add(SET_RINGTONE_PERMISSION, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(SET_NOTIFICATION_PERMISSION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(SET_ALARM_PERMISSION, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			contextMenu.add(SHARE_PERMISSION, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index; -1 marks entries that do not come from the row menu
		// and are left to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Showing the progress dialog is what starts the fetch: onPrepareDialog reads
		// pendingTrackItem and launches the matching loader.
		if (groupId == PlaylistAdapter.MENU_TRACK_INFO) {
			// Show the track information
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		case SET_RINGTONE_PERMISSION:
			if (ringtoneAllowed) {
				// Writing system settings is checked first; once it is allowed, the storage
				// permission is checked next in checkPermissionThenSet.
				if (canWriteSettings()) {
					checkPermissionThenSet(SET_RINGTONE_PERMISSION, index);
				}
				else {
					requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, index);
				}
			}
			break;

		case SET_NOTIFICATION_PERMISSION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					checkPermissionThenSet(SET_NOTIFICATION_PERMISSION, index);
				}
				else {
					requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION, index);
				}
			}
			break;

		case SET_ALARM_PERMISSION:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					checkPermissionThenSet(SET_ALARM_PERMISSION, index);
				}
				else {
					requestWriteSettingsPermission(SET_ALARM_PERMISSION, index);
				}
			}
			break;

		case SHARE_PERMISSION:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						// Shares the now-playing text built for the selected item, with the
						// activity title as fallback text if it comes back empty.
						String shareMessage = buildNowPlayingText(selectedItem);
						if (shareMessage.length() == 0) {
							shareMessage = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, activityIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Only remote, non-live items can be downloaded. The play request carries the track index,
		// player type, playlist id, manager prefix, title and a pending load intent for the saved
		// playlist, so the audio service can rebuild the list when the download finishes. Fresh
		// request codes from IdGenerator keep each pending intent distinct, since equal intents
		// with equal request codes share one PendingIntent.
		case PlaylistAdapter.MENU_DOWNLOAD_AND_PLAY:
			// Download the item and play it when done
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.mivorio.dev230101.app216861.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev230101.app216861.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev230101.app216861.extra.PLAYER_TYPE", 1);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev230101.app216861.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev230101.app216861.extra.PLAYLIST_MANAGER_PREFIX", Audio21179_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev230101.app216861.extra.TITLE", title);
					}
					Intent loadIntent = Audio21179_PlaylistManager.createLoadIntent(this, "Audio21179_playlist.json");
					playIntent.putExtra("com.mivorio.dev230101.app216861.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlay != null) {
						// With the cache service bound the download is queued directly; otherwise
						// the service is started with a download action carrying the same pending
						// play intent.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(selectedItem.url, false, true, pendingPlay);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev230101.app216861.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", selectedItem.url);
							downloadIntent.putExtra("com.mivorio.dev230101.app216861.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev230101.app216861.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case PlaylistAdapter.MENU_DOWNLOAD:
			// Download the item
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
					// Plain download without playback, sent to the bound service when there is one
					// or started as a service action otherwise.
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev230101.app216861.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", selectedItem.url);
						downloadIntent.putExtra("com.mivorio.dev230101.app216861.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					else {
						audioCacheService.downloadItem(selectedItem.url);
					}
				}
			}
			break;

		case PlaylistAdapter.MENU_CANCEL_DOWNLOAD:
			// Cancel a queued or running download
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					AudioCacheService service = audioCacheService;
					String url = selectedItem.url;
					if (service.cache != null && url != null && url.length() > 0) {
						CacheState state = service.cache.getState(url);
						if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
							Intent cancelIntent = new Intent("com.mivorio.dev230101.app216861.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", url);
							cancelIntent.putExtra("com.mivorio.dev230101.app216861.extra.TIMESTAMP", System.currentTimeMillis());
							cancelIntent.putExtra("com.mivorio.dev230101.app216861.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
							service.startService(cancelIntent);
						}
					}
				}
			}
			break;

		case PlaylistAdapter.MENU_PLAY:
		case 15:
		{
			playTrack(index);
			break;
		}

		case PlaylistAdapter.MENU_PAUSE:
			// Pause
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.clientType = 1;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case PlaylistAdapter.MENU_STOP:
			// Stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.clientType = 1;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case PlaylistAdapter.MENU_REWIND:
			// Rewind
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.clientType = 1;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case PlaylistAdapter.MENU_DELETE:
			// Delete from the cache
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev230101.app216861.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", selectedItem.url);
						startService(deleteIntent);
					}
					else {
						audioCacheService.deleteItem(selectedItem.url);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Returning from the system write-settings screen resumes the stored action only when the
		// permission was granted and both pending values are still set.
		case WRITE_SETTINGS_REQUEST:
			if (canWriteSettings()) {
				if ((pendingPermissionAction != -1)
					&& (pendingPermissionItem != -1)) {
					checkPermissionThenSet(pendingPermissionAction, pendingPermissionItem);
				}
			}
			else {
				pendingPermissionAction = -1;
				pendingPermissionItem = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode controls. Play first makes the service use this playlist and
	 * starts at its current index, or 0 without a list. Previous and next go through the service
	 * when it is actively playing this list; otherwise they only move the list's current index and
	 * redraw.
	 */
	@Override
	public void onClick(View view) 
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {

					// Make sure this instance of the audio service owns the playlist
					audioService.setPlaylist(playlist);
					audioService.clientType = 1;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev230101.app216861.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev230101.app216861.extra.PLAYER_TYPE", 1);
					startService (playIntent);
				}
				return;
			}

			if (id == R.id.pause) {
				if (audioService != null) {
					startService (new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return;
			}

			if (id == R.id.stop) {
				if (audioService != null) {
					startService (new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return;
			}

			if (id == R.id.prev) {
				// isPlaylistPlaying is true only with a non-null service, so isActive cannot be
				// called on null here.
				if (isPlaylistPlaying() && audioService.isActive()) {
					startService (new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if (id == R.id.next) {
				if (isPlaylistPlaying() && audioService.isActive()) {
					startService (new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						// Modify the current track index for the playlist
						playlist.next(AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			
			if (id == R.id.indicator_shuffle) {
				String announcement;
				ShuffleMode shuffleMode;
				
				// Shuffle toggles between sequential and shuffle, reading the mode from
				// preferences first.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					announcement = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					announcement = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, announcement);
				return;
			}
			
			if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF to one track to all tracks and back to OFF, announcing each
				// new mode.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Keeps the text in statusText so onSaveInstanceState can restore it; the view is looked up on
	 * first use and again after playTrack or onStop drops it.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * The list's current index is set before any check, so even with no service the selection
	 * moves. The adapter must return an item for the index, and the service must be bound; then
	 * the service takes the list and is started with a play action for that index. If no
	 * connection exists yet, the same intent is used to bind so the connection callback can finish
	 * setup.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);			
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
		if (selectedItem == null) {
			return;
		}

		if (audioService == null) {
			return;
		}
		
		audioService.setPlaylist(playlist);
		audioService.clientType = 1;
		audioService.setAutoStart(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev230101.app216861.extra.TRACK_INDEX", index);
		startService (playIntent);

		trackTitleView = null;

		if (!serviceBound) {
			serviceStarting = true;
			bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Checks in turn: external storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone radio for ringtones; each failure shows a toast. The item, the playlist folder and
	 * the type go to SetRingtoneService, whose result arrives through SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev230101.app216861.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev230101.app216861.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev230101.app216861.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws, so callers pass only
	 * the three types handled here.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int messageId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(messageId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio21179_activity_title);
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The index is where the fully qualified class name matches package name plus "." plus an
		// array entry; the loop leaves currentIndex equal to the array length when nothing
		// matches, which gives -1.
		if (activityIndex == -1) {    		
			// Compute the activity index on the fly to save space
			int currentIndex = -1;
			String[] activities = getResources().getStringArray(R.array.activity_000_classes);
			String packagePrefix = getPackageName() + ".";
			String className = this.getClass().getName();
			for (currentIndex = 0; currentIndex < activities.length; currentIndex++) {
				String activityClass = packagePrefix + activities[currentIndex];
				if (className.equals(activityClass)) {
					break;
				}
			}

			if (currentIndex < activities.length) {
				// Found the activity in question
				this.activityIndex = currentIndex;
			}
			else {
				// Activity not found
				this.activityIndex = -1;
			}
		}
		
		boolean mediaIsPlaying = false;
		// mediaIsPlaying ends up true when the info dialog was showing or a track info fetch was
		// pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mediaIsPlaying = showingTrackInfo;

			lastStatusHtml = savedInstanceState.getString("LastStatusHtml");
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				mediaIsPlaying = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		
		pendingAutoPlay = false;
		// Without manager state the list is either loaded from the saved JSON (expandable lists)
		// or built here from the four resource arrays, which must be parallel: entry i of each
		// describes track i.
		if (Audio21179_PlaylistManager.isInitialized(this) == false) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A dialog being restored asks for an age limit of 0; otherwise a saved copy up to
				// one day old is accepted: 24*60*60*1000 = 86,400,000 ms.
				long acceptDiffMillisecs = (showingTrackInfo || mediaIsPlaying == true) ? 0 : 24 * 60 * 60  * 1000;
				loadPlaylist(acceptDiffMillisecs);
			}
			else {
				// Build the playlist from the resources
				Playlist.PlaylistBuilder builder;
				builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio21179/playlist_0";
				builder.loadMode = Playlist.PlaylistBuilder.LoadMode.ARRAYS;
				
				Resources resources = getResources();
				builder.addTracks(resources.getStringArray(R.array.Audio21179_track_files), 
						resources.getStringArray(R.array.Audio21179_track_titles), 
						resources.getStringArray(R.array.Audio21179_track_descriptions),
						resources.getStringArray(R.array.Audio21179_track_types));
				
				builder.source = PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				
				refreshPlaylistView();
			}
		}
		else {
			// The manager already has state, so no load is started; a fresh start recomputes
			// whether the list is expandable, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio21179_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Use this so that our audio is set correctly for the activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// The rotation at creation lets onPause tell a rotation from other pauses.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Playback is stopped unless the activity is only being recreated for a configuration change,
	 * which sets retainingConfig after onPause; a running loader is cancelled and the service
	 * reference dropped.
	 */
	@Override
	public void onDestroy()
	{
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			startService (new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * The track info dialog only clears showingTrackInfo on OK or cancel. The progress dialog's
	 * cancel stops the running loader, forgets the pending item and removes itself so it is built
	 * fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}

					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		}
			break;

		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog d = new ProgressDialog(this);
			dialog = d;

			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling before any loader was created leaves the pending item and dialog
					// as they are.
					if (trackInfoTask == null) {
						return;
					}

					trackInfoTask.cancel(true);
					trackInfoTask = null;
					pendingTrackItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
		}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	/**
	 * Runs each time a managed dialog is shown. For track info it copies the saved text into the
	 * sections, hiding any empty one. For the progress dialog it starts the loader that matches
	 * the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo == false) {
				return;
			}
			
			if (trackInfoView == null) {
				return;
			}
			
			textView = trackInfoView
					.findViewById(R.id.title_text);

			if (textView != null) {
				// A null or empty title shows the "no title" text instead of an empty line.
				if ((trackInfoTitle == null)
						|| (trackInfoTitle.length() == 0)) {
					String errorInfo = getString(R.string.track_has_no_title);
					textView.setText(errorInfo);
				}
				else {
					textView.setText(trackInfoTitle);
				}
			}

			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View artistFooter = trackInfoView.findViewById(R.id.artist_line);
			
			textView = trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
				if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
				if (artistFooter != null) artistFooter.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeader != null) artistHeader.setVisibility(View.GONE);
				if (artistFooter != null) artistFooter.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View albumFooter = trackInfoView.findViewById(R.id.album_line);
			
			textView = trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
				if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
				if (albumFooter != null) albumFooter.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeader != null) albumHeader.setVisibility(View.GONE);
				if (albumFooter != null) albumFooter.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View yearFooter = trackInfoView.findViewById(R.id.year_line);
			
			textView = trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
				if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
				if (yearFooter != null) yearFooter.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeader != null) yearHeader.setVisibility(View.GONE);
				if (yearFooter != null) yearFooter.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastFooter = trackInfoView.findViewById(R.id.shoutcast_line);
			
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null)
					&& trackInfoShoutcast.length() > 0) {
				if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
				if (shoutcastFooter != null) shoutcastFooter.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
				if (shoutcastFooter != null) shoutcastFooter.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
			View descriptionFooter = trackInfoView.findViewById(R.id.description_line);
			
			textView = trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
				if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
				if (descriptionFooter != null) descriptionFooter.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the restored text has been laid out and
						// the scroll view has content to scroll.
						scrollView.post(new Runnable() {
							
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
				if (descriptionFooter != null) descriptionFooter.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// by a posted call once prepare returns.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}

			// Live streams query the stream server only when the URL differs from lastStatusHtml;
			// otherwise the dialog opens at once with empty info.
			if (item.trackType.isLiveStream()) {
				// Query the stream server for its status
				if (isNewStatus(item.url)) {
					pendingTrackItem = item;
					TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {

						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, info);
						}
					};
					ShoutcastInfoLoader loader = new ShoutcastInfoLoader(listener);
					trackInfoTask = loader;
					loader.execute(new String[]{item.url});
					return;
				}
				showTrackInfo(item, TrackInfo.empty());
				return;
			}

			pendingTrackItem = item;
			TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {

				@Override
				public void onTrackInfo(TrackInfo info) {
					showTrackInfo(item, info);
				}
			};
			// Asset tracks are read through a file descriptor: folder "sounds" and URL "a.mp3"
			// give "sounds/a.mp3", while a null or empty folder gives "a.mp3". If opening fails,
			// the dialog opens with empty info.
			if (item.isAsset()) {
				AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
				trackInfoTask = loader;
				try {
					String fileName = item.url;
					String folder = playlist.folder;
					String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
					loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					pendingTrackItem = null;
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showTrackInfo(item, TrackInfo.empty());
							}
						});
					}
					return;
				}
			}

			// Every other item type is fetched from its URL by the remote loader.
			RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(listener);
			trackInfoTask = loader;
			loader.execute(new String[]{item.url});
		}
	}
		
	// True when the service plays this activity's playlist
	boolean isPlaylistPlaying()
	{
		if ((audioService != null) && (playlist != null)) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * The share item is kept as an always-visible icon only when shareVisible is set; the refresh
	 * item is kept only when needRefreshAction is set, and a spinner requested before the menu
	 * existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenActionReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the repeat submenu entry that matches the current repeat mode; an unknown mode leaves
	 * OFF checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();

				int menuId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				
				MenuItem selectedItem = subMenu.findItem(menuId);
				if (selectedItem != null) selectedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share uses the service's now-playing text when the service is active, skipping an empty text
	 * or the "no track" text, and adds the URL of link tracks; otherwise it builds the text from
	 * the list's current item. Either way an empty result falls back to the activity title.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.share:
		{
			String shareMessage = "";
			AudioService audioService = this.audioService;
			if (audioService != null && audioService.isActive()) {
				String description = audioService.getNowPlayingText();
				if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, description);
				}
				
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.isLink()) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += track.url;
				}
			}
			else {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareMessage = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			
			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, activityIndex));
			}

			// Open a share dialog
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(intent);
		}
			handled = true;
			break;
			
		case R.id.goto_current_track:
			// Scrolls only to a valid current index; -1 or an index past the end shows a toast
			// instead.
			if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// Save the list position and expand the playlist again
			saveListPosition();
			expandPlaylist();
			
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// Mode items count as handled only when a playlist exists; otherwise they fall through
			// to the superclass.
			if (playlist != null) {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			if (playlist != null) {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.stop:
			if (audioService != null)
				startService (new Intent(audioService.getStopAction(), null, Audio21179.this, audioService.getClass()));
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Playback stops unless the display rotation differs from the one at creation, so a rotation
	 * keeps playing while any other pause stops it. retainingConfig is reset here and set again
	 * when a configuration change follows, before onDestroy reads it.
	 */
	@Override
	public void onPause() 
	{
		super.onPause();

		// Stop the playback if the rotation did not change
		if ((audioService != null) && audioService.isPlaying()) {
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					startService (new Intent(audioService.getStopAction(), null, Audio21179.this, audioService.getClass()));
				}
			}
		}

		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * The request code is the stored action, so each case sets the matching sound type for the
	 * stored item; an empty result array means the request was cancelled. The pending fields are
	 * cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) 
	{
		switch (requestCode) {
		case SET_RINGTONE_PERMISSION:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			} 
			break;
		}

		case SET_NOTIFICATION_PERMISSION:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			} 
			break;
		}

		case SET_ALARM_PERMISSION:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			} 
			break;
		}
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		pendingPermissionAction = -1;
		pendingPermissionItem = -1;
	}
	
	/**
	 * Only an expandable list is refreshed: a list the manager reports as expanded is expanded
	 * again, and a saved one is reloaded if no more than one day old.
	 */
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio21179_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change, so onDestroy and
	 * onUserLeaveHint keep playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is saved only while the info dialog is showing; every other value is saved
	 * unconditionally so onCreate can restore it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		// These values are needed if the Activity is restored
		outState.putString("LastStatusHtml", lastStatusHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Save the current scroll position
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
				
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	

	/**
	 * Binds the audio service with a start action unless it is bound or a bind is under way, and
	 * binds the cache service on every start; receivers are then registered for the audio service,
	 * ringtone, playlist manager and cache broadcasts.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev230101.app216861.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev230101.app216861.extra.PLAYER_TYPE", 1);
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
	
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev230101.app216861.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app216861.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app216861.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app216861.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app216861.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev230101.app216861.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev230101.app216861.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev230101.app216861.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
	}
	
	/**
	 * Saves an expandable list the manager has not saved yet and cancels the cache sync so the
	 * next start runs one again. Both services are unbound and all receivers unregistered; cached
	 * views are dropped so they are looked up again after restart.
	 */
	@Override
	public void onStop() 
	{
		super.onStop();

		if (playlistExpandable) {
			
			if (Audio21179_PlaylistManager.isSaved(this) == false) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still connecting, or one whose service disconnected, is released as well.
		if (serviceBound || serviceStarting) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		// onStart always binds the cache service, connected by now or not.
		unbindService(cacheServiceConnection);
		audioCacheBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	/**
	 * Called when the user leaves by choice, for example with the home button; playback stops
	 * unless a configuration change is in progress.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		// Stop the playback when leaving
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			startService (new Intent(audioService.getStopAction(), null, Audio21179.this, audioService.getClass()));
		}
	}
	
	/**
	 * Before Android M no runtime grant is needed, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private boolean hasCellularPhone() {
		// Only devices with cellular support can set a ringtone.
		boolean hasCellular;
		// A missing telephony manager counts as a phone; only a reported phone type of none rules
		// out ringtones.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasCellular = true;
		}
		else {
			hasCellular = false;
		}
		return hasCellular;
	}

	/**
	 * Only a fully mounted storage counts; read-only storage fails this check.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action as a spinner, or records the request when the menu item does not
	 * exist yet.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenActionReady = false;
		}
		else {
			progressWhenActionReady = true;
		}
	}
	
	/**
	 * Collapses the spinner if there is one and clears any request still waiting for the menu.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenActionReady = false;
	}
	
	/**
	 * A null status is never new; any other value is new unless it equals lastStatusHtml.
	 */
	private boolean isNewStatus(String status)
	{
		return status != null && !status.equals(lastStatusHtml);
	}

	/**
	 * Puts an empty list with this playlist's id, modes and owner into the manager, then asks it
	 * to fill the list from the four resource arrays and save it to the JSON file. The answer is a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio21179_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder;
		builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Audio21179/playlist_0";
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Audio21179_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILES_RES_ID", R.array.Audio21179_track_files);
		intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio21179_track_titles);
		intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio21179_track_descriptions);
		intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio21179_track_types);
		
		intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILENAME", "Audio21179_playlist.json");
		
		intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}
	
	/**
	 * Starts the cache sync, attaches the adapter or gives it the new list, and restores the
	 * scroll position. With a bound service it then plays any requested track: a track from the
	 * launch intent plays when the service is stopped, or paused on another list, and is cleared
	 * either way; pendingAutoPlay plays track 0 under the same conditions.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		startCacheSync();

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the last saved position of the list
		restoreListPosition();
		
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean sameInstance = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && (sameInstance == false))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean sameInstance = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && (sameInstance == false))) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}
	
	// Runs once per start, as soon as both the playlist and the cache service are there
	private void startCacheSync()
	{
		// Needs both the playlist and the bound cache service, and does nothing while a task is
		// already set.
		if (playlist != null && audioCacheService != null && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Preferences always return a mode, OFF by default, so the playlist and service fallbacks
	 * apply only when no preferences object is returned; a stored name that is not a RepeatMode
	 * constant makes valueOf throw.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs;
		prefs = getSharedPreferences("com.mivorio.dev230101.app216861.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			String defaultValue = RepeatMode.OFF.name();
			String repeatModeString = prefs.getString(PREF_REPEAT_MODE, defaultValue);
			repeatMode = RepeatMode.valueOf(repeatModeString);
		}
		
		return repeatMode;
	}

	/**
	 * Defaults to sequential when nothing is stored; an unknown stored name makes valueOf throw.
	 */
	private ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app216861.SoundBoardActivity", MODE_PRIVATE);
		return ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
	}

	/**
	 * Reads the saved first-row index from this activity's own preferences, defaulting to the top
	 * of the list.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		int centerIndex = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(centerIndex);
		}
	}
	
	/**
	 * Stores the first completely visible row; when no row is fully visible the result is -1 and 0
	 * is stored instead.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			
			int viewIndex;
			viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (viewIndex == -1) {
				viewIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", viewIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager saves whatever list it holds as current, so the list is set there before the
	 * service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev230101.app216861.Audio21179.PlaylistManager.action.SAVE", null, this, Audio21179_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev230101.app216861.PlaylistManager.extra.FILENAME", "Audio21179_playlist.json");

		Audio21179_PlaylistManager.setCurrentPlaylist(playlist);
		startService (intent);
	}
	
	/**
	 * Runs the sync on a background thread against the activity's playlist and cache service, and
	 * redraws the rows on completion only if some cache state was changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
	{
		Audio21179 activity;
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			// A cancelled task or a run that changed nothing leaves the rows as they are.
			if (isCancelled() || (result.booleanValue() == false)) {
				return;
			}
			
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Brings the cache states of the playlist items in line with the files and the player
		@Override
		protected Boolean doInBackground(Void... arg)
		{
			boolean result = false;
			
			if (activity.playlist == null || activity.audioCacheService == null) {
				return result;
			}

			// Determine if a cache is available or mounted
			String status = Environment.getExternalStorageState();
			// Read-only storage still counts as available for reading cached files; downloads need
			// StorageChecker to report writable storage.
			boolean cacheAvailable = (Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status));
			boolean cacheWritable = StorageChecker.isAvailable();

			if (activity.audioService != null) {
				// The playing item only matters when the service plays this list; otherwise an
				// empty item stands in for it.
				boolean sameInstance = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem;
				if (sameInstance) {
					currentItem = activity.audioService.getCurrentItem();
				}
				else {
					currentItem = AudioItem.empty();
				}
				
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) 
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					
					String fileName = item.url;
					
					boolean isCurrentItem = false;
					if ((currentItem != null) && (item.url != null) && (currentItem.url != null)) {
						// URLs are compared after normalizing and ignoring case, so two spellings
						// of the same address match.
						isCurrentItem = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
					}

					if (activity.audioCacheService.isCached(fileName)) {
						CacheItem cachedItem = activity.audioCacheService.getItem(fileName);
						// A playable entry whose file is gone loses its playable flag; a
						// downloaded but unflagged entry is flagged when its file exists and reset
						// to NONE otherwise.
						if (cachedItem.playable) {
							if (!(cacheAvailable && activity.isCacheFilePresent(cachedItem.fileName))) {
								activity.audioCacheService.setItemFlag(fileName, false);
								result = true;
							}
						}
						else if (cachedItem.state == CacheState.DOWNLOADED) {
							if (cacheAvailable && activity.isCacheFilePresent(cachedItem.fileName)) {
								activity.audioCacheService.setItemFlag(fileName, true);
							}
							else {
								activity.audioCacheService.setItemStatus(fileName, CacheState.NONE);
							}
							result = true;
						}
						
						CacheState cacheState = cachedItem.state;
						// Queued downloads are restarted when storage is writable, for remote
						// items that are not live streams.
						if (cacheWritable && cacheState == CacheState.QUEUED) {
							if (item.isRemote() && !item.trackType.isLiveStream()) {
								activity.audioCacheService.downloadItem(item.url);
							}
						}
						else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
								&& (!sameInstance || !isCurrentItem)) {
							activity.audioCacheService.setItemStatus(fileName, CacheState.STOPPED);
							result = true;
						}
					}
					
					// The current track's state follows the service: streaming or playing while it
					// plays, paused while paused.
					if (sameInstance && isCurrentItem) {
						// Make sure that the playback state matches the track status
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(fileName, CacheState.STREAMING);
							}
							else {
								activity.audioCacheService.setItemStatus(fileName, CacheState.PLAYING);
							}
							result = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(fileName, CacheState.PAUSED);	
							result = true;
						}
					}
				}
			}
			else {
				// Without an audio service only file presence is checked: playable entries lose
				// their flag if the file is gone, and downloaded entries are flagged or reset to
				// NONE as above.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) 
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					
					String fileName = item.url;
					
					if (activity.audioCacheService.isCached(fileName)) {
						CacheItem cachedItem = activity.audioCacheService.getItem(fileName);
						
						if (cachedItem.playable) {
							if (cacheAvailable && activity.isCacheFilePresent(cachedItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setItemFlag(fileName, false);
						}
						else {
							if (cachedItem.state != CacheState.DOWNLOADED) {
								continue;
							}
							if (cacheAvailable && activity.isCacheFilePresent(cachedItem.fileName)) {
								activity.audioCacheService.setItemFlag(fileName, true);
							}
							else {
								activity.audioCacheService.setItemStatus(fileName, CacheState.NONE);
							}
						}
						result = true;
					}
				}
			}
			
			return result;
		}
	}
}
