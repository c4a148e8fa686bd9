package com.fennorex.dabkalibanaisewithout;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

//Audio player activity

public class Audio95204 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	/**
	 * Background pass started each time the cache service connects. It walks every playlist row,
	 * brings each CacheItem's downloaded flag and play status in line with the file on disk and
	 * the player, and returns whether it changed anything so onPostExecute knows whether to redraw
	 * the list. It reads the activity's fields through owner from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by cacheConnection before execute; every field access in doInBackground goes through
		 * it, so a task started without it fails on the first read.
		 */
		Audio95204 owner;

		/**
		 * Empty on purpose; onStop cancels with interruption, and per AsyncTask a cancelled task
		 * gets this call instead of onPostExecute, so nothing is redrawn after the screen stops.
		 */
		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {

			// Becomes true on every setDownloaded or setStatus call, even when the stored value
			// was already the same, so while a track plays each run reports a change and the list
			// is redrawn.
			boolean needUpdate = false;

			// Without a playlist or a bound cache there is nothing to reconcile, and the task
			// returns false so the list is left alone.
			if (owner.playlist != null && owner.cacheService != null) {

				boolean autoDelete = CachePreferences.shouldRemoveUnused();
				boolean autoDownload = CachePreferences.shouldResumeQueued();

				if (owner.audioService != null) {

					// playlistPlaying tells whether the player holds this screen's playlist; when
					// it does not, AudioItem.empty() is compared instead of the player's current
					// item.
					boolean playlistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentTrack = playlistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();

					// isCancelled is tested before each row, so a cancel from onStop ends the loop
					// between rows rather than mid-row.
					for (int n = 0; n < trackCount && !isCancelled(); n++) {

						AudioItem track = owner.playlist.getItem(n);

						if (track != null) {

							String trackUri = track.source;
							boolean trackLoaded = track.isSameTrack(currentTrack);

							//Handle the cache state of the track

							if (owner.cacheService.contains(trackUri)) {

								CacheItem cacheItem = owner.cacheService.getItem(trackUri);

								if (cacheItem.downloaded) {
									
									// The entry counts as still cached only when the remove-unused
									// preference is on, the uri is non-empty and the file at
									// getFilePath exists; in every other case the downloaded flag
									// is cleared.
									boolean trackCached = autoDelete && owner.cacheService != null && trackUri != null && trackUri.length() > 0 && new File(owner.cacheService.getFilePath(trackUri)).exists();

									if (!trackCached) {
										owner.cacheService.setDownloaded(trackUri, false);
										needUpdate = true;
									}

								}

								// The status is read from the CacheItem fetched before any
								// setDownloaded call above, so a cleared flag does not change
								// which branch runs.
								CacheItem.Status cacheState = cacheItem.status;

								// Queued downloads resume only when the preference allows it and
								// only for remote tracks that are not streams, with the same
								// arguments as the download-only menu action.
								if (autoDownload && cacheState == CacheItem.Status.QUEUED) {

									if (track.isRemote() && !track.streamType.isStream()) {
										owner.cacheService.download(track.source, false, false);
									}

								} else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {

									// A row left marked PLAYING or STREAMING from earlier playback
									// is set to STOPPED unless it is the player's loaded track on
									// this playlist.
									if (!playlistPlaying || !trackLoaded) {
										owner.cacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
										needUpdate = true;
									}

								}

							}

							//Update playback status

							if (playlistPlaying && trackLoaded) {

								if (owner.audioService.isPlaying()) {

									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(trackUri, CacheItem.Status.STREAMING);
										needUpdate = true;

									} else {
										owner.cacheService.setStatus(trackUri, CacheItem.Status.PLAYING);
										needUpdate = true;
									}

								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(trackUri, CacheItem.Status.PAUSED);
									needUpdate = true;
								}

							}

						}

					}

				} else {

					//If the player isn't bound, only check the cached files

					int trackCount = owner.playlist.size();

					for (int n = 0; n < trackCount && !isCancelled(); n++) {

						AudioItem track = owner.playlist.getItem(n);

						if (track != null) {

							String trackUri = track.source;

							if (owner.cacheService.contains(trackUri)) {

								CacheItem cacheItem = owner.cacheService.getItem(trackUri);

								if (cacheItem.downloaded) {

									// cacheService was tested for null before the loop, so this
									// branch checks only the preference, the uri and the file.
									boolean trackCached = autoDelete && trackUri != null && trackUri.length() > 0 && new File(owner.cacheService.getFilePath(trackUri)).exists();

									if (!trackCached) {

										owner.cacheService.setDownloaded(trackUri, false);
										needUpdate = true;
									}

								}

							}

						}

					}

				}

			}

			// The boolean is boxed into the Object result and unboxed again in onPostExecute.
			return needUpdate;

		}

		@Override
		protected final void onPostExecute(Object result) {

			// doInBackground returns a Boolean on every path, so this cast always holds.
			boolean needUpdate = (Boolean)result;

			// Runs on the UI thread; a cancelled task or one that changed nothing leaves the
			// adapter untouched.
			if (!isCancelled() && needUpdate) {

				if (owner.trackRecycler != null) {

					RecyclerView.Adapter adapter = owner.trackRecycler.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}

			}

		}

	}//CacheSync

	//Service

	private AudioService audioService;

	/**
	 * serviceBound is set only once the connection arrives, while bindRequested is set when
	 * bindService is called, so a start during a pending bind does not bind twice; onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Connection to the player service; on connect it decides whether the service gets this
	 * screen's playlist or this screen adopts the service's playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		//Called when the connection with the service is established

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the running service through serviceRef; the cast assumes the
			// bound service is an AudioService.
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Now that the service is known, the seek bar, timers and buttons are brought up to
			// date, and a paused player starts the blinking time display.
			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {

				Playlist newPlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, takes this screen's playlist with
				// the error count reset and autoplay off, so binding alone never starts playback.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);

				} else {

					// When the service already holds the same playlist, its object replaces the
					// local one and the adapter switches to it, so both share the current index
					// and state the service keeps; a different playlist in the service is left
					// untouched.
					if (playlist.isSamePlaylist(newPlaylist)) {

						playlist = newPlaylist;

						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter = (TrackListAdapter)trackRecycler.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}

					}

				}

				//Starting a track from another activity?

				if (reloadPending) {

					// Plays the first row once and clears the flag so a later reconnect does not
					// start it again.
					playTrackAt(0);
					reloadPending = false;
				}

			}

			//Initialize shuffle and repeat indicators

			updateModeIndicators();

		}

		//Called when the connection with the service disconnects unexpectedly

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here; audioService and bindRequested keep their
			// values until onStop.
			serviceBound = false;
		}

	};

	/**
	 * Each start re-reads the stream type, binds both services and registers the receivers; every
	 * step is guarded so a start that follows another without a stop does nothing twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getStreamType(this);

		//Bind to the audio service

		if (!serviceBound && !bindRequested) {

			bindRequested = true;

			// The START action and a PLAYER_TYPE extra of 0 travel with the bind intent;
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

		}

		//Bind to the cache service

		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a bind that fails leaves it false
			// and the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		//Register the receiver with system to listen for player state changes

		if (audioReceiver == null) {

			// Each receiver field doubles as its registration marker: non-null means registered.
			// onStop unregisters and nulls all four, so each start registers each receiver once.
			IntentFilter filter = new IntentFilter("com.fennorex.dabkalibanaisewithout.broadcast.STATE_CHANGED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}

		}

		//Register the receiver with system to listen for ringtone setter state changes

		if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.fennorex.dabkalibanaisewithout.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennorex.dabkalibanaisewithout.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}

		}

		//Register the receiver with system to listen for playlist manager state changes

		if (playlistReceiver == null) {

			IntentFilter filter = new IntentFilter("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}

		}

		//Register the receiver with system to listen for finished downloads

		if (cacheReceiver == null) {
			// Download-finished broadcasts reach AudioCacheServiceReceiver, which starts playback
			// for downloads marked with AUTOPLAY.
			IntentFilter filter = new IntentFilter("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		// Before the player connects, audioService is null on the first start and this disables
		// the bar until onServiceConnected calls it again.
		updateSeekBar();

	}//onStart

	/**
	 * Stopping saves the expandable playlist, cancels the sync task, unbinds both services,
	 * unregisters all receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		//Save the playlist

		if (playlistExpandable && !Audio95204_PlaylistManager.isSaving(this)) {
			// Skipped while the manager is already saving, so two saves of the same file are not
			// started at once.
			savePlaylist();
		}

		//Cancel cache sync task

		if (cacheTask != null) {
			// cancel(true) may interrupt the worker; the field is nulled so the next cache
			// connection creates a new task.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		//Unbind from the audio service

		if (serviceBound || bindRequested) {

			// Unbind also covers a bind that has not connected yet. Both flags are cleared so the
			// next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;

		}

		//Unbind from the cache service

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// With cacheService null, the download and delete menu actions fall back to sending
			// intents to AudioCacheService instead of calling it directly.
			cacheService = null;
		}

		//Unregister the receiver with system listening for player state changes

		if (audioReceiver != null) {

			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		//Unregister the receiver with system listening for ringtone setter state changes

		if (ringtoneReceiver != null) {

			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		//Unregister the receiver with system listening for playlist manager state changes

		if (playlistReceiver != null) {

			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Both views are looked up again on next use; a null titleView also makes updateSeekBar
		// reload the title from the player.
		titleView = null;
		seekBar = null;

		// Also clears progressPending, so a spinner requested before stopping is not shown by the
		// next options menu.
		hideProgressIndicator();

	}//onStop

	//Playlist

	protected RecyclerView trackRecycler;
	/**
	 * Shared by refreshTrackList, which scrolls to the saved row, and savePlaybackPosition, which
	 * reads the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;

	/**
	 * The list shown in the recycler; it is replaced by the playlist manager's broadcasts and may
	 * become the very object the player holds after onServiceConnected.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources need expanding through the playlist manager; it decides
	 * whether the playlist is saved in onStop and reloaded in onRestart, and survives recreation
	 * in the instance state.
	 */
	private boolean playlistExpandable;

	/**
	 * Marks the row as current, then, if the adapter yields an item and the player is known, gives
	 * the player this playlist with errors reset and autoplay off and sends the play action with
	 * the row as TRACK_INDEX. Tapping row 4 sends TRACK_INDEX 4. With audioService null only the
	 * current index changes.
	 */
	private void playTrackAt(int index) {
		TrackListAdapter adapter = null;
		AudioItem track = null;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		adapter = (TrackListAdapter)trackRecycler.getAdapter();

		if (adapter != null) {
			track = (AudioItem)adapter.getItem(index);
		}

		if (track != null) {

			if (audioService != null) {

				Intent intent = null;

				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing titleView makes the next updateSeekBar take the new track's title from
				// the player.
				titleView = null;

				if (!serviceBound) {

					// When no connection is up yet, the play intent doubles as a bind intent so
					// the seek bar is refreshed once onServiceConnected runs.
					bindRequested = true;
					// The same flag as onStart uses. The play intent doubles as the bind intent.
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

				} else {
					updateSeekBar();
				}

			}

		}

	}//playTrackAt

	/**
	 * Creates the adapter on first use, with this activity as both the click and the menu
	 * listener, and afterwards only swaps its playlist. It then scrolls to the row stored by
	 * savePlaybackPosition and may start the first track when a reload is pending.
	 */
	private void refreshTrackList() {

		if (trackRecycler != null) {

			if (trackRecycler.getAdapter() == null) {

				TrackListAdapter trackAdapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95204);
				trackRecycler.setAdapter(trackAdapter);

			} else {

				TrackListAdapter trackAdapter = (TrackListAdapter)trackRecycler.getAdapter();

				if (trackAdapter != null) {
					trackAdapter.setPlaylist(playlist);
				}

			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {

				// Reads the listIndex saved in onPause or before a refresh; with nothing saved the
				// list starts at row 0.
				int listIndex = settings.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}

			}//settings != null

			// A pending reload plays row 0 only when the player is idle, or paused on another
			// playlist; the flag is cleared whether or not playback starts.
			if (reloadPending && playlist != null && audioService != null) {

				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isIdle() || (audioService.isPaused() && !playlistLoaded)) {
					playTrackAt(0);
				}

				reloadPending = false;

			}

		}

	}

	//Context menu

	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_GET_TRACK_INFO = 6;

	private static final int MENU_CACHE_TRACK = 11;
	private static final int MENU_CACHE_TRACK_DONT_PLAY = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_TRACK = 14;
	private static final int MENU_PLAY_TRACK_STREAM = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;
	private static final int MENU_RESTART_TRACK = 18;
	private static final int MENU_DELETE_TRACK = 19;

	/**
	 * Each flag gates both the menu entry in onCreateTrackMenu and its handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Turns a RingtoneManager type into the localized label used in the error toasts of
	 * setTrackAsSound; any other type throws IllegalArgumentException, and the callers shown pass
	 * only the three handled constants.
	 */
	private String soundTypeName(int ringtoneType) {
		String typeName = null;

		switch (ringtoneType) {

			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	//Set selected audio file as ringtone

	private void setTrackAsSound(int position, int ringtoneType) {
		// Checks in order: mounted external storage, an existing playlist, a valid row, a
		// non-stream track, and for ringtones a phone radio; each failure shows a toast and stops.
		// On success SetRingtoneService receives the item, the playlist folder and the type, and
		// reports back through SetRingtoneReceiver.
		String storageState = Environment.getExternalStorageState();

		//Check if the external storage is mounted

		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {

			String description = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
			Toast.makeText(this, description, Toast.LENGTH_LONG).show();

			return;
		}

		//Get the selected item and check if it's streaming audio

		AudioItem track = null;

		if (playlist != null) {

			if (playlist.isValidIndex(position)) {
				track = playlist.getItem(position);
			}

			if (track != null) {

				if (track.streamType.isStream()) {

					String description = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
					Toast.makeText(this, description, Toast.LENGTH_LONG).show();

				} else {

					// Only ringtones are refused on devices that isOnCellular reports as having no
					// phone radio; notification and alarm sounds skip this check.
					if(ringtoneType == RingtoneManager.TYPE_RINGTONE && !isOnCellular()) {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					} else {

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fennorex.dabkalibanaisewithout.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.fennorex.dabkalibanaisewithout.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fennorex.dabkalibanaisewithout.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);

					}

				}

			} else {

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

			}

		} else {

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		}

	}//setTrackAsSound

	//Track info

	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * True while the info dialog is open; it is saved across recreation and cleared by the
	 * dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog; new info resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * Texts for the info dialog, set by showTrackInfo or by the file loader's callback and saved
	 * in the instance state; empty or null fields hide their rows.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingTrack is the track whose info is being fetched and pendingTask the task fetching it;
	 * both are cleared when a result arrives or the progress dialog is cancelled. pendingTrack is
	 * saved as GettingTrackInfo so a fetch can be set up again after recreation.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	/**
	 * Source of the last stream whose status fetch reported code -3 or -1; isNewHtml compares
	 * against it, and it is kept in the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the pending fetch, then on the handler's thread drops the progress dialog, fills the
	 * info fields from the track and any Shoutcast data, and shows the info dialog. Posting to the
	 * handler lets the task callback call this method from any thread.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {

		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public final void run() {

					removeDialog(DIALOG_PROGRESS);

					//Extract track info

					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {

						// Stream data is used only when present and not the ShoutcastInfo.empty()
						// object, compared by reference. A current song is added under the station
						// title after a blank line, and the Shoutcast text is five lines: status,
						// current and unique listeners, peak, maximum, and bitrate.
						String lineSeparator = System.getProperty("line.separator");


						if (shoutcastInfo.getCurrentSong().length() > 0) {
							trackInfoTitle = track.title + lineSeparator + lineSeparator + shoutcastInfo.getCurrentSong();
						} else {
							trackInfoTitle = track.title;
						}

						// Any nonzero status counts as online.
						String statusText = shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

						trackInfoShoutcast =
						statusText + lineSeparator +
						getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
						getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
						getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
						getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

					} else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}

					// Stream data carries no artist, album or year, so those rows are hidden when
					// the dialog is prepared.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					//Show track info

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

				}

			});

		}

	}//showTrackInfo

	/**
	 * True for a non-null source that differs from the last failed one; after source S fails with
	 * code -1, a second request for S shows the dialog at once with empty stream data instead of
	 * fetching again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Category reported through getActivityTypeForAnalytics.
	 */
	private static final String EVENT_CATEGORY = "Audio";

	//Track list listeners

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row already removed from the adapter, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Rows outside the playlist get no entries at all; the track-info entry needs an actual
		// item, while the sound and share entries depend only on their flags.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {

				AudioItem selectedTrack = playlist.getItem(position);

				if (selectedTrack != null) {

					menu.setHeaderTitle(selectedTrack.title);
					menu.add(MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is offered only on devices with a phone radio, matching the
				// check in setTrackAsSound.
				if (ringtoneEnabled && isOnCellular()) {
					menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}

				// Cache actions, each on the rows where it acts.
				if (selectedTrack != null && cacheService != null) {

					// At most one group of cache actions appears: restart and delete for a
					// downloaded file, cancel while it is downloading, or the two download choices
					// for a remote non-stream track.
					CacheItem cacheItem = cacheService.getItem(selectedTrack.source);

					if (cacheItem.downloaded) {
						menu.add(MENU_RESTART_TRACK, position, 0, R.string.audio_context_menu_restart);
						menu.add(MENU_DELETE_TRACK, position, 0, R.string.audio_context_menu_delete);
					} else if (cacheItem.status == CacheItem.Status.DOWNLOADING) {
						menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					} else if (selectedTrack.isRemote() && !selectedTrack.streamType.isStream()) {
						menu.add(MENU_CACHE_TRACK, position, 0, R.string.audio_context_menu_download);
						menu.add(MENU_CACHE_TRACK_DONT_PLAY, position, 0, R.string.audio_context_menu_download_only);
					}

				}

			}
		}
	}

	/**
	 * Replaces the refresh action with a spinner; before the options menu exists refreshItem is
	 * null, so progressPending records the request and onCreateOptionsMenu shows the spinner
	 * later.
	 */
	private void showProgressIndicator() {
		if (refreshItem != null) {

			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;

		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu, so a spinner requested earlier is not shown
	 * later.
	 */
	private void hideProgressIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * Asks the playlist manager to build the playlist from the resource arrays and save it to the
	 * JSON file; the answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner
	 * stays up until then.
	 */
	private void expandPlaylist() {

		//Get Playlist Manager service to expand the audio files and
		//build the playlist

		Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95204_PlaylistManager.class);
		// The id must equal the one used in onCreate. Otherwise isSamePlaylist checks against the
		// service playlist would treat the expanded and the resource-built playlists as different.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.storageKey = "Audio95204" + "/playlist_529095_550641_95204";

		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The new playlist is handed to the manager through a static setter; the intent carries
		// only resource ids, the file name and the save flag.
		Audio95204_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95204_track_files);

		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95204_track_titles);


		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95204_track_descriptions);


		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95204_track_types);

		// The same file name is used by savePlaylist and loadPlaylistFile, so the expanded
		// playlist saved here is the one later loaded.
		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME", "Audio95204_playlist.json");

		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showProgressIndicator();

	}

	/**
	 * Hands the current playlist to the manager the same static way and asks it to write the JSON
	 * file; the PLAYLIST_SAVED answer is received but triggers nothing.
	 */
	private void savePlaylist() {

		//Get Playlist Manager service to save the current playlist

		Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.action.SAVE", null, this, Audio95204_PlaylistManager.class);
		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME", "Audio95204_playlist.json");

		Audio95204_PlaylistManager.setPlaylist(playlist);

		startService(intent);

	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		// Modes live in a named preferences file rather than this activity's own preferences, so
		// they are read from the same store by onCreate, the manager callbacks and the menus; with
		// no stored value the mode is OFF.
		SharedPreferences settings = getSharedPreferences("com.fennorex.dabkalibanaisewithout.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the player and the playlist, updates the icon, stores the name with a
	 * synchronous commit, and shows feedback as a toast only when it is non-empty; the options
	 * menu passes null for no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.fennorex.dabkalibanaisewithout.AudioActivity", MODE_PRIVATE);
		if (settings != null) {

			SharedPreferences.Editor settingsEditor = settings.edit();

			if (settingsEditor != null) {
				settingsEditor.putString(REPEAT_MODE_KEY, mode.name());
				settingsEditor.commit();
			}

		}

		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}

	}//setRepeatMode

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		// Stored under SHUFFLE_MODE_KEY in the same named file as the repeat mode; with no stored
		// value the mode is SEQUENTIAL.
		SharedPreferences settings = getSharedPreferences("com.fennorex.dabkalibanaisewithout.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {

			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else mode = Playlist.ShuffleMode.SEQUENTIAL;
			
		}

		return mode;
	}

	/**
	 * Switching to SHUFFLE reorders the local playlist and then the player's playlist, but the
	 * player's is skipped when hasSameTracks says it matches the local one, so it is not reordered
	 * a second time. Switching back only stores the mode; no reordering call is made here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {

		Playlist newPlaylist = null;

		if (playlist != null) {

			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}

		}

		if (audioService != null) {
			newPlaylist = audioService.getPlaylist();
		}

		if (newPlaylist != null) {

			newPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !newPlaylist.hasSameTracks(playlist) : true)) {
				newPlaylist.shuffle();
			}

		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.fennorex.dabkalibanaisewithout.AudioActivity", MODE_PRIVATE);
		if (settings != null) {

			SharedPreferences.Editor settingsEditor = settings.edit();

			if (settingsEditor != null) {
				settingsEditor.putString(SHUFFLE_MODE_KEY, mode.name());
				settingsEditor.commit();
			}

		}

		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}

	}//setShuffleMode

	//Show the stored shuffle and repeat modes on the indicators

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
	 * -1, together with the playlist's player state and current index, in this activity's own
	 * preferences; refreshTrackList scrolls back to that row.
	 */
	private void savePlaybackPosition() {

		if (layoutManager != null) {

			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor settingsEditor = null;

			if (settings != null) {

				settingsEditor = settings.edit();

				if (settingsEditor != null) {

					settingsEditor.putInt("listIndex", listIndex);

					if (playlist != null) {
						settingsEditor.putString("playerState", playlist.playerState.name());
						settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					settingsEditor.commit();

				}

			}

		}

	}

	/**
	 * Most player UI updates, the receiver's filter and the prev and next routing depend on this
	 * check.
	 */
	private boolean isPlaylistPlaying() {

		//True if the player is bound to this activity's playlist

		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	//Player controls

	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Shows pause only when forPlaylist is true and the player holds this playlist; otherwise play
	 * is shown. The buttons are looked up once and kept.
	 */
	private void updatePlayPauseButtons(boolean forPlaylist) {

		boolean playlistPlaying = forPlaylist && isPlaylistPlaying();

		if (playButton == null) {
			playButton =(ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(playlistPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton =(ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playlistPlaying ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active color; unknown values are treated like OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView =(ImageView)findViewById(R.id.indicator_repeat);

		if (repeatView != null) {

			switch (mode) {

				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatView.setColorFilter(primaryColor);
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;

			}

		}

	}//updateRepeatIndicator

	/**
	 * SHUFFLE only recolors, keeping whatever drawable the button has; the other modes reset the
	 * shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleView =(ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {

			switch (mode) {

				case SHUFFLE:
					shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

			}

		}


	}//updateShuffleIndicator

	/**
	 * Each is null while unregistered; onStart and onStop use that as the registration test.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Kept so onStop can cancel the running sync task.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Cleared in onCreate and after use; when set, the first row is played once the player and
	 * playlist are both ready.
	 */
	private boolean reloadPending;

	//Hand the loaded playlist to the player, keeping its current track

	private void syncServicePlaylist(Playlist newPlaylist) {

		// Callers assign the playlist field before calling, so playlist and newPlaylist are the
		// same object here. When the player already has a playlist that is the same one, its
		// current track is carried over; a different playlist returns early and the player keeps
		// it. A player with no playlist simply takes the new one.
		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.verify();

				if (!servicePlaylist.matches(playlist)) {

					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The player's own index is kept when it still points at the item being
					// played; otherwise the playing item is looked up in the new playlist, first
					// by item and then by source. For example, a track at index 2 before reloading
					// and at index 5 afterwards becomes index 5.
					int currentIndex = servicePlaylist.getCurrentIndex();

					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

						AudioItem track = audioService.getCurrentItem();

						if (track != null) {

							currentIndex = newPlaylist.indexOf(track);

							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfSource(track.source);
							}

						} else {
							currentIndex = -1;
						}

					}

					//Make the playing track the current one

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}

				}

				//Restore the currently playing state

				newPlaylist.playerState = audioService.getPlaybackState();

			}

			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;

		}

	}//syncServicePlaylist

	/**
	 * Pairs with the download menu's intent fallback, which sets AUTOPLAY; a finished download
	 * with that flag plays its row, and sources not in the playlist give -1 and are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A download asked for with AUTOPLAY plays its row once it is in the cache.
			if (playlist != null && intent.getBooleanExtra("com.fennorex.dabkalibanaisewithout.extra.AUTOPLAY", false)) {
				int index = playlist.indexOfSource(intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI"));
				if (index >= 0) {
					playTrackAt(index);
				}
			}

		}

	}//AudioCacheServiceReceiver

	/**
	 * Receives the playlist manager's answers: a loaded or expanded playlist replaces the local
	 * one, a missing file starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the playlist field is replaced: the player takes the new playlist
				// only when it is bound and holds nothing or the old version of this playlist.
				boolean attachToService = true;

				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					attachToService = false;
				}

				// The stored modes are stamped onto the loaded playlist, so the preferences win
				// over whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio95204_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();
					// Written back straight away so the file carries the applied modes.
					savePlaylist();

					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateSeekBar();

					// A player paused on this playlist resumes the blinking time display.
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

				}

			} else if ("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is built from the resource arrays
				// instead.
				expandPlaylist();

			} else if ("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean attachToService = true;

				// Same attach rule as for a loaded playlist; no save is started here because the
				// expansion request already asked for one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					attachToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio95204_PlaylistManager.getPlaylist();

				if (expandedPlaylist != null) {

					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();

					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

				}

				// Hidden even when no playlist came back, so the spinner never outlives the
				// request.
				hideProgressIndicator();

			} else if ("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status arrives as an enum name; only ERROR_EXPANDING changes anything, and
				// valueOf throws for a name PlaylistStatus does not define.
				String statusKey = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.STATUS");

				if (statusKey != null) {

					PlaylistStatus statusCode = PlaylistStatus.valueOf(statusKey);

					switch (statusCode) {

						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;

						default:
							break;

					}//switch

				}

			}

		}//onReceive

	}//PlaylistManagerReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.fennorex.dabkalibanaisewithout.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.fennorex.dabkalibanaisewithout.SetRingtoneService.ERROR".equals(action)) {

			}

		}//onReceive

	}//SetRingtoneReceiver

	/**
	 * Every broadcast is ignored unless the player holds this screen's playlist, so playback
	 * started from another screen does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if(isPlaylistPlaying()) {

				if ("com.fennorex.dabkalibanaisewithout.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.STATE");

					// The state arrives as an enum name. Preparing shows the new title with a
					// zeroed bar, Stopped resets the bar and clears a title other than no_track,
					// Playing restarts the progress updates and Paused starts the blinking time.
					switch (AudioService.PlaybackState.valueOf(stateName)) {

						case Preparing:

							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}

							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");

							break;

						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();

							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();

							break;

						default:
							break;

					}

					// Any state change redraws every row so their indicators follow the player.
					RecyclerView.Adapter adapter = trackRecycler.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.fennorex.dabkalibanaisewithout.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {

						// The position uses the same unit as the bar's maximum, which
						// updateSeekBar takes from getDuration; a missing extra reads as 0.
						int msec = intent.getIntExtra("com.fennorex.dabkalibanaisewithout.extra.SEEK_POSITION", 0);

						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.format(msec));

					}

				} else if ("com.fennorex.dabkalibanaisewithout.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String remoteTitle = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.NOW_PLAYING_TEXT");

					// An empty text shows the no_track label; while the player is stopped, a
					// non-empty text is blanked unless the title already reads no_track.
					if (remoteTitle == null || remoteTitle.length() == 0) {
						remoteTitle = getString(R.string.no_track);

					} else {

						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							remoteTitle = "";
						}

					}

					setTrackTitle(remoteTitle);

				} else if ("com.fennorex.dabkalibanaisewithout.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.fennorex.dabkalibanaisewithout.broadcast.ERROR".equals(action)) {
					// Player errors are shown in the title area rather than as a toast.
					String errorMessage = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}

				}//ERROR

			}

		}//onReceive

	}//AudioServiceReceiver

	/**
	 * The view is looked up on first use and kept until the activity goes.
	 */
	private void setCurrentTime(String currentTime) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}

	}

	/**
	 * statusText mirrors the shown title; it is saved in the instance state and compared with
	 * no_track by the receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}

	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}

	}

	/**
	 * Looks the bar up again on every call because onStop drops it. It is enabled only when the
	 * player holds this playlist; once the track is prepared the maximum, position, both time
	 * labels and, if needed, the title come from the player, and the progress runnable is posted
	 * while playing. Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar =(SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int pos = audioService.getPosition();

					// The player reports -1 when it has no position, shown as 0 and 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));

					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else setTotalTime("0:00");

					if (audioService.isPlaying()) {
						// Starts the once-a-second polling done by progressUpdater, which keeps
						// re-posting itself while the player plays.
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only drags by the user seek; progress set by the receiver or the updater
						// arrives with fromUser false, so it never loops back into seekTo. The
						// time label follows the drag even when the player holds another playlist.
						if (fromUser && audioService != null) {

							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Play or pause follows whether the player is playing right now.
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}

		} //seekBar != null

	}//updateSeekBar

	/**
	 * Zeroes the bar and the current time without touching the maximum or the total time.
	 */
	private void resetSeekBar() {

		if (seekBar == null) {
			seekBar =(SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");

	}

	/**
	 * Polls the player's position once a second and re-posts itself only while it plays, so
	 * pausing or stopping ends the loop; a null seekBar after onStop also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {

					final int INVALID_POSITION = -1;

					int pos = audioService.getPosition();

					if (pos != INVALID_POSITION) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				}
			}

		}
	};

	@Override
	protected void onUserLeaveHint() {
	}

	//Indicators

	private boolean blinkVisible = false;
	/**
	 * Each value is used three ways: as the sound type passed between the ringtone methods, as the
	 * permission request code, and as the switch key that maps back to a RingtoneManager type.
	 */
	private final static int REQUEST_PERMISSION_WRITE_STORAGE_RINGTONE = 1;
	private final static int REQUEST_PERMISSION_WRITE_STORAGE_NOTIFICATION = 2;
	private final static int REQUEST_PERMISSION_WRITE_STORAGE_ALARM = 3;

	/**
	 * Row and sound type kept across permission dialogs and the settings screen; -1 means nothing
	 * is pending, and each path that ends the flow resets both.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Without storage write permission it either shows a rationale dialog or asks directly, and
	 * the answer arrives in onRequestPermissionsResult; with permission granted it sets the sound
	 * for the pending row at once and clears the pending values.
	 */
	private void saveTrackAsSound(int soundType, int trackIndex) {

		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

			//Should we show an explanation?

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String feedback = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int button) {

						switch (button) {

					        case DialogInterface.BUTTON_POSITIVE:
					            // pendingSoundType doubles as the request code, so
					            // onRequestPermissionsResult knows which sound type was asked for.
					            ActivityCompat.requestPermissions(Audio95204.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:
					            pendingSoundType = -1;
								pendingTrackIndex = -1;
					            break;

					        default:
					            pendingSoundType = -1;
								pendingTrackIndex = -1;
					            break;
					    }

					}

				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}

				};

				showChoiceDialog(feedback, clickListener, cancelListener);

			} else {

				//No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);

			}

		} else {

			//Permission has already been granted

			switch (soundType) {

				// For example, a granted request for the ringtone type on row 3 calls
				// setTrackAsSound(3, TYPE_RINGTONE).
				case REQUEST_PERMISSION_WRITE_STORAGE_RINGTONE:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_PERMISSION_WRITE_STORAGE_NOTIFICATION:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_PERMISSION_WRITE_STORAGE_ALARM:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;

			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;

		}//checkSelfPermission

	}//saveTrackAsSound

	private boolean canWriteSettings() {

		//Check the WRITE_SETTINGS permission if necessary (Marshmallow+)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Below API 23 no check is made and writing is assumed allowed.
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Records the pending request and asks whether to open the system screen for changing system
	 * settings; after that screen returns, onActivityResult checks again and continues through
	 * saveTrackAsSound.
	 */
	private void requestWriteSettingsThenSave(int soundType, int trackIndex) {

		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		String feedback = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int button) {

				switch (button) {

			        case DialogInterface.BUTTON_POSITIVE:
			        	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the settings page for this application's own package, identified
						// by the package uri.
						intent.setData(Uri.parse("package:com.fennorex.dabkalibanaisewithout"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            pendingSoundType = -1;
						pendingTrackIndex = -1;
			            break;

			        default:
			            pendingSoundType = -1;
						pendingTrackIndex = -1;
			            break;
			    }

			}

		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}

		};

		showChoiceDialog(feedback, clickListener, cancelListener);

	}//requestWriteSettingsThenSave

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant;
	 * dismissing with back goes to the cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The grant is read again from canWriteSettings; resultCode is not consulted. A grant
		// resumes the pending save, and a refusal clears it.
		if (requestCode == REQUEST_WRITE_SETTINGS) {

			if (canWriteSettings()) {

				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					saveTrackAsSound(pendingSoundType, pendingTrackIndex);
				}

			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// The request code equals the sound type sent with the request; only the first grant
		// result is checked, and the pending values are cleared afterwards whether or not
		// permission was given.
		switch (requestCode) {

			case REQUEST_PERMISSION_WRITE_STORAGE_RINGTONE:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case REQUEST_PERMISSION_WRITE_STORAGE_NOTIFICATION:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case REQUEST_PERMISSION_WRITE_STORAGE_ALARM:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;

	}

	//Return true if the device has a phone radio or if unable to obtain the telephony service

	private boolean isOnCellular() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The refresh action item, or null before the menu exists or when refresh was removed from it.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;

	//Cache service

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private OnStatusChangeListener cacheListener;

	/**
	 * Connection to the cache service; each connection loads this screen's cache file and starts a
	 * fresh sync pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		//Called when the connection with the service is established

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			//Associate the cache with the current activity
			cacheService.loadCache("Audio95204_cache.dat");

			//Bring the cache states in line with the playlist and the player

			cacheTask = new CacheSyncTask();
			// owner must be set before execute, since the task reads everything through it.
			cacheTask.owner = Audio95204.this;
			cacheTask.execute();
		}

		//Called when the connection with the service disconnects unexpectedly

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flags are reset; cacheService keeps its reference until onStop nulls it.
			cacheBound = false;
			cacheListener = null;
		}

	};

	//Blinking of the current time while paused

	private BlinkHandler blinker =
	new BlinkHandler(
	new Runnable() {

			@Override
			public final void run() {

				// Does nothing until currentTimeView has been found, so blinking only affects a
				// time label already shown once.
				if (currentTimeView != null) {

					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);

					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
			}

	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops only once the time view exists, and then forces it visible so a pause does not leave
	 * the time hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	/**
	 * Starting values only; applyColorScheme in onCreate and again on the toolbar swatch sets both
	 * colors before the controls are tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Last toolbar color reported by onToolbarSwatchReady, also used as the control strip's
	 * background.
	 */
	private int toolbarColor;
	private String statusText;

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_CATEGORY;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		//false because the swatch color is handled differently for this activity

		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is checked through the shared static ParentChecker with the material style
		// name.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created while the activity is constructed on the main thread, so task results posted through
	 * it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Page id from AppUtils, used to fetch the page title when share text has nothing else to say.
	 */
	int pageId = -1;
	private int displayRotation = -1;
	private boolean retainedInstance;
	private static boolean firstLaunch = true;
	/**
	 * One toast reused for all feedback, so quick taps replace its text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the player controls, wires every button to onClick, sets up the recycler, restores
	 * saved state and then either asks the manager for the playlist or builds it straight from the
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio95204_activity_title);

		//Inflate the music controls

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (controlsStub != null) {

			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated controls keep the id their own layout gives
			// them.
			controlsStub.setInflatedId(-1);

			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}

		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleModeButton != null) {
			shuffleModeButton.setOnClickListener(this);
		}

		ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatModeButton != null) {
			repeatModeButton.setOnClickListener(this);
		}

		trackRecycler = (RecyclerView)findViewById(R.id.recycler);
		// Row sizes never change the recycler's size, which lets RecyclerView skip a relayout when
		// rows change.
		trackRecycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackRecycler.setLayoutManager(layoutManager);

		if (pageId == -1) {
			pageId = AppUtils.getPageId(this);
		}

		//Restore the saved state

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {

			// A restore is treated as restoring track info when either a fetch was pending or the
			// info dialog was open; it then asks for a playlist file of any age instead of a day
			// old.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrack != null ? true : wasShowingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is shown at once, before the player connects.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			restoringTrackInfo = false;
		}

		reloadPending = false;

		//Load or build the playlist

		if (!Audio95204_PlaylistManager.isLoading(this)) {

			// With the manager idle, an expandable playlist is loaded from its saved JSON file,
			// accepting a file up to 86400000 ms, which is 24 hours, old, or with a max age of 0
			// while track info is being restored; otherwise the playlist is built from the
			// resource arrays and shown right away.
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audio95204_track_types, R.array.Audio95204_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;
				// Expandable playlists get the refresh action, which re-runs the expansion.
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);

			} else {

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio95204/playlist_529095_550641_95204";

				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio95204_track_files,
						R.array.Audio95204_track_titles,
						R.array.Audio95204_track_descriptions,
						R.array.Audio95204_track_types);

				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();

				// The storage key matches the one expandPlaylist sets, so both ways of building
				// yield a playlist isSamePlaylist treats as the same.
				playlist = resourceBuilder.build();
				refreshTrackList();

			}

		} else {

			if (savedInstanceState == null) {
				// While the manager is busy, a fresh start only recomputes both flags from the
				// resources; a restore keeps the saved ones, and the manager's broadcast delivers
				// the playlist later.
				needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Audio95204_track_types, R.array.Audio95204_track_files);
			}

			if (Audio95204_PlaylistManager.isExpanding(this)) {
				// A running expansion shows the spinner at once, or as soon as the menu exists.
				showProgressIndicator();
			}

		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null) {
			// The display rotation is recorded at creation.
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 asks applyColorScheme for the theme's colors until the toolbar swatch reports a tint.
		applyColorScheme(-1);

	}//onCreate

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position on every pause so refreshTrackList can scroll back later.
		savePlaybackPosition();

		retainedInstance = false;

	}//onPause

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable playlists are reloaded on restart: after an expansion it is expanded again,
	 * and after a save the file is loaded again with the 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdController.resume();

			PlaylistStatus playlistStatus = Audio95204_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}


		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//Cancel loading task

		if (pendingTask != null) {

			// The running info task is cancelled so it does not post into a destroyed activity.
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrack = null;

		audioService = null;

		// Stops the blink loop from touching the time view after destroy.
		if (blinker != null) blinker.stop();

	}//onDestroy

	/**
	 * Stores the info-dialog texts, the pending fetch, the last failed stream, the spinner and
	 * refresh flags and the title; the same keys, including LastBad7Html, are read back in
	 * onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		//

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {

			View scrollerView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollerView != null) {
				trackInfoScrollY = scrollerView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}

		//

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		//

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared again in onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Whether the refresh action stays in the options menu; true for expandable playlists, and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is kept as an always-visible action with the share icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {

			MenuItem shareAction = menu.findItem(R.id.share);

			if (shareAction != null) {

				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}

			}

		} else {
			menu.removeItem(R.id.share);
		}

		// Keeps the refresh item only for expandable playlists and shows a spinner that was
		// requested before the menu existed.
		if (needRefreshAction) {

			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showProgressIndicator();
			}

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	private boolean shareMenuEnabled = true;

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes, so the menu
	 * reflects changes made through the control buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		//Shuffle mode (checkable)

		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenu != null) {

			SubMenu shuffleOptions = shuffleMenu.getSubMenu();

			if (shuffleOptions != null) {

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int optionId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem option = shuffleOptions.findItem(optionId);

				if (option != null) {
					option.setChecked(true);
				}

			}

		}//shuffleMenu != null

		//Repeat mode (checkable)

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

		if (repeatMenu != null) {

			SubMenu repeatOptions = repeatMenu.getSubMenu();

			if (repeatOptions != null) {

				int optionId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {

					case OFF:
						optionId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						optionId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						optionId = R.id.repeat_mode_all;
						break;

					default:
						optionId = R.id.repeat_mode_off;
						break;

				}

				MenuItem repeatOption = repeatOptions.findItem(optionId);

				if (repeatOption != null) {
					repeatOption.setChecked(true);
				}

			}

		}//repeatMenu != null

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch(item.getItemId()) {

			case R.id.share:
				
				String sharedText = "";
				
				// Share text comes, in order, from the prepared player's title plus the track's
				// source when it has an extra, then from the playlist's current track, and last
				// from the page title.
				if (audioService != null && audioService.isPrepared()) {
					
					String localTitle = audioService.getTrackTitle();
					
					if (localTitle != null && localTitle.length() > 0 && !localTitle.equals(getString(R.string.no_track))) {
						
						sharedText = getString(R.string.listening_to, localTitle);
						
					}
					
					AudioItem remoteTrack = audioService.getCurrentItem();
					
					if (remoteTrack != null && remoteTrack.hasExtra()) {
						
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						
						sharedText += remoteTrack.source;
						
					}
						
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					
					sharedText = describeTrack(playlist.getCurrentItem());
					
				}
				
				// Nothing to describe, such as no prepared track and no current index, falls back
				// to naming the page.
				if (sharedText.length() == 0)  {
					
					String brand = AppUtils.getPageTitle(this, pageId);
					sharedText =  getString(R.string.listening_to, brand);
					
				}
				
				Intent sharedIntent = new Intent(Intent.ACTION_SEND);
				sharedIntent.setType("text/plain");
				sharedIntent.putExtra(Intent.EXTRA_TEXT, sharedText);

				startActivity(sharedIntent);
				handled = true;

				break;

			case R.id.stop:
				
				if (audioService != null) {
					// Sends the stop action to whatever the player is playing, even another
					// screen's playlist.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				handled = true;
				
				break;

			case R.id.refresh:
				// The list position is saved first so refreshTrackList can return to it after the
				// expansion.
				savePlaybackPosition();
				expandPlaylist();

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// Shuffle items leave handled false, so the superclass also sees them.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;

				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;

				break;

			case R.id.repeat_mode_off:

				// Repeat items do nothing and count as unhandled while no playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			case R.id.goto_current_track:

				// Always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;

				break;

			default:;

		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the listening_to text from title, album, artist and year, appending the source when
	 * the item has an extra; a track with no title uses its source alone. For example, title T,
	 * album A and artist R with no year give T (A, R).
	 */
	private String describeTrack(AudioItem track) {
		String trackDescription = "";

		if (track != null) {

			String trackTitle = track.title;

			if (trackTitle != null && trackTitle.length() > 0) {

				trackDescription = trackTitle;

				String trackAlbum = track.album;
				String trackArtist = track.artist;
				String trackYear = track.year;

				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {

					trackDescription += " (";

					if (hasAlbum) {

						trackDescription += trackAlbum;

						if (hasArtist) {
							trackDescription += ", ";
							trackDescription += trackArtist;
						}

						if (hasYear) {
							trackDescription += ", ";
							trackDescription += trackYear;
						}

					} else if (hasArtist) {

						trackDescription += trackArtist;

						if (hasYear) {
							trackDescription += ", ";
							trackDescription += trackYear;
						}

					} else if (hasYear) {
						trackDescription += trackYear;
					}

					trackDescription += ")";

				}

				if (track.hasExtra()) {

					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}

					trackDescription += track.source;

				}

			} else {

				String trackUrl = track.source;

				if (trackUrl != null && trackUrl.length() > 0) {
					trackDescription = track.source;
				}

			}

		}

		String message = getString(R.string.listening_to, trackDescription);

		return message;
	}//describeTrack

	/**
	 * Asks the playlist manager to load the JSON file in the background; maxAge is in
	 * milliseconds, and the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAge) {

		//Get the Playlist Manager service to load the playlist in the background

		Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.action.LOAD", null, this, Audio95204_PlaylistManager.class);

		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME", "Audio95204_playlist.json");
		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);

	}

	/**
	 * For the info dialog it copies the stored texts into its views; for the progress dialog it
	 * starts the background fetch for pendingTrack, or dismisses itself when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

	    super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {

			// trackInfoView is inflated in onCreateDialog; each block below shows heading, divider
			// and text when its field is non-empty and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {

				//Prepare metadata

				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {

					// A null or empty title shows the track_has_no_title label.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}

				}

				//

				TextView metadataText = null;
				View metadataHeading = null;
				View metadataLine = null;

				metadataHeading = trackInfoView.findViewById(R.id.artist_heading);
				metadataLine = trackInfoView.findViewById(R.id.artist_line);

				metadataText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (metadataHeading != null) {
						metadataHeading.setVisibility(View.VISIBLE);
					}

					if (metadataLine != null) {
						metadataLine.setVisibility(View.VISIBLE);
					}

					if (metadataText != null) {
						metadataText.setText(trackInfoArtist);
						metadataText.setVisibility(View.VISIBLE);
					}

				} else {

					if (metadataHeading != null) {
						metadataHeading.setVisibility(View.GONE);
					}

					if (metadataLine != null) {
						metadataLine.setVisibility(View.GONE);
					}

					if (metadataText != null) {
						metadataText.setVisibility(View.GONE);
					}

				}

				//

				metadataHeading = trackInfoView.findViewById(R.id.album_heading);
				metadataLine = trackInfoView.findViewById(R.id.album_line);

				metadataText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if (metadataHeading != null)  {
						metadataHeading.setVisibility(View.VISIBLE);
					}

					if (metadataLine != null)  {
						metadataLine.setVisibility(View.VISIBLE);
					}

					if (metadataText != null)  {
						metadataText.setText(trackInfoAlbum);
						metadataText.setVisibility(View.VISIBLE);
					}

				} else {

					if (metadataHeading != null)  {
						metadataHeading.setVisibility(View.GONE);
					}

					if (metadataLine != null)  {
						metadataLine.setVisibility(View.GONE);
					}

					if (metadataText != null)  {
						metadataText.setVisibility(View.GONE);
					}

				}

				//

				metadataHeading = trackInfoView.findViewById(R.id.year_heading);
				metadataLine = trackInfoView.findViewById(R.id.year_line);

				metadataText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (metadataHeading != null) {
						metadataHeading.setVisibility(View.VISIBLE);
					}

					if (metadataLine != null) {
						metadataLine.setVisibility(View.VISIBLE);
					}

					if (metadataText != null) {
						metadataText.setText(trackInfoYear);
						metadataText.setVisibility(View.VISIBLE);
					}

				} else {

					if (metadataHeading != null) {
						metadataHeading.setVisibility(View.GONE);
					}

					if (metadataLine != null) {
						metadataLine.setVisibility(View.GONE);
					}

					if (metadataText != null) {
						metadataText.setVisibility(View.GONE);
					}

				}

				//

				metadataHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				metadataLine = trackInfoView.findViewById(R.id.shoutcast_line);

				metadataText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (metadataHeading != null) {
						metadataHeading.setVisibility(View.VISIBLE);
					}

					if (metadataLine != null) {
						metadataLine.setVisibility(View.VISIBLE);
					}

					if (metadataText != null) {
						metadataText.setText(trackInfoShoutcast);
						metadataText.setVisibility(View.VISIBLE);
					}

				} else {

					if (metadataHeading != null) {
						metadataHeading.setVisibility(View.GONE);
					}

					if (metadataLine != null) {
						metadataLine.setVisibility(View.GONE);
					}

					if (metadataText != null) {
						metadataText.setVisibility(View.GONE);
					}

				}

				//

				metadataHeading = trackInfoView.findViewById(R.id.description_heading);
				metadataLine = trackInfoView.findViewById(R.id.description_line);

				metadataText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					
					if (metadataHeading != null) {
						metadataHeading.setVisibility(View.VISIBLE);
					}
					
					if (metadataLine != null) {
						metadataLine.setVisibility(View.VISIBLE);
					}
					
					if (metadataText != null) {
						metadataText.setText(trackInfoDescription);
						metadataText.setVisibility(View.VISIBLE);
						
						// The stored scroll is applied in a posted runnable so it runs after the
						// new text has been laid out.
						final ScrollView scrollerView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollerView != null) {

							scrollerView.post(new Runnable() {
								@Override
								public final void run() {
									scrollerView.scrollTo(0, trackInfoScrollY);
								}
							});

						}

					}
					
				} else {
					
					if (metadataHeading != null) {
						metadataHeading.setVisibility(View.GONE);
					}
					
					if (metadataLine != null) {
						metadataLine.setVisibility(View.GONE);
					}
					
					if (metadataText != null) {
						metadataText.setVisibility(View.GONE);
					}
					
				}
				
			} //showingTrackInfo
			
		} else if (id == DIALOG_PROGRESS) {

			// Snapshot kept final for the callbacks, which run after this method returns.
			final AudioItem taskTrack = pendingTrack;

			if (taskTrack != null) {

				// Streams fetch Shoutcast metadata unless this source failed before, in which case
				// the dialog opens at once with empty stream data.
				if (taskTrack.streamType.isStream()) {

					if (isNewHtml(taskTrack.source)) {

						//Setup a background task to get the stream metadata

						pendingTrack = taskTrack;

						// onTrackInfo passes the result to showTrackInfo, which handles the thread
						// switch.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ItemCallback() {

							@Override
							public void onTrackInfo(ShoutcastInfo info) {
								showTrackInfo(taskTrack, info);
							}

							@Override
							public void onStatus(String source, int code) {
								// Codes -3 and -1 keep the stream's source in lastBadHtml, so its
								// failed status page is not asked for again.
								switch (code) {
									case -3:
									case -1:
										lastBadHtml = source;
										break;
									default:
										break;
								}
							}

						});

						pendingTask = remoteTask;
						remoteTask.execute(new String[] { taskTrack.source });


					} else showTrackInfo(taskTrack, ShoutcastInfo.empty());

				} else {

					pendingTrack = taskTrack;

					// Callback shared by the asset and URL loaders; a null trackInfo leaves
					// artist, album and year empty, so their rows are hidden.
					LoadListener listener = new LoadListener() {

						@Override
						public void onLoaded(TrackInfo trackInfo) {
							pendingTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_PROGRESS);

							trackInfoTitle = taskTrack.title;

							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = taskTrack.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}

					};

					//Execute task

					if (taskTrack.isAsset()) {

						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						pendingTask = assetTask;

						try {

							String assetFileName = taskTrack.source;
							String assetDirectory = playlist.folder;
							String assetUri = assetDirectory != null && !"".equals(assetDirectory) ? assetDirectory + "/" + assetFileName : assetFileName;

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetUri) });

						} catch (IOException e) {
							e.printStackTrace();

							// When the asset cannot be opened, the pending fetch is cleared and,
							// on the UI thread, the progress dialog is removed and an error toast
							// shown.
							pendingTask = null;
							pendingTrack = null;

							if (handler != null) {

								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS);
										Toast.makeText(Audio95204.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});

							}

						}

					} else {

						// Other non-stream tracks have their info read through a URL task.
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
						pendingTask = urlTask;
						urlTask.execute(new String[] { taskTrack.source });

					}

				}

			} else {

				// A progress dialog re-shown with no pending track is simply removed.
				if (handler != null) {

					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});

				}

			}

		}

	}//onPrepareDialog

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		if (id == DIALOG_TRACK_INFO) {

			// The info view is inflated once and kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			result = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					// OK and cancel both mark the dialog closed, so it is not restored after
					// recreation.
					showingTrackInfo = false;
	            }
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
	            }
			}).create();

		} else if (id == DIALOG_PROGRESS) {

			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			// Cancelling the progress dialog stops the running fetch and removes the dialog; with
			// no task running, nothing is done here.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {

					//Cancel the background task

					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;

						removeDialog(DIALOG_PROGRESS);
					}

	            }
			});

		} else {
			result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * Reads the row from the item id and the action from the group id, as set in
	 * onCreateTrackMenu. Each handled group consumes the selection even when its guards stop it
	 * from acting; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();

		if (position != -1) {

			switch (item.getGroupId()) {

				case MENU_RINGTONE:

					if (ringtoneEnabled) {

						// For example, choosing ringtone on row 3 calls saveTrackAsSound with the
						// ringtone type for row 3 when writing settings is allowed, and otherwise
						// first asks the user to grant it.
						if (canWriteSettings()) {
							saveTrackAsSound(REQUEST_PERMISSION_WRITE_STORAGE_RINGTONE, position);
						} else requestWriteSettingsThenSave(REQUEST_PERMISSION_WRITE_STORAGE_RINGTONE, position);

					}

					break;

				case MENU_NOTIFICATION_SOUND:

					if (notificationEnabled) {

						if (canWriteSettings()) {
							saveTrackAsSound(REQUEST_PERMISSION_WRITE_STORAGE_NOTIFICATION, position);
						} else requestWriteSettingsThenSave(REQUEST_PERMISSION_WRITE_STORAGE_NOTIFICATION, position);

					}

					break;

				case MENU_ALARM_SOUND:

					if (alarmEnabled) {

						if (canWriteSettings()) {
							saveTrackAsSound(REQUEST_PERMISSION_WRITE_STORAGE_ALARM, position);
						} else requestWriteSettingsThenSave(REQUEST_PERMISSION_WRITE_STORAGE_ALARM, position);

					}

					break;

				case MENU_SHARE:

					if (shareEnabled) {

						Intent shareIntent = null;

						if (playlist != null) {

							AudioItem track = playlist.getItem(position);

							if (track != null) {

								// The share text for a row comes from describeTrack.
								String trackText = describeTrack(track);

								if (trackText.length() == 0) {
									String brand = AppUtils.getPageTitle(this, pageId);
									trackText =  getString(R.string.listening_to, brand);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

							} else {

								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}

						} else {

							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}

					}

					break;

				case MENU_GET_TRACK_INFO:

					if (playlist != null) {

						AudioItem track = playlist.getItem(position);

						if (track != null) {

							// The progress dialog's preparation reads pendingTrack to start the
							// fetch.
							pendingTrack = track;
							showDialog(DIALOG_PROGRESS);

						}

					}

					break;

				case MENU_PLAY_TRACK:
					playTrackAt(position);
					break;

				case MENU_PLAY_TRACK_STREAM:
					playTrackAt(position);
					break;

				case MENU_PAUSE_TRACK:

					if (audioService != null && playlist != null) {

						// Pause and stop act only when this playlist is in the player and the row
						// is playable, and then affect whatever the player is playing.
						boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(position);

						if (sameTrack) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}

					}

					break;

				case MENU_STOP_TRACK:

					if (audioService != null && playlist != null) {

						boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(position);

						if (sameTrack) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}

					}

					break;

				case MENU_RESTART_TRACK:

					if (audioService != null && playlist != null) {

						boolean handled = false;

						boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableIndex(position);

						// The player's own playlist rewinds to 0 and the stored progress is reset;
						// for other rows only the stored progress is reset, which needs a bound
						// cache service.
						if (sameTrack) {

							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getSource(position), 0);
							}

							handled = true;

						} else {

							if (cacheService != null) {

								cacheService.setProgress(playlist.getSource(position), 0);
								handled = true;
							}

						}

						if (handled) {

							// A handled restart redraws every row so progress displays update.
							RecyclerView.Adapter adapter = trackRecycler.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

						}

					}

					break;

				case MENU_CACHE_TRACK:

					if (playlist != null) {

						AudioItem selectedTrack = playlist.getItem(position);

						if (selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.streamType.isStream()) {

							if (cacheService != null) {
								// A bound cache downloads directly; without it the intent carries
								// AUTOPLAY true, and AudioCacheServiceReceiver plays the row when
								// the download finishes.
								cacheService.download(selectedTrack.source, false, true);

							} else {

								Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", selectedTrack.source);
								intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.AUTOPLAY", true);

								startService(intent);

							}

						}

					}

					break;

				case MENU_CACHE_TRACK_DONT_PLAY:

					if (playlist != null) {

						AudioItem selectedTrack = playlist.getItem(position);

						if (selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.streamType.isStream()) {

							if (cacheService != null) {
								// Same as the download above, but playback does not start on
								// completion.
								cacheService.download(selectedTrack.source, false, false);

							} else {

								Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", selectedTrack.source);
								intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.AUTOPLAY", false);

								startService(intent);

							}

						}

					}

					break;

				case MENU_DELETE_TRACK:

					if (playlist != null) {

						AudioItem selectedTrack = playlist.getItem(position);

						if (selectedTrack != null) {

							if (cacheService != null) {
								// Deleting works bound or not: directly, or through a DELETE
								// intent to the cache service.
								cacheService.deleteCachedFile(selectedTrack.source);

							} else {

								Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", selectedTrack.source);


								startService(intent);
							}

						}

					}

					break;

				case MENU_CANCEL_DOWNLOAD:

					// Cancelling a download has no intent fallback and needs a bound cache
					// service.
					if (playlist != null && cacheService != null) {

						AudioItem selectedTrack = playlist.getItem(position);

						if (selectedTrack != null) {

							cacheService.cancelDownload(selectedTrack.source);

						}

					}

					break;

				default:
					return super.onContextItemSelected(item);

			}//switch

			return true;

		}

		return super.onContextItemSelected(item);

	}//onContextItemSelected

	/**
	 * A toolbar color of -1 keeps the controls' background; the tint is always passed on, and -1
	 * there makes applyColorScheme use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {

		if (toolbarColor != -1) {

			this.toolbarColor = toolbarColor;

			LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);

			if (playerControls != null) {
				playerControls.setBackgroundColor(this.toolbarColor);
			}

		}

		applyColorScheme(tintColor);

	}

	/**
	 * activeColor comes from the tint, or from the toolbar theme when the tint is -1;
	 * inactiveColor comes from the theme with activeColor as its default. Controls get the active
	 * color, and the shuffle and repeat icons start inactive until updateModeIndicators recolors
	 * the active modes.
	 */
	private void applyColorScheme(int colorScheme) {

		//Set the color scheme for UI controls in the activity

		if (colorScheme == -1) {

			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getColorFromArray(ThemeUtils.obtainThemeArray(this, toolbarThemeId));
			}

		} else {
			activeColor = colorScheme;
		}

		inactiveColor = activeColor;

		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getColorFromArray(ThemeUtils.obtainThemeArray(this, toolbarThemeId), activeColor);
		}

		ImageView playView =(ImageView)findViewById(R.id.play);

		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView =(ImageView)findViewById(R.id.pause);

		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText =(TextView)findViewById(R.id.track_title);

		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}

		TextView timeView =(TextView)findViewById(R.id.time_current);

		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}

		ImageView prevView =(ImageView)findViewById(R.id.prev);

		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView =(ImageView)findViewById(R.id.next);

		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView =(ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView =(ImageView)findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		timeView =(TextView)findViewById(R.id.time_total);

		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}

	}

	/**
	 * Play gives the player this playlist and its current index; prev and next go to the player
	 * when it holds this playlist and otherwise only move the local current row; shuffle toggles,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View widget) {

		if (widget != null) {

			int id = widget.getId();

			//Handle button click

			if (id == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the play request asks for index 0.
					intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.PLAYER_TYPE", 0);

					startService(intent);

				}

			} else if (id == R.id.pause) {

				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.prev) {

				if (isPlaylistPlaying()) {

					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));

				} else {
					if (playlist != null) {
						// Only the highlighted current row moves; nothing plays until the user
						// presses play.
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = trackRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

				}

			} else if (id == R.id.next) {

				if (isPlaylistPlaying()) {

					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

				}

				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

				}

			} else if (id == R.id.indicator_shuffle) {

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

			} else if (id == R.id.indicator_repeat) {

				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;

				}

			}

		}//widget != null

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Empty or null messages are skipped; the shared toast is created once and its text replaced
	 * on each call.
	 */
	private void showToast(String message) {

		if (message != null && message.length() > 0) {

			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}

		}

	}

}//Audio95204
