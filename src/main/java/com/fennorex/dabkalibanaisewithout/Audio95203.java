/*
 * Runs a playlist screen: it builds or loads a track list, shows it in a RecyclerView, and sends
 * play, pause, seek, shuffle and repeat commands to a bound AudioService as intents, while
 * broadcasts from that service keep the controls in step. A second bound service,
 * AudioCacheService, keeps a download record per track; once it connects, CacheSyncTask brings
 * those records in line with the playlist and the player on a background thread. Playlists that
 * need expanding are loaded or expanded by Audio95203_PlaylistManager, which hands the result back
 * through its static current-playlist holder and a broadcast that PlaylistManagerReceiver applies.
 * Bindings and receivers are set up in onStart and released in onStop, so the service fields can
 * be null outside that window. Track-info dialogs and setting a track as a ringtone, notification
 * or alarm sound keep pending state that lasts through permission prompts and activity recreation.
 */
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

public class Audio95203 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
	/**
	 * Passed to the playlist manager as the file it loads the playlist from and saves it to.
	 */
	private static final String FILENAME_PLAYLIST = "Audio95203_playlist.json";
	/**
	 * Handed to the cache service's loadCache each time the cache binding connects.
	 */
	private static final String FILENAME_CACHE = "Audio95203_cache.dat";
	/**
	 * Set on both playlist builders in this class, so the resource-built list and the expanded
	 * list share one storage key.
	 */
	private static final String PLAYLIST_KEY = "Audio95203/playlist_529095_550641_95203";

	/**
	 * Shuffle and repeat modes live in this named preferences file. List position, current track
	 * and player state go to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.fennorex.dabkalibanaisewithout.AudioActivity";
	private static final String PREF_POSITION = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	/**
	 * Both modes are stored as enum names and read back with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Keys for the fields that onSaveInstanceState writes and onCreate reads back, so dialogs and
	 * status text survive recreation.
	 */
	private static final String BUNDLE_SHOWING_DIALOG = "ShowingTrackInfo";
	private static final String BUNDLE_LAST_HTML = "LastBad7Html";
	private static final String BUNDLE_PENDING_ITEM = "GettingTrackInfo";
	private static final String BUNDLE_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String BUNDLE_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_EXPANDED_PLAYLIST = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * Context menu group ids. onCreateTrackMenu puts the track position in each item's id, and
	 * onContextItemSelected switches on the group id. requestTrackAction is passed
	 * REQUEST_EXTERNAL_STORAGE_* codes but switches on these constants, so the values 1, 2 and 3
	 * in the two sets must stay equal.
	 */
	private static final int CONTEXT_MENU_INFO = 6;
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_CACHE_PLAY = 14;
	private static final int CONTEXT_MENU_CACHE_PLAY_FROM = 15;
	private static final int CONTEXT_MENU_CACHE_PAUSE = 16;
	private static final int CONTEXT_MENU_CACHE_STOP = 17;
	private static final int CONTEXT_MENU_CACHE_RESTART = 18;
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;

	/**
	 * Also used as the permission request codes, so onRequestPermissionsResult can tell which
	 * set-as action a grant belongs to.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_SET_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_SET_NOTIFICATION = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * pending action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstRun = true;

	/**
	 * Static, so every instance shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * The last text passed to setTrackTitle. It is saved in the bundle so the title line can be
	 * refilled after recreation.
	 */
	private String statusText;

	/**
	 * Taken from the binder when the playback connection is made, and cleared in onDestroy. Every
	 * use checks for null because commands can arrive before binding finishes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * First set from bindService's return value in onStart, then again on connection. onStop uses
	 * it to decide whether to unbind.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The track-info fields below are filled before DIALOG_TRACK_INFO is shown and read by
	 * onPrepareDialog. The bundle keeps them so the dialog can be filled again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog is up and is
	 * saved as a Parcelable, so onCreate can tell that a dialog must be restored.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the source of a stream whose status request failed, so isNewHtml can skip asking
	 * again. It is volatile so that a write from another thread is seen by the next read.
	 */
	volatile String lastHtml;
	/**
	 * True when the track resources need PlaylistManager expansion. It gates the refresh action,
	 * the save in onStop and the status check in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears the
	 * flag.
	 */
	private boolean pendingRestore;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that showProgress was called before the refresh menu item existed.
	 * onCreateOptionsMenu checks it and shows the spinner then.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * -1 means the page id has not been looked up yet. onCreate resolves it once.
	 */
	int pageId = -1;
	/**
	 * A set-as action waiting on a permission or the settings screen; -1 means none. Every path
	 * that completes or declines the action puts both fields back to -1.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	private StreamType streamType = StreamType.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * Starting colours, replaced by applyTint in onCreate and again when the toolbar swatch is
	 * ready.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	private ServiceHelper serviceHelper;
	/**
	 * bindRequested turns true as soon as bindService is called, before the connection arrives.
	 * onStart uses it to avoid binding twice, and onStop uses it to unbind a connection that is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Feature switches. Each one gates both the matching context menu entry and the action it
	 * runs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Each time blinkHandler runs this runnable, it flips the current-time label between visible
	 * and invisible. The handler is started while playback is paused, stopped on the other states,
	 * and stopped in onDestroy.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Display rotation taken in onCreate; it stays -1 when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Connection to the playback service. On connect it syncs controls, blink state, the shared
	 * playlist and the indicators, in that order.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Bound to the service; get its instance from the binder.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;
			updateControls();

			// If audio is paused, the time blinks.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHandler != null) blinkHandler.start();
			}

			// Check for a previous playlist.
			if ((playlist != null) && (audioService != null))
			{
				Playlist newPlaylist = audioService.getPlaylist();
				if ((newPlaylist == null) || (newPlaylist.size() == 0))
				{
					// No tracks in audio service's playlist, add the tracks to it.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(newPlaylist))
				{
					// From here on, index changes made in this activity act on the object the
					// service returned. The adapter is pointed at it too, so rows show that list's
					// state.
					playlist = newPlaylist;
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(newPlaylist);
				}

				if (pendingRestore)
				{
					playTrack(0);
					pendingRestore = false;
				}
			}

			// Indicators are redrawn after connecting, because their views and tints are ready by
			// now and the modes may have changed while unbound.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. loadCache must run before CacheSyncTask starts, because the
	 * task reads the cache records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Bound to the service; get its instance from the binder.
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;

			// Load the cache map.
			cacheService.loadCache(FILENAME_CACHE);

			// Bring the cache records in line with the playlist and the player.
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's fields directly, so the activity reference must be set
			// before execute.
			cacheSyncTask.activity = Audio95203.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			serviceHelper = null;
		}
	};

	/**
	 * Updates the seek bar and time label, then reposts itself every 1000 ms, but only while the
	 * service is playing. A pause ends the loop, and updateControls starts it again. A position of
	 * -1 means none: the bar gets -1 and the label "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ((audioService != null) && (seekBar != null))
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// Delay and run again.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Before API 23 (M), writing system settings needs no runtime consent, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Saves the requested action, asks the user to confirm, then opens the system write-settings
	 * screen for this package. onActivityResult resumes the action through requestTrackAction. Any
	 * answer other than OK, and a cancel, clear the pending state.
	 */
	private void requestWriteSettings(final int type, final int index)
	{
		pendingType = type;
		pendingTrack = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fennorex.dabkalibanaisewithout"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingTrack = -1;
						break;
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * Three paths. If storage permission is missing and a rationale is due, a confirm dialog comes
	 * first, then the request. If it is missing with no rationale, the request goes out directly.
	 * If it is granted, setAudioAs runs now. In the first two cases the pending values stay set so
	 * onRequestPermissionsResult can finish the action.
	 */
	private void requestTrackAction(final int type, final int index)
	{
		pendingType = type;
		pendingTrack = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Check if user previously denied permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType equals type here, so the request code tells
								// onRequestPermissionsResult which set-as action to run.
								ActivityCompat.requestPermissions(
									Audio95203.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrack = -1;
								break;
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrack = -1;
					}
				});
			}
			else
			{
				// Save permission has not been requested yet, so request it.
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type
				);
			}
		}
		else
		{
			// Permission is already available, request action.
			switch (type)
			{
				case CONTEXT_MENU_RINGTONE:
					setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION:
					setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM:
					setAudioAs(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The action completed synchronously, so nothing is left pending.
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Sends transport buttons to the service as intents, and cycles shuffle and repeat when their
	 * indicators are tapped.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Each Play press gives the service this activity's playlist, replacing
					// whatever it held. The start index is the playlist's current index, or 0 when
					// there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service is playing this playlist, it moves to the other track.
				// Otherwise only the local selection moves and the rows redraw, without starting
				// playback.
				if (isCurrentPlaying())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToPrevious();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						// Show error message.
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isCurrentPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						// Show error message.
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle has two states and each tap flips between them, with a toast naming the
				// new state.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming each new
				// mode.
				final Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode)
				{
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
		}
	}

	/**
	 * The item id is the track position set in onCreateTrackMenu, and the group id picks the
	 * action. An id of -1 means the item did not come from the track menu, so it goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		int index = item.getItemId();
		if (index != -1)
		{
			result = true;
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled)
					{
						// Without write-settings access, the request goes through
						// requestWriteSettings first. onActivityResult then calls
						// requestTrackAction, which adds the storage-permission step.
						if (canWriteSettings())
						{
							requestTrackAction(
								REQUEST_EXTERNAL_STORAGE_SET_RINGTONE,
								index
							);
						}
						else
						{
							requestWriteSettings(
								REQUEST_EXTERNAL_STORAGE_SET_RINGTONE,
								index
							);
						}
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestTrackAction(
								REQUEST_EXTERNAL_STORAGE_SET_NOTIFICATION,
								index
							);
						}
						else
						{
							requestWriteSettings(
								REQUEST_EXTERNAL_STORAGE_SET_NOTIFICATION,
								index
							);
						}
					}
					break;
				case CONTEXT_MENU_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestTrackAction(
								REQUEST_EXTERNAL_STORAGE_SET_ALARM_SOUND,
								index
							);
						}
						else
						{
							requestWriteSettings(
								REQUEST_EXTERNAL_STORAGE_SET_ALARM_SOUND,
								index
							);
						}
					}
					break;
				case CONTEXT_MENU_SHARE:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								// Share text is built from the chosen row's title, artist, album
								// and year. When the result is empty, the page title is used
								// instead.
								String text = getListeningText(audioItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppUtils.getPageTitle(this, pageId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								// Show error message.
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// Show error message.
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_MENU_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// pendingItem must be set before showDialog, because onPrepareDialog
							// for the progress dialog reads it to start the fetch.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_CACHE_DOWNLOAD:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						// Downloads are offered only for remote items that are not live streams.
						// With the cache service bound the call is direct; otherwise an intent
						// starts the service with the same source and autoplay flag. AUTOPLAY true
						// here means AudioCacheServiceReceiver plays the row once the download
						// finishes.
						if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.streamType.isStream()))
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.source, false, true);
							}
							else
							{
								final Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", audioItem.source);
								intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_CACHE_DOWNLOAD_ONLY:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						// Same as the download above, but with autoplay off, so the file is only
						// stored.
						if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.streamType.isStream()))
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.source, false, false);
							}
							else
							{
								final Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", audioItem.source);
								intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_CACHE_CANCEL:
					// Cancelling needs the bound service; there is no intent path for it.
					if ((playlist != null) && (cacheService != null))
					{
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.source);
						}
					}
					break;
				case CONTEXT_MENU_CACHE_DELETE:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.source);
							}
							else
							{
								// When unbound, deletion goes through a DELETE intent carrying the
								// item's source.
								final Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI", audioItem.source);
								startService(intent);
							}
						}
					}
					break;
				// Both play entries start the chosen row through playTrack.
				case CONTEXT_MENU_CACHE_PLAY:
					playTrack(index);
					break;
				case CONTEXT_MENU_CACHE_PLAY_FROM:
					playTrack(index);
					break;
				case CONTEXT_MENU_CACHE_PAUSE:
					if ((audioService != null) && (playlist != null))
					{
						// Pause and stop act only when the service is playing this playlist and
						// the index can be played. Otherwise the menu choice does nothing.
						boolean same = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isPlayableIndex(index));

						if (same)
						{
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_CACHE_STOP:
					if ((audioService != null) && (playlist != null))
					{
						boolean same = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isPlayableIndex(index));

						if (same)
						{
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_CACHE_RESTART:
					if ((audioService != null) && (playlist != null))
					{
						// If this playlist is current, the service seeks to 0 and the cached
						// progress resets. If not, only the stored progress resets, and only when
						// the cache service is bound. Rows redraw only when one of these ran.
						boolean same = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isPlayableIndex(index));
						boolean handled = false;

						if (same)
						{
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) cacheService.setProgress(playlist.getSource(index), 0);
							handled = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getSource(index), 0);
								handled = true;
							}
						}

						if (handled)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Order matters: inflate the control stub, wire the buttons, set up the list, restore saved
	 * fields, then build or request the playlist, and tint last once all the views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio95203_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id its own layout gives it.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (pageId == -1) pageId = AppUtils.getPageId(this);
		boolean restoreDialog = false;

		// A dialog must come back if the track-info dialog was showing or a fetch was pending when
		// state was saved.
		if (savedInstanceState != null)
		{
			final Bundle bundle = savedInstanceState;
			showingTrackInfo = bundle.getBoolean(BUNDLE_SHOWING_DIALOG);
			if (showingTrackInfo)
			{
				restoreDialog = true;
			}
			lastHtml = bundle.getString(BUNDLE_LAST_HTML);
			pendingItem = (AudioItem)bundle.getParcelable(BUNDLE_PENDING_ITEM);
			if (pendingItem != null)
			{
				restoreDialog = true;
			}
			trackInfoTitle = bundle.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = bundle.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = bundle.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = bundle.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = bundle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = bundle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = bundle.getInt(BUNDLE_SCROLL_Y, 0);

			statusText = bundle.getString(BUNDLE_STATUS_TEXT);
			// The saved status text is put back on the title line at once, before any service
			// broadcast arrives.
			if (statusText != null) setTrackTitle(statusText);

			progressPending = bundle.getBoolean(BUNDLE_PROGRESS_PENDING);
			needRefreshAction = bundle.getBoolean(BUNDLE_REFRESH_ACTION);
			playlistIsExpandable = bundle.getBoolean(BUNDLE_EXPANDED_PLAYLIST);
		}

		pendingRestore = false;
		// If PlaylistManager is already loading, no new load is started. Only the refresh state is
		// set, and the spinner shows if it is expanding.
		boolean loading = Audio95203_PlaylistManager.isLoading(this);
		// Is PlaylistManager working on a playlist?
		if (!loading)
		{
			playlistIsExpandable = Playlist.needsExpansion(this, R.array.Audio95203_track_types, R.array.Audio95203_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, a one-day maximum age. It drops to 0 when a
				// dialog has to be restored.
				long maxAge = 24L * 60L * 60L * 1000L;
				if (restoreDialog || showingTrackInfo) maxAge = 0; // Load it now if we are restoring the dialog.
				loadPlaylist(maxAge);
			}
			else
			{
				// Create a non-expanding playlist, no need to run PlaylistManager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = PLAYLIST_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio95203_track_files, R.array.Audio95203_track_titles, R.array.Audio95203_track_descriptions, R.array.Audio95203_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// With saved state, the bundle has already restored playlistIsExpandable, so it is
			// only computed when there is none.
			if (savedInstanceState == null)
			{
				// Determine whether the playlist is expandable, as there is no saved state to tell.
				playlistIsExpandable = Playlist.needsExpansion(this, R.array.Audio95203_track_types, R.array.Audio95203_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio95203_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}

		// Lets the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		// -1 asks applyTint for the theme colour. onToolbarSwatchReady may tint again later with
		// the swatch colour.
		applyTint(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog is called;
	 * onPrepareDialog fills them each time they show. trackInfoView is kept so onPrepareDialog and
	 * onSaveInstanceState can reach its views.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		LayoutInflater inflater;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Close the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// The dialog was canceled.
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Allow cancellation via onCancelListener.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the trackInfoTask and remove the dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share is either pinned as an action or removed. Refresh stays only when needRefreshAction is
	 * set, and it shows the spinner at once if progressPending recorded an earlier showProgress
	 * call.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = true;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(menuInflater, menu, false);

		return result;
	}

	/**
	 * The fetch task is cancelled so its callbacks do not post dialogs to an activity that no
	 * longer exists.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			// Make sure the task is cancelled.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkHandler != null) blinkHandler.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.share:
				String text = "";
				// A prepared service's title is used first; an empty title, or one equal to the
				// "no track" text, is skipped. For an item with extra data, its source is added
				// after a space. Without a prepared service, the playlist's current item is
				// described. When all of these give nothing, the page title is used.
				if ((audioService != null) && (audioService.isPrepared()))
				{
					final String title = audioService.getTrackTitle();

					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.hasExtra()))
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += audioItem.source;
					}
				}

				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = getListeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getPageTitle(this, pageId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can return to it
				// when the expanded list arrives.
				savePosition();
				expandPlaylist(); // Ask PlaylistManager to expand the playlist.
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			// Always answers with the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		if (!result) result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Each pause saves the list position and playlist state, so a later refreshList scrolls
		// back to the same row.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For the track-info dialog, each optional section (artist, album, year, stream status,
	 * description) has its heading, divider and text shown only when its value is non-empty, and
	 * hidden otherwise. The dialog view is reused, so a hidden section must be hidden again each
	 * time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				View heading, line;
				TextView text;

				// Show the track title.
				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						text.setText(trackInfoTitle);
					}
					else
					{
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Posted so the scroll runs after the dialog has laid out the
							// description; this restores the offset saved in onSaveInstanceState.
							scroll.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Starts the fetch for pendingItem. Streams use the remote task unless their source
			// matches lastHtml. Assets use the asset task and other sources the URL task. Each
			// path ends by removing the progress dialog and showing what is known.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.streamType.isStream())
				{
					// Get the stream's track info.
					if (isNewHtml(item.source))
					{
						// pendingItem stays set while the task runs, so recreation during the
						// fetch saves it and shows the progress dialog again.
						pendingItem = item;
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ItemCallback()
						{
							@Override
							public void onTrackInfo(final ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}

							/**
							 * Codes -3 and -1 keep the stream's source in lastHtml, so its failed
							 * status page is not asked for again.
							 */
							@Override
							public void onStatus(String source, int code)
							{
								switch (code)
								{
									case -3:
									case -1:
										lastHtml = source;
										break;
									default:
										break;
								}
							}
						});
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.source});
					}
					else
					{
						// The request would return the same html,
						// so just display the known track info again.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Get local track info.
					pendingItem = item;
					LoadListener callbacks = new LoadListener()
					{
						/**
						 * Title and description come from the item, the tags from trackInfo, or
						 * empty when it is null so values from an earlier track never show.
						 */
						@Override
						public void onLoaded(final TrackInfo trackInfo)
						{
							trackInfoTask = null;
							pendingItem = null;

							// Results are posted to handler, which was created with the activity
							// on the main thread, so dialog calls run on the UI thread.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = item.title;
										trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
										trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
										trackInfoYear = trackInfo != null ? trackInfo.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
						trackInfoTask = assetTask;
						try
						{
							// Assets are opened relative to the playlist's folder when it has one.
							// For example, folder "music" and source "a.mp3" give "music/a.mp3".
							String fileName = item.source;
							String folder = playlist.folder;
							if ((folder != null) && (!"".equals(folder)))
							{
								fileName = folder + "/" + fileName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										Toast.makeText(Audio95203.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										// Show what is already known about the item.
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callbacks);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.source});
					}
				}
			}
			else
			{
				// There is no pending item, so close the progress dialog.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Each time the menu opens, the submenu items are checked from the stored modes, so they match
	 * changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int idShuffleSubMenu = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subItem = subMenu.findItem(idShuffleSubMenu);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		// Repeat.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int idRepeatSubMenu = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					idRepeatSubMenu = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					idRepeatSubMenu = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					idRepeatSubMenu = R.id.repeat_mode_all;
					break;
				default:
					idRepeatSubMenu = R.id.repeat_mode_off;
					break;
				}

				MenuItem subItem = subMenu.findItem(idRepeatSubMenu);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending type, so a grant runs setAudioAs on the saved pendingTrack.
	 * A denial, or any other code, just clears the pending state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_EXTERNAL_STORAGE_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAudioAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_EXTERNAL_STORAGE_SET_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAudioAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_EXTERNAL_STORAGE_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAudioAs(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Check the playlist status.
		if (playlistIsExpandable)
		{
			AdController.resume();
			PlaylistStatus status = Audio95203_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load if it's older than 24 hours.
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Marks that a configuration change is keeping the instance; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes the pending action
	 * through requestTrackAction, which may still ask for storage permission. A refusal drops the
	 * pending action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if ((pendingType != -1) && (pendingTrack != -1))
					{
						requestTrackAction(pendingType, pendingTrack);
					}
				}
				else
				{
					pendingType = -1;
					pendingTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing.
	 * Otherwise the key is left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable(BUNDLE_PENDING_ITEM, pendingItem);
		}

		outState.putString(BUNDLE_LAST_HTML, lastHtml);
		outState.putBoolean(BUNDLE_SHOWING_DIALOG, showingTrackInfo);

		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt(BUNDLE_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_PROGRESS_PENDING, progressPending);
		outState.putBoolean(BUNDLE_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_EXPANDED_PLAYLIST, playlistIsExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the playback service once per start and the cache service, registers the four
	 * receivers, then syncs controls. Each receiver is created only when its field is null, and
	 * onStop nulls it again, so a receiver is never registered twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getStreamType(this);
		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;
				// The bind intent carries the START action and player type 0, the same player type
				// that Play clicks send.
				Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.PLAYER_TYPE", 0);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennorex.dabkalibanaisewithout.broadcast.STATE_CHANGED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennorex.dabkalibanaisewithout.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennorex.dabkalibanaisewithout.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennorex.dabkalibanaisewithout.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		updateControls();
	}

	/**
	 * The playlist is saved first, unless the manager is already saving. The sync task is
	 * cancelled because it reads cacheService, which is nulled below. Unbinding and unregistering
	 * mirror onStart. titleView and seekBar are dropped so updateControls looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist now that we are done with it.
		if ((playlistIsExpandable) && (!Audio95203_PlaylistManager.isSaving(this)))
		{
			savePlaylistState();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested is included so that a bind still waiting for its connection is also
		// undone.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideProgress();
	}

	/**
	 * A primary colour of -1 means none is available, so the controls background is left as it is.
	 * The tint is reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int swatchColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyTint(swatchColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Negative positions, such as -1 for no adapter position, are ignored.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		if (index >= 0)
		{
			playTrack(index);
		}
	}

	/**
	 * Every entry uses the action as its group and the row position as its id. The cache entries
	 * depend on the record: downloaded rows get restart and delete, rows being downloaded get
	 * cancel, and remote non-stream rows get the two download choices.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			// Get the item.
			final AudioItem audioItem = playlist.getItem(position);

			// Show the track name as the title of the menu.
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item is only offered on devices with telephony.
			boolean showSetAs = hasTelephony();

			if (ringtoneEnabled)
			{
				if (showSetAs) menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}

			// Cache actions, each on the rows where it acts.
			if ((audioItem != null) && (cacheService != null))
			{
				final CacheItem cacheItem = cacheService.getItem(audioItem.source);
				if (cacheItem.downloaded)
				{
					menu.add(CONTEXT_MENU_CACHE_RESTART, position, 0, R.string.audio_context_menu_restart);
					menu.add(CONTEXT_MENU_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
				else if (cacheItem.status == CacheItem.Status.DOWNLOADING)
				{
					menu.add(CONTEXT_MENU_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else if ((audioItem.isRemote()) && (!audioItem.streamType.isStream()))
				{
					menu.add(CONTEXT_MENU_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					menu.add(CONTEXT_MENU_CACHE_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download_only);
				}
			}
		}
	}

	/**
	 * One Toast is reused, so fast toggles replace its text instead of queuing a toast for each
	 * tap.
	 */
	private void showToast(final String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Asks PlaylistManager to load the saved playlist file. maxAge is in milliseconds, and the
	 * result comes back as a broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.action.LOAD", null, this, Audio95203_PlaylistManager.class);
		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); // Number of milliseconds
		startService(intent);
	}

	/**
	 * With -1, the active tint comes from the toolbar theme; otherwise the given colour is used.
	 * The inactive tint is taken from the same theme array, with activeTint passed as the second
	 * argument. Shuffle and repeat start with the inactive tint, and the update*Indicator methods
	 * switch them to active when a mode is on.
	 */
	private void applyTint(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeTint = ThemeUtils.getColorFromArray(ThemeUtils.obtainThemeArray(this, toolbarTheme));
			}
		}
		else
		{
			activeTint = color;
		}
		inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveTint = ThemeUtils.getColorFromArray(ThemeUtils.obtainThemeArray(this, toolbarTheme), activeTint);
		}

		// Change the tint of the play and pause buttons.
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeTint);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeTint);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeTint);
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
	 * three are empty. For example, title "Song", artist "Ann", no album and year "1999" give
	 * "Song (Ann, 1999)". An item with extra data gets its source added. An untitled item uses
	 * only its source, and a null item gives an empty fill-in. The result is always passed through
	 * the listening_to format.
	 */
	private String getListeningText(AudioItem item)
	{
		String additionalInfo = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				additionalInfo = trackTitle;
				String listeningArtist = item.artist;
				String listeningAlbum = item.album;
				String listeningYear = item.year;
				boolean hasArtist = ((listeningArtist != null) && (listeningArtist.length() > 0));
				boolean hasAlbum = ((listeningAlbum != null) && (listeningAlbum.length() > 0));
				boolean hasYear = ((listeningYear != null) && (listeningYear.length() > 0));
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					additionalInfo += " (";
					if (hasArtist)
					{
						additionalInfo += listeningArtist;
						if (hasAlbum)
						{
							additionalInfo += ", " + listeningAlbum;
						}
						if (hasYear)
						{
							additionalInfo += ", " + listeningYear;
						}
					}
					else if (hasAlbum)
					{
						additionalInfo += listeningAlbum;
						if (hasYear)
						{
							additionalInfo += ", " + listeningYear;
						}
					}
					else if (hasYear)
					{
						additionalInfo += listeningYear;
					}
					additionalInfo += ")";
				}

				if (item.hasExtra())
				{
					if (additionalInfo.length() > 0) additionalInfo += " ";
					additionalInfo += item.source;
				}
			}
			else
			{
				String sourceText = item.source;
				if ((sourceText != null) && (sourceText.length() > 0))
				{
					additionalInfo = item.source;
				}
			}
		}

		return getString(R.string.listening_to, additionalInfo);
	}

	/**
	 * The first call creates the adapter; later calls swap its playlist. The list then scrolls to
	 * the first-visible row saved by savePosition, or 0 when none was saved.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio95203));
			}
			else
			{
				TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			final SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);
			if (mainPrefs != null)
			{
				final int index = mainPrefs.getInt(PREF_POSITION, 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			if ((pendingRestore) && (playlist != null) && (audioService != null))
			{
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback restarts from track 0 when the service is idle, or when it is paused on
				// a different playlist.
				boolean resume = ((audioService.isIdle()) || (audioService.isPaused() && !same));
				if (resume)
				{
					playTrack(0);
				}
				pendingRestore = false;
			}
		}
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL's name. The playlist, service and
	 * SEQUENTIAL fallbacks only run when no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Sets the mode on the local list and on the service's list, redraws the indicator, and
	 * commits the choice synchronously so loadShuffleMode reads it back at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
	{
		// Enable shuffle on the current stored playlist.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null)
		{
			// Update the current playlist to match the stored playlist.
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// The service's list is shuffled only when hasSameTracks reports that it
					// differs from the local list, or when there is no local list.
					if (!serviceList.hasSameTracks(playlist))
					{
						serviceList.shuffle();
					}
				}
				else
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the shuffle settings,
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}

		}

		// Show an optional toast,
		if ((text != null) && (text.length() > 0))
		{
			showToast(text);
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Applies the mode to the service and to the local list, redraws the indicator, and commits
	 * the mode name to PREFS_NAME.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the repeat settings,
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Show an optional toast,
		if ((text != null) && (text.length() > 0))
		{
			showToast(text);
		}
	}

	/**
	 * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint; ONE_TRACK has its
	 * own icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (repeatMode)
			{
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps the current drawable and only changes the tint to active.
			case SHUFFLE:
				button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The checks run in order: external storage mounted, a playlist present, a valid item, not a
	 * live stream, and for ringtones a device with telephony. Only then does SetRingtoneService
	 * get the item, folder and type. Each failed check shows a toast instead.
	 */
	private void setAudioAs(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					if (audioItem.streamType.isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Warn that a ringtone cannot be set on a non-telephony device.
						if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fennorex.dabkalibanaisewithout.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.fennorex.dabkalibanaisewithout.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fennorex.dabkalibanaisewithout.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					// Show error message.
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Show error message.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager types; setAudioAs, the only caller
	 * here, is passed just those three.
	 */
	private String getTypeName(int type)
	{
		String result = "";

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);

		}

		return result;
	}

	/**
	 * Clears the fetch state at once, then fills the dialog fields on the main thread. For a
	 * stream with status info, the title becomes "item title, blank line, current song", and a
	 * multi-line block lists online state, listeners, peak, maximum and bitrate. Artist, album and
	 * year are always emptied.
	 */
	private void showTrackInfo(final AudioItem pendingItem, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		this.pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Fill in the track and Shoutcast information shown by the track info dialog.
					if ((info == null) || (info == ShoutcastInfo.empty()))
					{
						trackInfoTitle = pendingItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");
						if (info.getCurrentSong().length() > 0)
							trackInfoTitle = pendingItem.title + newline + newline + info.getCurrentSong();
						else
							trackInfoTitle = pendingItem.title;

						trackInfoShoutcast =
							(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(pendingItem.source);
				}
			});
		}
	}

	/**
	 * True only for a non-null value that differs from lastHtml, so a source whose status request
	 * failed is not requested again.
	 */
	private boolean isNewHtml(final String html)
	{
		return ((html != null) && (!html.equals(lastHtml)));
	}

	/**
	 * True only when the cache service is bound, the source is non-empty, and the file at the
	 * cache service's path for that source exists.
	 */
	private boolean isCachedFileAvailable(String uriString)
	{
		return (cacheService != null) && (uriString != null) && (uriString.length() > 0)
			&& new File(cacheService.getFilePath(uriString)).exists();
	}

	/**
	 * When the service's list does not match the current one and is not the same playlist as
	 * newPlaylist, nothing is handed over. Otherwise the track the service is on is found in the
	 * new list, by item and then by source, and selected there. The new list takes the service's
	 * playback state and is given to the service. A service with no list receives it directly.
	 */
	private void applyPlaylistChange(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.verify();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Keep the track the service is on selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfSource(currentItem.source);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * When the refresh item does not exist yet, progressPending records the request so
	 * onCreateOptionsMenu can show the spinner later.
	 */
	private void showProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideProgress()
	{
		if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
		progressPending = false;
	}

	/**
	 * One listener serves OK and Cancel; it tells them apart by the button's which value.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * The seek bar stays disabled unless the service plays this playlist. When prepared, the
	 * maximum becomes the duration, position and total time are filled, and the progress loop
	 * starts if playing. The title is copied only while titleView is null, as it is after
	 * playTrack or onStop.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService == null) || (!isCurrentPlaying()))
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if (titleView == null)
					{
						// Copy the track title from the service.
						setTrackTitle(audioService.getTrackTitle());
					}

					// Update the progress.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Update the total time.
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Update the progress at regular intervals.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when this playlist is current; the time
						// label follows the drag either way.
						if ((fromUser) && (audioService != null))
						{
							if (isCurrentPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPause(audioService.isPlaying());
			}
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0 is
	 * stored instead. The player state and current index are stored with it when a playlist
	 * exists.
	 */
	private void savePosition()
	{
		// Save the first visible list position and the playlist state.
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			final SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);

			if (mainPrefs != null)
			{
				final SharedPreferences.Editor editor = mainPrefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_POSITION, index);
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}

			}
		}
	}

	/**
	 * A bare builder's playlist goes into the manager's static holder before the intent starts,
	 * because the manager reads it from there. The resource ids travel as extras, and
	 * SAVE_AFTER_EXPANDING asks for the result to be written to FILENAME_PLAYLIST.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio95203_PlaylistManager.class);

		// Set the playlist to be expanded by PlaylistManager.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = PLAYLIST_KEY;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio95203_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILES_RES_ID", R.array.Audio95203_track_files);
		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio95203_track_titles);
		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio95203_track_descriptions);
		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio95203_track_types);
		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showProgress();
	}

	private boolean isCurrentPlaying()
	{
		// True only when both services' pieces exist and the service's playlist is the same
		// playlist as this activity's.
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Defaults to true; only a manager reporting PHONE_TYPE_NONE makes it false, so a null manager
	 * counts as telephony.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
		{
			result = false;
		}

		return result;
	}

	/**
	 * The playlist is put in the manager's static holder before the SAVE intent, since the manager
	 * saves whatever the holder has.
	 */
	private void savePlaylistState()
	{
		Intent intent = new Intent("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.action.SAVE", null, this, Audio95203_PlaylistManager.class);
		intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		Audio95203_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Selects the index locally, then fetches the row's item through the adapter. Nothing more
	 * happens when there is no item or no service. After the play intent, titleView is cleared so
	 * the next updateControls copies the new title.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = (AudioItem)adapter.getItem(index);
		}

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fennorex.dabkalibanaisewithout.extra.TRACK_INDEX", index);
				startService(intent);
				titleView = null;
				if (!serviceBound)
				{
					// Syncing to the player will update the title.
					bindRequested = true;
					// When not yet bound, it binds with the play intent, and the connection
					// callback runs updateControls.
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// Sync with the player.
					updateControls();
				}
			}
		}
	}

	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	private void updatePlayPause(boolean playing)
	{
		// Exactly one of the two buttons is visible. Pause shows only when the service is playing
		// and this playlist is current.
		boolean isPlaying = playing && isCurrentPlaying();

		// User can either click Play, or Pause:
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A download asked for with AUTOPLAY plays its row once it is in the cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The finished download's source is looked up in the playlist, and a source not found
			// there (index -1) is ignored.
			if ((playlist != null) && (intent.getBooleanExtra("com.fennorex.dabkalibanaisewithout.extra.AUTOPLAY", false)))
			{
				int index = playlist.indexOfSource(intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.FROM_URI"));
				if (index >= 0) playTrack(index);
			}
		}
	}

	/**
	 * Both actions are received and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fennorex.dabkalibanaisewithout.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.fennorex.dabkalibanaisewithout.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do.
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react while this activity's playlist is the one being played.
			if (isCurrentPlaying())
			{
				if ("com.fennorex.dabkalibanaisewithout.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.STATE");
					// valueOf throws for a missing or unknown state name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
					switch (playbackState)
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getTrackTitle());
							}

							updatePlayPause(true);

							if ((blinkHandler != null) && (currentTimeView != null))
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayPause(false);

							if ((blinkHandler != null) && (currentTimeView != null))
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// On stop, the title line is blanked unless it already shows the "no
							// track" text.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								// Remove any track information now that playback has stopped.
								setTrackTitle("");
							}
							break;

						case Playing:
							updateControls();
							updatePlayPause(true);
							if ((blinkHandler != null) && (currentTimeView != null))
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Only a pause makes the time label blink. Preparing, playing and
						// stopping all stop it.
						case Paused:
							updatePlayPause(false);
							if (blinkHandler != null) blinkHandler.start();
							break;

						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.fennorex.dabkalibanaisewithout.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.fennorex.dabkalibanaisewithout.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.fennorex.dabkalibanaisewithout.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.NOW_PLAYING_TEXT");

					// Non-empty text is blanked while the service is stopped and the title is not
					// "no track". Empty or missing text becomes the "no track" string.
					if ((text != null) && (text.length() != 0))
					{
						if ((audioService != null) &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track))))
						{
							// Playback has stopped, so don't show the text.
							text = "";
						}
					}
					else
					{
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else if ("com.fennorex.dabkalibanaisewithout.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.fennorex.dabkalibanaisewithout.broadcast.ERROR".equals(action))
				{
					String text = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.extra.ERROR_MESSAGE");
					if (text != null)
					{
						setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's playlist with the stored modes, apply it to the
	 * service and redraw. LOADED also saves and syncs controls and blinking, while EXPANDED hides
	 * the spinner. NOT_LOADED starts an expansion, and ERROR hides the spinner only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// See if the service is running the same playlist as us.
				boolean autoStart = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio95203_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistChange(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylistState();

					if (autoStart)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateControls();
					// Sync the blink handler.
					if ((audioService != null) && (isCurrentPlaying()))
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							// Blink if paused.
							if (blinkHandler != null) blinkHandler.start();
						}
					}
				}
			}
			else if ("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// See if the service is running the same playlist as us.
				boolean autoStart = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio95203_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistChange(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (autoStart)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideProgress();
			}
			else if ("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fennorex.dabkalibanaisewithout.Audio95203.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					if (status == PlaylistStatus.ERROR_EXPANDING)
					{
						hideProgress();
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread and reads the activity's fields directly, checking cancellation
	 * on each item. It returns true when any cache record changed, so onPostExecute knows whether
	 * to redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio95203 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Get the cache preferences.
				boolean removeUnused = CachePreferences.shouldRemoveUnused();

				boolean resumeQueued = CachePreferences.shouldResumeQueued();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaying = ((activity.audioService != null) && (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())));
					AudioItem currentAudioItem = ((isCurrentPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int total = activity.playlist.size();
					for (int i = 0; i < total; i++)
					{
						if (isCancelled()) break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uriString = audioItem.source;
							boolean isCurrent = audioItem.isSameTrack(currentAudioItem);
							if (activity.cacheService.isCached(uriString))
							{
								final CacheItem cacheItem = activity.cacheService.getItem(uriString);

								// Does the item need its downloaded flag clearing?
								if ((cacheItem.downloaded) && (!removeUnused || (!activity.isCachedFileAvailable(uriString))))
								{
									activity.cacheService.setDownloaded(uriString, false);
									updated = true;
								}

								CacheItem.Status cacheState = cacheItem.status;

								// Resume queued downloads of items that can be downloaded.
								if ((resumeQueued) && (cacheState == CacheItem.Status.QUEUED))
								{
									if ((audioItem.isRemote()) && (!audioItem.streamType.isStream()))
									{
										activity.cacheService.download(audioItem.source, false, false);
									}
								}
								else
								{
									// An item that is no longer the one being played goes from playing or streaming to stopped.
									if ((cacheState == CacheItem.Status.PLAYING) || (cacheState == CacheItem.Status.STREAMING))
									{
										if ((!isCurrentPlaying) || (!isCurrent))
										{
											activity.cacheService.setStatus(uriString, CacheItem.Status.STOPPED);
											updated = true;
										}
									}
								}
							}

							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if ((isCurrentPlaying) && (isCurrent))
							{
								// Audio item is currently playing:
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										// Item is streaming,
										activity.cacheService.setStatus(uriString, CacheItem.Status.STREAMING);
										updated = true;
									}
									else
									{
										// Item is playing locally,
										activity.cacheService.setStatus(uriString, CacheItem.Status.PLAYING);
										updated = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									// Item is paused,
									activity.cacheService.setStatus(uriString, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					int total = activity.playlist.size();
					for (int i = 0; i < total; i++)
					{
						if (isCancelled()) break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uriString = audioItem.source;
							if (activity.cacheService.isCached(uriString))
							{
								final CacheItem cacheItem = activity.cacheService.getItem(uriString);

								// Does the item need its downloaded flag clearing?
								if ((cacheItem.downloaded) && (!removeUnused || (!activity.isCachedFileAvailable(uriString))))
								{
									activity.cacheService.setDownloaded(uriString, false);
									updated = true;
								}
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws the rows only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean updated = (Boolean)result;

			if ((!isCancelled()) && (updated))
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
