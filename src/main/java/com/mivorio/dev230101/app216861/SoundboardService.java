/*
 * Soundboard playback service that gives AudioService its action strings, notification ids and
 * audio-focus handling, and routes start intents by action to the inherited playback methods.
 * Focus goes through focusListener, with a cached AudioFocusRequest on Android O and later and a
 * stream-based call before that, and focusState records the result. A receiver registered in
 * onCreate and unregistered in onDestroy turns the system's noisy-audio broadcast into a pause
 * intent passed straight to onStartCommand.
 */
package com.mivorio.dev230101.app216861;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev230101.app216861.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev230101.app216861.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev230101.app216861.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev230101.app216861.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev230101.app216861.soundboard.action.REWIND";
	}

	protected AudioFocusRequest focusRequest = null;

	@Override
	final AudioFocusRequest buildFocusRequest() {
		// Built once and cached, so requestFocus and releaseFocus pass the same instance; it is
		// only reached from the O-and-later branches, since AudioFocusRequest exists from API 26.
		if (this.focusRequest == null) {
			// With setWillPauseWhenDucked(true) the system does not lower the volume itself; a
			// duck is delivered to the listener instead.
			this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				.setAudioAttributes(getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(this.focusListener).build();
		}
		return this.focusRequest;
	}

	@Override
	final void releaseFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// focusState becomes NoFocus only when the abandon call reports success; otherwise it
			// stays Focused.
			if ((focusState == FocusState.Focused) && (focusListener != null) &&
				focusListener.abandonFocus(buildFocusRequest())) {
				focusState = FocusState.NoFocus;
				return;
			}
		} else if ((focusState == FocusState.Focused) &&
			(focusListener != null) && focusListener.abandonFocus()) {
			focusState = FocusState.NoFocus;
			return;
		}
	}

	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Already holding focus skips the request, so repeated play calls do not ask twice;
			// the state turns Focused only on success.
			if ((focusState != FocusState.Focused) && (focusListener != null) &&
				(focusListener.requestFocus(buildFocusRequest()))) {
				focusState = FocusState.Focused;
				return;
			}
		} else if ((focusState != FocusState.Focused) &&
			(focusListener != null) && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
			return;
		}
	}

	// Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged)
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
				Intent i = new Intent("com.mivorio.dev230101.app216861.soundboard.action.PAUSE", null, context, AudioService.class);
				i.putExtra("com.mivorio.dev230101.app216861.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// Calls onStartCommand directly on this instance rather than starting the service,
				// so the pause runs synchronously inside onReceive.
				onStartCommand(i, 0, 0);
				return;
			}
		}
	};

	@Override
	final int getForegroundId() {
		return 2;
	}

	@Override
	final int getNotificationId() {
		return 1;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Registered on the application context, so onDestroy must unregister from that same
			// context; any registration exception is swallowed.
			getApplicationContext().registerReceiver(this.noisyReceiver,
				new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that never got registered throws, and that is swallowed
			// here too.
			getApplicationContext().unregisterReceiver(this.noisyReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * These base-class hooks have empty bodies, so buffering events cause no extra behaviour in
	 * this service.
	 */
	@Override
	protected final void onBufferingEnd() {

	}

	@Override
	protected final void onBufferingStart() {
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// The title followed by the localized playing label in parentheses is shown before
		// startPlayback runs.
		setPlayState(PlayState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	@Override
	final void play(Intent intent) {
		// Restart from the beginning when a sound is already playing
		if ((this.playState == PlayState.Playing) && (this.playbackController != null) &&
			(this.playbackController.supports(PlaybackController.PlaybackAction.SEEK_TO))) {
			// The seek happens only when the controller advertises SEEK_TO; otherwise the call
			// goes straight to the inherited play handling.
			this.playbackController.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent and any action not listed below fall through with no effect.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app216861.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev230101.app216861.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev230101.app216861.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev230101.app216861.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev230101.app216861.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev230101.app216861.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.mivorio.dev230101.app216861.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev230101.app216861.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * Info, completion, error and source-change callbacks are likewise empty here.
	 */
	@Override
	protected final void onInfo(String what, long extra) {
	}

	@Override
	protected final void onPlaybackComplete() {
	}

	@Override
	protected final void onPlaybackError() {
	}

	@Override
	protected final void onSourceChanged(String source) {
	}
}
