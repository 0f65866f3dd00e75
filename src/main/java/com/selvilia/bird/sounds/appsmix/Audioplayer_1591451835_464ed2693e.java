/*
 * An Android screen that shows a list of audio tracks, controls a bound playback service and a
 * bound cache service, and shows playback state in a seek bar, time labels, play/pause buttons and
 * shuffle/repeat indicators. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it. The playback service's state, position and now-playing
 * broadcasts drive the controls. Playlist manager broadcasts swap in a new playlist object, which
 * is read from the manager's static current playlist once a background load or expand finishes. A
 * background task compares each track's cache record with the files on disk and with the service's
 * current item. Shuffle and repeat modes are stored in shared preferences and take priority over
 * the modes a playlist carries.
 */
package com.selvilia.bird.sounds.appsmix;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity itself listens for clicks on the player buttons, and the playlist adapter reports
 * row clicks and context-menu requests to it through the two adapter interfaces.
 */
public class Audioplayer_1591451835_464ed2693e extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Brings the cache service's per-track records in line with the files on disk and with
	 * playback, off the main thread. It returns whether any record was rewritten. The activity
	 * field must be set before execute(), because doInBackground reads it at once; the cache
	 * service connection does this.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The activity whose playlist, services and file check the task reads; it is set by the
		 * code that starts the task.
		 */
		Audioplayer_1591451835_464ed2693e activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Runs on the main thread. The whole list is redrawn only when a task that was not
			// cancelled actually changed a record.
			if ((!isCancelled()) && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void...params)
		{
			// Set to true whenever a setItemSaved or setItemStatus call rewrites a record, except
			// for the SAVED promotion in the first branch, which already falls under the
			// DOWNLOADED case.
			boolean              changed              = false;

			// With no playlist or no cache service nothing is checked and the task reports no
			// change.
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Both policy values are read once per run, so every track in this pass is judged
				// by the same settings.
				boolean              enabled              = CachePolicy.canDownload();
				boolean              cacheUpcomingTracks  = CachePolicy.isQueuingAllowed();

				// With a playback service bound, the loop also sets the playing, streaming and
				// paused statuses. Without one (the else branch), only saved files and downloaded
				// files are checked.
				if (activity.audioService != null)
				{
					// When the service plays another playlist, the comparison item is
					// AudioItem.empty(). The status update below also requires
					// onNowPlayingPlaylist, so no track is marked playing or paused.
					boolean onNowPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem nowPlayingTrackItem = (onNowPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();

					// isCancelled() is checked on each pass, so onStop's cancel(true) ends the
					// loop between tracks.
					for (int i = 0; (i < trackCount) && (!isCancelled()); ++i)
					{
						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem != null)
						{
							String uri = trackItem.uri;
							boolean isNowPlaying = trackItem.isSameAs(nowPlayingTrackItem);

							// Tracks with no cache record skip these checks but can still get a
							// playback status at the end of the loop body.
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								//	Items marked as saved must still have their file on the device.
								if (cacheItem.saved)
								{
									// A saved item loses its saved flag when downloading is
									// disabled or its file is missing. For example, a saved item
									// whose file has been deleted gets setItemSaved(false), and
									// the list is redrawn.
									if (!(enabled && activity.isCachedFile(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded item that is not yet saved becomes saved when
									// its file exists and downloading is allowed. Otherwise it
									// falls back to NONE. In both cases the row changes, so
									// changed is set.
									if (enabled && activity.isCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;

								// Queued tracks start downloading only when the policy allows
								// queuing and the track is cacheable and not a live stream.
								if ((cacheUpcomingTracks) && (itemState == CacheItem.CacheState.QUEUED))
								{
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
									{
										activity.audioCacheService.download(trackItem.uri);
									}
								}
								else if (   (   (itemState == CacheItem.CacheState.PLAYING)
											 || (itemState == CacheItem.CacheState.STREAMING))
										 && ((onNowPlayingPlaylist == false) || (isNowPlaying == false)))
								{
									// A PLAYING or STREAMING mark on a track that is no longer
									// current, or on a playlist the service isn't playing, is
									// reset to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused. If the service is neither playing
							// nor paused, the record is left as it is. This runs whether or not
							// hasItem found a record for the uri.
							if (onNowPlayingPlaylist && isNowPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service, only file presence is checked. Playing and
					// streaming marks are left untouched.
					int trackCount = activity.playlist.size();

					for (int i = 0; (i < trackCount) && (!isCancelled()); ++i)
					{
						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem != null)
						{
							String uri = trackItem.uri;

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								//	If the item is saved, make sure the track file is actually there.
								if (cacheItem.saved)
								{
									// The continue skips the changed flag at the end, so a saved
									// item whose file is still present causes no redraw.
									if (enabled && activity.isCachedFile(cacheItem.fileName))
									{
										continue;
									}

									activity.audioCacheService.setItemSaved(uri, false);
								}
								else
								{
									// Items that are neither saved nor DOWNLOADED need no change
									// and cause no redraw.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (enabled && activity.isCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								// Reached only after one of the setItemSaved or setItemStatus
								// calls above.
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}
	}

	/**
	 * Handles local broadcasts from the playback service. It is registered in onStart and removed
	 * in onStop. Each action updates one part of the player controls, and every broadcast is
	 * dropped while the service is not playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String  action  = intent.getAction();

			//	Ignore broadcasts while the service isn't playing this playlist.
			if (!isPlayingPlaylist()) return;

			// The state arrives as an enum constant name. valueOf throws if the extra is missing
			// or is not a PlaybackState name.
			if ("com.selvilia.bird.sounds.appsmix.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.STATE");

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					case Preparing:
					{
						// Preparing shows the service's title and the pause button, and resets
						// progress to zero until the new track reports a position.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");

						break;
					}

					case Stopped:
					{
						// resetProgress looks up the seek bar again if onStop cleared it.
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is cleared after a stop, unless it already shows the no-track
						// text, which is then kept.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						// updatePlaybackUi sets the seek bar maximum and restarts the one-second
						// progress updates.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						// While paused, the current-time label blinks through blinkTimer.
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
					{
						break;
					}
				}

				// Every state change redraws the whole list, so each row is rebuilt against the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.selvilia.bird.sounds.appsmix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar range, which
					// updatePlaybackUi sets from getDuration(). A missing extra shows 0:00.
					int position = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.selvilia.bird.sounds.appsmix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.NOW_PLAYING_TEXT");

				// A missing or empty text shows the no-track string. When the service has stopped
				// and the title shows something else, the text is blanked instead, as in the
				// Stopped case above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (    (audioService.getState() == AudioService.PlaybackState.Stopped)
						 && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))
						)
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.selvilia.bird.sounds.appsmix.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.selvilia.bird.sounds.appsmix.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.ERROR_MESSAGE");

				// Only a non-null error message replaces the title; there is no toast or dialog.
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	//	A broadcast receiver for the AudioCacheService.
	//
	//	NOTE:  Currently unused.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the two result actions of SetRingtoneService. Neither action
	 * changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String  action  = intent.getAction();

			if ("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.selvilia.bird.sounds.appsmix.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the results of the load, expand and save requests sent by loadPlaylist,
	 * expandPlaylist and savePlaylist. The new playlist is not carried in the intent. It is read
	 * from the manager's static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String statusName;
			PlaylistStatus status;

			if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				//	The playlist has been (re)loaded.

				//	Determine whether the audio service is using this playlist.
				boolean playerBusy = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

				// playerBusy is computed before the playlist field is replaced, so it tests the
				// old list; a service with no playlist also counts as busy. The modes come from
				// getRepeatMode and getShuffleMode, which prefer stored preferences, and are
				// copied onto the loaded list so a reload keeps the user's choices.
				Playlist.RepeatMode repeatMode     = getRepeatMode();
				Playlist.ShuffleMode shuffleMode   = getShuffleMode();
				Playlist   newPlaylist  = Audioplayer_1591451835_464ed2693e_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs while the field already holds the new list.
					// savePlaylist then sets this same instance as the manager's current playlist
					// and asks for it to be written.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();

					//	If the service is using this playlist, tell it about the new one.
					if (playerBusy)
					{
						// startPosition is reset with every playlist hand-over in this class.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Runs after the service has the new list, so isPlayingPlaylist sees the match
					// when the service plays it.
					updatePlaybackUi();

					// Blinking is restarted when the service is paused on this playlist, so the
					// paused look survives the list swap.
					if (   (audioService != null)
						&& (isPlayingPlaylist())
						&& (audioService.getState() == AudioService.PlaybackState.Paused)
					)
					{
						startBlinking();
					}
				}
			}
			else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//	Loading failed, so expand the playlist instead.
				expandPlaylist();
			}
			else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				//	Determine whether the audio service is using this playlist.
				boolean playerBusy = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode     = getRepeatMode();
				Playlist.ShuffleMode shuffleMode   = getShuffleMode();
				// Same steps as the loaded case, except that no save or playback UI refresh is
				// done here. expandPlaylist already asked the manager to save after expanding.
				Playlist   newPlaylist  = Audioplayer_1591451835_464ed2693e_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					//	If the service is using this playlist, tell it about the new one.
					if (playerBusy)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				//	Stop the animated progress "throbber" if it's active.
				stopRefreshProgress();
			}
			else if("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				//	The playlist has been (re)saved.
			}
			else if("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is an enum constant name. Only ERROR_EXPANDING needs action: it
				// stops the refresh progress that expandPlaylist started.
				statusName = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							//	Stop the animated progress "throbber" if it's active.
							stopRefreshProgress();

							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * -1 means not yet resolved; onCreate looks it up once.
	 */
	private int                    appNameResId                    = -1;

	/**
	 * Shared by all instances; isParentReachable is the only user shown here.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper
		= new AndromoActivity.NavigationHelper();

	/**
	 * Bound in onStart, or in playTrack when unbound. On connect it reconciles the two playlists,
	 * restarts blinking for a paused service, and serves any pending autoplay request.
	 * serviceBound is set before updatePlaybackUi runs, and that method reads audioService.
	 */
	private ServiceConnection   serviceConnection  = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes its service through the service.get() reference, which is cast to
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updatePlaybackUi();

			if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service list that is null or empty is replaced by this screen's list. A
				// non-empty service list is adopted only if it matches.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					//	The service already has this playlist, so use its instance.
					if (playlist.matches(servicePlaylist))
					{
						// Adopting the service's instance means index and order changes made by
						// either side show up on the other. The adapter is pointed at the same
						// object.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					//	The AudioService's playlist is empty.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				//	Satisfy any pending requests to start playing.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect it names the cache file, asks the service to load the cache list for this screen,
	 * and starts a new CacheSyncTask. onStop cancels that task and unbinds.
	 */
	private ServiceConnection   cacheServiceConnection  = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;

			// setCurrentFile runs before requestLoad, with two different file names.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Audioplayer_1591451835_464ed2693e_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The activity is assigned before execute(), because doInBackground reads it on the
			// worker thread straight away.
			cacheSyncTask.activity = Audioplayer_1591451835_464ed2693e.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Only cacheRequest and the flag are cleared; audioCacheService keeps its reference.
			cacheRequest = null;
		}
	};

	/**
	 * When true, track 0 is played once both the playlist and the service exist. onCreate sets it
	 * to false, and it is cleared after use.
	 */
	private boolean pendingAutoPlay;
	//	Blinks the current time while playback is paused.
	private BlinkController        blinkTimer                     = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick shows or hides the current-time label according to blinkVisible and then
			// flips it. The tick does nothing until the label has been looked up.
			if (currentTimeView == null)
				return;

			currentTimeView.setVisibility(
				(blinkVisible ?
					View.VISIBLE
					:
					View.INVISIBLE));

			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Starts false, so the first tick after starting hides the label.
	 */
	private boolean                blinkVisible                   = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run there. Dialog work
	 * from the track info callbacks goes through it.
	 */
	private final Handler          handler                        = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and kept null when the refresh action
	 * is removed.
	 */
	private MenuItem               refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the menu existed.
	 * onCreateOptionsMenu starts the progress once the item is found. It is saved across
	 * recreation.
	 */
	private boolean                progressPending;
	/**
	 * Keeps the refresh action in the menu. It is true only for expandable playlists.
	 */
	private boolean                refreshNeeded;
	/**
	 * Whether the track list comes from the playlist manager (load or expand) instead of being
	 * built directly from resource arrays. onRestart and onStop act only when it is set.
	 */
	private boolean                playlistExpandable;
	/**
	 * Set when the instance is retained for a configuration change and reset to false in onPause.
	 */
	private boolean                configRetained;
	//	Used to push delayed updates to the progress bar and time display.
	private Runnable               progressRunnable                = new Runnable()
	{
		@Override
		public void run()
		{
			// The chain stops quietly when the service has gone or the seek bar was cleared in
			// onStop.
			if ((audioService == null) || (seekBar == null))
			{
				return;
			}

			int position;

			position = audioService.getCurrentPosition();

			// -1 means the service has no position. The seek bar then receives -1, which the
			// widget clamps to its minimum, and the time shows 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);

				String timeString = TimeFormatter.format(position);
				setCurrentTime(timeString);
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			// Reposts itself every 1000 ms only while playing. Pausing or stopping ends the chain,
			// and updatePlaybackUi starts it again.
			if (audioService.isPlaying())
			{
				//	Reschedule an update in one second.
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};
	/**
	 * Obtained in onCreate. All three receivers register with it, so only broadcasts sent within
	 * this process reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver   serviceReceiver;
	private boolean                cacheServiceBound;
	/**
	 * Null until the cache connection completes. The context menu actions then send intents to
	 * AudioCacheService instead.
	 */
	private AudioCacheService      audioCacheService;
	/**
	 * At most one task per connection. It is cancelled and dropped in onStop.
	 */
	private CacheSyncTask          cacheSyncTask;
	//	Receives broadcast messages from the SetRingtoneService.
	private SetRingtoneReceiver    ringtoneReceiver;
	//	Receives broadcast messages from the PlaylistManager.
	private PlaylistManagerReceiver playlistReceiver;
	//	Interacts with the widgets in the Track Info dialog.
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is saved only while the dialog shows, restored
	 * in onPrepareDialog, and reset to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * These text fields hold the contents of track info dialog 2. setTrackInfo fills them, and
	 * they go through the saved state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Non-null means a lookup is in progress; it is saved
	 * under GettingTrackInfo and makes onCreate load the playlist with max age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataTask infoTask;
	/**
	 * A stream uri that is not queried again. A live stream with this uri gets an info dialog
	 * without metadata. It is restored from and saved to the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be visible. Both of its close paths clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The view fields below are looked up lazily. onStop clears seekBar and titleView, and
	 * playTrack clears titleView, so later calls find the views again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The ringtone type code 1, 2 or 3 that doubles as the permission request code, and the track
	 * it applies to. Both are -1 when no request is pending.
	 */
	private int                    permissionRequestCode                  = -1;
	private int                    permissionTrackIndex                    = -1;
	/**
	 * Read again from the podcast preferences on every onStart.
	 */
	private PlayerType playerType                               = PlayerType.STREAM;
	/**
	 * Null until the service connects. onDestroy clears it, while onServiceDisconnected leaves it
	 * set.
	 */
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * The last text given to setTrackTitle, even when the view was missing. Several checks compare
	 * it with the no-track string, and it is saved across recreation.
	 */
	private String statusText;
	private boolean                serviceBound;
	/**
	 * Set when bindService is called and cleared in onStop. It prevents a second bind before the
	 * connection arrives, and lets onStop unbind a connection that has not completed.
	 */
	private boolean                serviceBindRequested           = false;
	/**
	 * One Toast is reused, so quick mode changes replace the shown message rather than queueing
	 * new toasts.
	 */
	private Toast                  toast                           = null;
	private int                    toolbarColor;
	/**
	 * Initial tint values. applyToolbarTheme replaces them in onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int                    primaryColor                   = 0xDFFFFFFF;
	private int                    secondaryColor                 = 0xDFFFFFFF;
	/**
	 * Switches for the context menu entries and the share action; all are on here.
	 */
	private boolean                ringtoneEnabled                = true;
	private boolean                notificationEnabled            = true;
	private boolean                alarmEnabled                   = true;
	private boolean                shareEnabled                   = true;
	private boolean                showShareAction                = true;
	private AudioCacheManager cacheRequest;
	private static boolean enabled = true;
	/**
	 * Taken from the launch intent extra AutoPlayTrack, with -1 meaning none. Whichever of
	 * onServiceConnected and refreshPlaylistView first has both a playlist and a service uses it
	 * up.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Recorded from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share text "title (artist, album, year)" from the non-empty parts only, adds the
	 * uri when the item shows it, and wraps the result in the listening_to string. For example,
	 * title Robin with only album Garden gives "Robin (Garden)". An item without a title uses its
	 * uri alone. A null item, or one with no title and no uri, gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String displayText = "";

		if (item != null)
		{
			String titleText   = item.title;
			boolean hasTitle = ((titleText   != null) && (titleText.length()   > 0));

			if (hasTitle)
			{
				String artistText  = item.artist;
				String albumText   = item.album;
				String yearText    = item.year;

				boolean hasArtist = ((artistText != null) && (artistText.length() > 0));
				boolean hasAlbum  = ((albumText  != null) && (albumText.length()  > 0));
				boolean hasYear   = ((yearText   != null) && (yearText.length()   > 0));

				// The parenthesis is added only when at least one of artist, album or year is
				// present. A title alone stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					displayText += titleText;
					displayText += " (";

					if (hasArtist)
					{
						displayText += artistText;

						if (hasAlbum)
						{
							displayText += ", ";
							displayText += albumText;

							if (hasYear)
							{
								displayText += ", ";
								displayText += yearText;
							}
						}
						else if (hasYear)
						{
							displayText += ", ";
							displayText += yearText;
						}
					}
					else if (hasAlbum)
					{
						displayText += albumText;

						if (hasYear)
						{
							displayText += ", ";
							displayText += yearText;
						}
					}
					else if (hasYear)
					{
						displayText += yearText;
					}

					displayText += ")";
				}
				else
				{
					displayText += titleText;
				}

				// displayText already holds the title at this point, so a space always separates
				// it from the uri.
				if (item.showsUri())
				{
					if (displayText.length() > 0)
					{
						displayText += " ";
					}

					displayText += item.uri;
				}
			}
			else
			{
				// Without a title the uri is used whatever showsUri() says.
				titleText = item.uri;
				if ((titleText != null) && (titleText.length() > 0))
				{
					displayText += item.uri;
				}
			}
		}

		// The empty result lets callers fall back to a text built from the app name.
		return displayText.length() > 0 ? getString(R.string.listening_to, displayText) : "";
	}

	/**
	 * Type 1 means ringtone, 2 notification and 3 alarm, as the final switch shows. Type and track
	 * are stored first, because the permission callback receives only the type as its request code
	 * and must find the track in these fields. Without storage write permission the method returns
	 * with the request still pending. With permission it sets the sound and clears the pending
	 * request.
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		permissionRequestCode = type;
		permissionTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String permissionMessage = getString(R.string.file_save_permission_request);

				// The rationale dialog shares one listener for both buttons. OK asks for the
				// permission with the stored code; Cancel, any other button or dismissing it drops
				// the pending request.
				showConfirmDialog(
					permissionMessage,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									//	The user has denied the rationale. Forget about the permission request.
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}

								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audioplayer_1591451835_464ed2693e.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									break;
								}

								default:
								{
									//	The user has denied the rationale. Forget about the permission request.
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							//	The user has dismissed the rationale. Forget about the permission request.
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
				);

				return;
			}

			// Without a rationale the system permission dialog is shown directly.
			// onRequestPermissionsResult finishes the job using type as the request code.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

			return;
		}

		// For example, type 2 sets a TYPE_NOTIFICATION sound. Any other value does nothing, but
		// the pending request is still cleared below.
		switch (type)
		{
			case 1:
			{
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
			{
				break;
			}
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored because playTrack uses the value as a list index.
		if (position < 0) return;

		playTrack(position);
		getEventName();

		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
	 * milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long expirationThreshold)
	{
		//	Load the saved playlist on the worker thread.
		Intent loadIntent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.LOAD", null, this, Audioplayer_1591451835_464ed2693e_PlaylistManager.class);
		loadIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", "Audioplayer_1591451835_464ed2693e_playlist.json");
		loadIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationThreshold);

		startService(loadIntent);
	}

	/**
	 * Each menu item's id is the track index, and its group id picks the action in
	 * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. A missing
	 * playlist or an invalid index adds nothing. A null item still gets the sound and share
	 * entries, under a generic header.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null) return;
		if (!playlist.isValidIndex(index)) return;

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a telephony-capable device, matching the check in
		// setRingtone.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Sets a playlist with no tracks added, carrying the key, the current modes and this class
	 * name as id, as the manager's current playlist. The resource array ids then go to the
	 * manager, which builds the tracks in the background and saves the result. The
	 * PLAYLIST_EXPANDED broadcast picks up the finished list.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1591451835_464ed2693e_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audioplayer_1591451835_464ed2693e/playlist_0";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		// The manager works on this object, so it must be set before the service is started.
		Audioplayer_1591451835_464ed2693e_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591451835_464ed2693e_track_files);
		expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591451835_464ed2693e_track_titles);
		expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591451835_464ed2693e_track_descriptions);
		expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591451835_464ed2693e_track_types);
		expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", "Audioplayer_1591451835_464ed2693e_playlist.json");
		expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Shows refresh progress now, or as soon as the menu item exists. An EXPANDED or
		// ERROR_EXPANDING broadcast stops it.
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards gives the existing adapter the current
	 * playlist. It then restores the scroll position and serves any autoplay request. Playback
	 * starts only when the service is stopped, or paused on another playlist. For example, with
	 * the service paused on this same playlist and autoPlayTrack 2, nothing plays and the field is
	 * still reset to -1.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		// The activity serves as the adapter's context, click listener and context menu listener.
		if (recyclerView.getAdapter() == null)
		{
			//	Display the list.
			PlaylistAdapter adapter = new PlaylistAdapter
			(
				Audioplayer_1591451835_464ed2693e.this,
				Audioplayer_1591451835_464ed2693e.this,
				Audioplayer_1591451835_464ed2693e.this,
				playlist,
				R.layout.audio_list_row_audioplayer_1591451835_464ed2693e
			);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// The list is scrolled to the position stored by saveListPosition, both when the adapter
		// is created and when its playlist is replaced.
		restoreListPosition();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				//	Determine whether the service is already active with our playlist.
				boolean playerBusy = playlist.matches(audioService.getPlaylist());

				// Starting playback here would interrupt the same playlist, so it only happens
				// when the service is idle or busy elsewhere.
				if (audioService.isStopped() || (audioService.isPaused() && !playerBusy))
				{
					playTrack(autoPlayTrack);
				}

				// The request is used up even when playback was not started.
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				//	Determine whether the service is already active with our playlist.
				boolean playerBusy = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playerBusy))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon tinted with the secondary color. SHUFFLE keeps the
	 * current icon and tints it with the primary color. Any other constant resets to the plain
	 * icon in the secondary color. Without the view, nothing happens.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode modeType)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton == null)
		{
			return;
		}

		int indicatorColor;

		switch (modeType)
		{
			case SEQUENTIAL:
			{
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorColor = secondaryColor;
				break;
			}
			case SHUFFLE:
			{
				indicatorColor = primaryColor;
				break;
			}
			default:
			{
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}

		imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * primary color, and ALL_TRACKS the repeat icon in the primary color. Any other constant gets
	 * the repeat icon in the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode modeType)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null)
		{
			return;
		}

		int indicatorColor;

		switch (modeType)
		{
			case OFF:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorColor = secondaryColor;
				break;
			}
			case ONE_TRACK:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorColor = primaryColor;
				break;
			}
			case ALL_TRACKS:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorColor = primaryColor;
				break;
			}
			default:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}

		imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The getters prefer the stored preferences, so the indicators show the saved choice even
	 * before a playlist exists.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	//	Hands the (re)loaded playlist to the service, keeping its selected track.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new list, the service is left untouched.
		if ((audioService == null) || (newPlaylist == null))
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();

		// When the service has no playlist, the new list is handed over as it is.
		if (servicePlaylist != null)
		{
			// The new list is given to the service when the service already holds the screen's
			// list. It is also given when the service's list matches the new one. Otherwise the
			// service keeps playing its other list and the method returns early. Both callers have
			// already put the new list in the playlist field.
			if (!servicePlaylist.isSameListAs(playlist))
			{
				// In that case the service's list has no relation to this screen, so it is left
				// playing.
				if (!servicePlaylist.matches(newPlaylist))
				{
					return;
				}

				// Keeps the service's current track selected in the new playlist. First the
				// service's own index is tried. If the new list holds no item there, or another
				// item than the one playing, the item is looked up in the new list, then its uri. For
				// example, a track at index 4 that moved to index 2 after a reload ends up
				// selected at 2.
				int selectedIndex = servicePlaylist.getCurrentIndex();

				if (!newPlaylist.isValidIndex(selectedIndex) || !AudioItem.areSame(newPlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
				{
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null)
					{
						selectedIndex = newPlaylist.indexOf(trackItem);
						if (selectedIndex == -1)
						{
							selectedIndex = newPlaylist.indexOfUri(trackItem.uri);
						}
					}
					else
					{
						// With no current item there is nothing to select, and the new list's
						// index stays as loaded.
						selectedIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(selectedIndex))
				{
					newPlaylist.setCurrentIndex(selectedIndex);
				}
			}

			//	Make sure both playlists are in the same state.
			newPlaylist.playerState = audioService.getState();
		}

		// startPosition is reset to 0 whichever branch led here.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Moves the playlist's current index, fetches the item through the adapter, hands the list to
	 * the service, and starts the play action with TRACK_INDEX. Without an adapter item or a
	 * connected service nothing is sent, but the index change stays. If unbound, a bind is
	 * requested and the UI refresh waits for onServiceConnected.
	 */
	private void playTrack(int index)
	{
		// The index is set before the service gets the list, so the service and the adapter see
		// the same current track.
		if (playlist != null) playlist.setCurrentIndex(index);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Clearing the view makes updatePlaybackUi look it up again and take the title from
			// the service, so the new track's name replaces the old one.
			titleView = null;

			// The same intent is used for binding. onServiceConnected then refreshes the UI, which
			// is why this call returns early.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * Looks up the seek bar on every call, and does nothing without one. When the service plays
	 * this playlist, it shows duration, position, title and buttons and installs the seek
	 * listener. Otherwise it disables the bar, shows 0:00 for both times and the no-track title,
	 * and redraws the list.
	 */
	private void updatePlaybackUi()
	{
		//	NOTE:  This method modifies the player UI, but it does not ask the AudioService
		// 		   to perform an action itself.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		// Progress, title and scrubbing are shown only for the service's own list. For any other
		// list the controls show the idle state.
		if ((audioService != null) && isPlayingPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when the view was not looked up yet, or
				// shows nothing or the no-track text. An error message set by the receiver is
				// therefore kept.
				if (    (titleView == null)
					 || (statusText == null) || (statusText.equals(getString(R.string.no_track)))
				)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				// Each call while playing posts a new update. The runnable keeps reposting itself
				// every second until playback stops.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// The listener is installed again on every refresh. Only changes made by the user
			// seek, and only while this playlist plays; the time label follows the thumb in any
			// case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
				{
					if ((fromUser) && (audioService != null))
					{
						//	Only allow track scrubbing if the service is playing this playlist.
						if (isPlayingPlaylist())
						{
							audioService.seekTo(position);
						}

						setCurrentTime(TimeFormatter.format(position));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// audioService cannot be null in this branch, because the enclosing condition checked
			// it.
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			//	Playlist is not active.
			seekBar.setEnabled(false);
			// The reset state shows 0:00 for both times and the no-track title, and stops
			// blinking.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Checks external storage, the playlist, the index, live-stream tracks and, for ringtones,
	 * telephony. Each failure shows a long toast. After that it sends the item, the playlist
	 * folder and the type to SetRingtoneService, whose result broadcasts this screen receives but
	 * does not act on. getRingtoneTypeName throws for any value other than the three
	 * RingtoneManager types.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist.isValidIndex(trackIndex))
		{
			item = playlist.getItem(trackIndex);
		}

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
		{
			// Live streams have no file to use as a sound, so they are refused.
			if (item.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			// A device without telephony can still get notification and alarm sounds, but not a
			// ringtone.
			if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// The AudioItem travels as an extra, and the folder tells the service where the
			// track's file sits.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	/**
	 * The time and title setters find their view on first use and ignore the call while the view
	 * is missing.
	 */
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText is stored before the view check, so the saved state and the no-track
		// comparisons keep the text even without a view.
		statusText = trackTitle;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}

	/**
	 * The seek bar is looked up again if onStop cleared it; the time label is reset in either
	 * case.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * This private preferences file holds the shuffle and repeat keys. It is separate from the
	 * activity-scoped preferences that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.selvilia.bird.sounds.appsmix.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference comes first. loadShuffleMode falls back to SEQUENTIAL when nothing is
	 * stored, so the playlist, service and SEQUENTIAL fallbacks here apply only when the
	 * preferences object is null. The repeat getter below works the same way with OFF.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();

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
	 * Sets the mode on the screen's playlist and shuffles it for SHUFFLE. It then does the same on
	 * the service's playlist, stores the mode under PLAYLIST_MODE and shows the toast if one was
	 * given. Choosing SEQUENTIAL only changes the mode field, without restoring any earlier order.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist nowPlayingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (nowPlayingPlaylist != null)
		{
			nowPlayingPlaylist.shuffleMode = playlistMode;

			// The service's list is shuffled again only when its order differs from the screen's
			// list, or when the screen has no list. Otherwise the shuffled order shown in the list
			// is the one that plays.
			boolean needsShuffle = ((playlist != null) ? !nowPlayingPlaylist.hasSameOrder(playlist) : true);
			if (   (playlistMode == Playlist.ShuffleMode.SHUFFLE)
				&& (needsShuffle)
			)
			{
				nowPlayingPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit() writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode first, then the screen's playlist, the indicator and the
	 * preference REPEAT_MODE. Toast as in setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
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

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs == null) { return null; }

		// valueOf throws if the stored text is not a ShuffleMode name. The repeat loader below
		// behaves the same way.
		return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs == null) { return null; }

		return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void showToast(String message)
	{
		if ((message == null) || (message.length() == 0))
		{
			return;
		}

		// One toast is created lazily and then only gets new text, so repeated messages do not
		// pile up.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Both buttons call the same click listener, which tells them apart by the which value. Back
	 * or touching outside calls the cancel handler instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener continueHandler, DialogInterface.OnCancelListener cancelHandler)
	{
		final AlertDialog dialog
			= new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, continueHandler)
				.setNegativeButton(android.R.string.cancel, continueHandler)
				.setOnCancelListener(cancelHandler)
				.create();

		dialog.show();
	}

	/**
	 * The playing look is forced off unless the service plays this playlist. The play button shows
	 * when not playing and the pause button when playing; the buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		int visibility;

		//	Only show the playing state if the service is playing this playlist.
		playing = ((playing) && (isPlayingPlaylist()));

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			visibility = (playing ? View.GONE : View.VISIBLE);
			playButton.setVisibility(visibility);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			visibility = (playing ? View.VISIBLE : View.GONE);
			pauseButton.setVisibility(visibility);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name, and an existing file at the path the
	 * service gives for that name. The background sync task calls it.
	 */
	private boolean isCachedFile(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& (new File(audioCacheService.getCachedFilePath(fileName))).exists();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony()
	{
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE disables the
		// ringtone features.
		return (phoneManager == null) || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected boolean isParentReachable()
	{
		return  navigationHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1591451835_464ed2693e_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//	Returns the display name of the given ringtone type.
	private String getRingtoneTypeName(int type)
	{
		String typeName;
		int stringRes;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				stringRes = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringRes = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				stringRes = R.string.ringtone;
				break;
			}

			default:
			{
				// Only the three RingtoneManager types have display names. Other values reach here
				// only through a bad caller.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		typeName = getString(stringRes);

		return typeName;
	}

	/**
	 * Before the menu exists, the request is only recorded in progressPending. onCreateOptionsMenu
	 * calls this again once the refresh item is found, which expands its action view.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem == null)
		{
			progressPending = true;
		}
		else
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later menu does not start stale
	 * progress.
	 */
	private void stopRefreshProgress()
	{
		//	Stop the animated progress "throbber" if it's active.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Only the file name goes in the intent. The playlist object reaches the manager's worker
	 * through its static current playlist, which is set just before the service starts. The
	 * manager reports back with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.SAVE", null, this, Audioplayer_1591451835_464ed2693e_PlaylistManager.class);
		saveIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", "Audioplayer_1591451835_464ed2693e_playlist.json");

		Audioplayer_1591451835_464ed2693e_PlaylistManager.setCurrentPlaylist(playlist);	//	Save this object instance on the worker thread.
		startService(saveIntent);
	}

	/**
	 * Reads listIndex from the activity-scoped preferences. The default 0 scrolls to the top.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
	 * stores the player state name and the current track index. Nothing is stored before the
	 * layout manager exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The timer repeats the tick runnable until stopBlinking is called.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Returns without stopping when the time label has not been looked up. Otherwise it stops the
	 * timer and shows the label, since a tick may have left it hidden.
	 */
	private void stopBlinking()
	{
		if ((blinkTimer == null) || (currentTimeView == null)) return;

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * The central test used by the receivers, the UI refresh and the buttons: the service exists,
	 * this screen has a list, and that list matches the service's.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
	}

	/**
	 * From API 23 the special WRITE_SETTINGS grant is needed to change system sounds; on earlier
	 * versions the check always passes.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)	{
			allowed = (Settings.System.canWrite((Context) this));
		}

		return allowed;
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false. This method
	 * never changes lastBadHtml.
	 */
	private boolean isNewBadHtml(String urlInfo)
	{
		boolean isNew = false;

		if (urlInfo != null)
		{
			isNew = (!urlInfo.equals(lastBadHtml));
		}

		return isNew;
	}

	/**
	 * Stores the type and track, then asks the user. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult continues from there. Any other
	 * answer, or dismissing the dialog, drops the request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
	{
		permissionRequestCode = ringtoneType;
		permissionTrackIndex = trackIndex;

		final String settingsMessage = getString(R.string.write_settings_permission_request);

		showConfirmDialog(
			settingsMessage,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							//	The user has declined. Forget about the permission request.
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}

						case DialogInterface.BUTTON_POSITIVE:
						{
							//	Open the system settings screen for this app.
							Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							requestIntent.setData(Uri.parse("package:com.selvilia.bird.sounds.appsmix"));
							// Request code 50 is the value onActivityResult checks for.
							startActivityForResult(requestIntent, 50);
							break;
						}

						default:
						{
							//	The user has declined. Forget about the permission request.
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					//	The user has dismissed the dialog. Forget about the permission request.
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
		);
	}

	private void applyToolbarTheme(int swatchColor)
	{
		// -1 means there is no swatch color, so the primary color comes from the toolbar theme
		// attribute. If that attribute does not resolve, primaryColor keeps its earlier value.
		if (swatchColor == -1)
		{
			int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tt != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, tt));
			}
		}
		else
		{
			primaryColor = swatchColor;
		}

		// The secondary color starts equal to the primary one and is replaced only when the
		// toolbar theme resolves.
		secondaryColor = primaryColor;

		// Playback buttons and time and title text get the primary tint. The shuffle and repeat
		// indicators get the secondary tint until updateModeIndicators tints them for the current
		// mode.
		int inverted = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (inverted != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, inverted), primaryColor);
		}

		ImageView	imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView	textView;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * A primaryColor of -1 leaves the controls' background alone. The inverse color is passed on
	 * as the swatch, so -1 there falls back to the theme color. The parameter hides the field of
	 * the same name.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int inverseColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout healthBar = (LinearLayout) findViewById(R.id.music_controls);
			if (healthBar != null)
			{
				healthBar.setBackgroundColor(toolbarColor);
			}
		}

		// Runs even without a primary color, so the indicators are always tinted again.
		applyToolbarTheme(inverseColor);
	}

	/**
	 * Pins share as an always-visible action with its icon, or removes it. The refresh item is
	 * kept only when refreshNeeded is set, and any progress requested earlier starts as soon as
	 * the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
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

		// Without refresh, refreshMenuItem is cleared, so later progress requests are only
		// recorded.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the options menu. Refresh saves the list position and expands the playlist again.
	 * The repeat items work only with a playlist. Share builds a text and opens the system share
	 * chooser, and stop sends the service's stop action. The shuffle items apply their mode but
	 * report false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			// The text comes from the service's now-playing text when the service is prepared,
			// else from the playlist's current item, else from the app name. For example, a
			// now-playing text Robin on an item that shows its uri gives the listening_to text for
			// Robin, then a space, then the uri.
			case R.id.share:
			{
				String nowPlayingText = "";

				if ((audioService != null) && audioService.isPrepared())
				{
					String serviceText = audioService.getNowPlayingText();
					if ((serviceText != null) && (serviceText.length() > 0) && (!serviceText.equals(getString(R.string.no_track))))
					{
						nowPlayingText = getString(R.string.listening_to, serviceText);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if ((trackItem != null) && trackItem.showsUri())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += trackItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Used only when the service is missing or not prepared.
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		// Items handled here return true; all others go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the radio items that match the current modes. A repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem  item;
        SubMenu   menuHost;

        if ((item = menu.findItem(R.id.shuffle_mode)) != null && (menuHost = item.getSubMenu()) != null)
        {
            int selectedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if ((item = menuHost.findItem(selectedId)) != null)
            {
                item.setChecked(true);
            }
        }

        if ((item = menu.findItem(R.id.repeat_mode)) != null && (menuHost = item.getSubMenu()) != null)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int selectedId = R.id.repeat_mode_off;

            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    selectedId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS:
                {
                    selectedId = R.id.repeat_mode_all;
                    break;
                }
                default:
                {
                    break;
                }
            }

            if ((item = menuHost.findItem(selectedId)) != null)
            {
                item.setChecked(true);
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Order matters here. The controls stub is inflated before the buttons are looked up, and the
	 * list is set up before any playlist is shown. Saved state is restored before the playlist is
	 * loaded, and the autoplay index is read before refreshPlaylistView may use it. The theme is
	 * applied last, once every control exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1591451835_464ed2693e_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevTrackButton;

		prevTrackButton = (ImageButton) findViewById(R.id.prev);
		if (prevTrackButton != null)
		{
			prevTrackButton.setOnClickListener(this);
		}

		ImageButton nextTrackButton;

		nextTrackButton = (ImageButton) findViewById(R.id.next);
		if (nextTrackButton != null)
		{
			nextTrackButton.setOnClickListener(this);
		}

		ImageButton shuffleButton;

		shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton;

		repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The controls stub is inflated before this lookup. recyclerView is used without a null
		// check from here on.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once per instance and used when no now-playing text exists.
		if (appNameResId == -1)
		{
			appNameResId = AppNameUtils.getAppNameResId(this);
		}

		boolean configChanged = false;

		// A non-null pendingTrackItem means a lookup was interrupted by recreation. configChanged
		// then forces the playlist load to use max age 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo             = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml                  = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem             = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				configChanged = true;
			}

			trackInfoTitle               = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum               = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist              = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear                = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast           = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription         = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY             = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// The progress and refresh flags are restored before onCreateOptionsMenu runs, so a
			// refresh already in progress shows as soon as the menu exists.
			progressPending              = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded                = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable           = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the launch intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;

		// While the manager is busy, no new work is started. The broadcast from the running
		// request delivers the playlist.
		if (Audioplayer_1591451835_464ed2693e_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			//	Determine if we should create a new playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591451835_464ed2693e_track_types, R.array.Audioplayer_1591451835_464ed2693e_track_files);

			if (playlistExpandable)
			{
				//	The playlist is expandable, so load it and offer a refresh action.
				refreshNeeded = true;

				// The playlist is loaded with max age 0 when a track info dialog or lookup is
				// being restored, and otherwise with one day, 24*60*60*1000 = 86,400,000 ms.
				loadPlaylist(showingTrackInfo || configChanged ? 0L : 24 * 60 * 60 * 1000L);
			}
			else
			{
				//	The playlist is not expandable, so build it from the resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays and shown at once, with the stored modes.
				builder.key = "Audioplayer_1591451835_464ed2693e/playlist_0";

				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
							R.array.Audioplayer_1591451835_464ed2693e_track_files, R.array.Audioplayer_1591451835_464ed2693e_track_titles, R.array.Audioplayer_1591451835_464ed2693e_track_descriptions, R.array.Audioplayer_1591451835_464ed2693e_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();

				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			//	It is currently loading or expanding.
			if (savedInstanceState == null)
			{
				// After a fresh launch the flags are worked out again; after recreation they came
				// from the saved state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591451835_464ed2693e_track_types, R.array.Audioplayer_1591451835_464ed2693e_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Only an expand shows progress; a plain load does not.
			if (Audioplayer_1591451835_464ed2693e_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// The hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout)
		);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tints the controls from the theme until onToolbarSwatchReady supplies colors.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track info dialog. Its view is kept in trackInfoView so onPrepareDialog can
	 * fill it, and both ways of closing it clear showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog shown during a lookup. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog myDialog;

		switch (id)
		{
			case 2:	//	Track info.
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				myDialog = builder.create();

				break;
			}

			case 3:	//	Please wait while getting the track info.
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog(3) creates and prepares it again. This happens only while a
						// task exists.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				myDialog = progressDialog;

				break;
			}

			default:
			{
				myDialog = super.onCreateDialog(id);
				break;
			}
		}

		return myDialog;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the service reference. Unbinding has already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Fills dialog 2 from the stored fields, or starts the lookup for dialog 3. The lookup type
	 * depends on the item. Live streams use MetadataLoader unless their uri equals lastBadHtml.
	 * Assets use AssetMetadataTask on an opened asset descriptor, and other items use
	 * StreamLoader. Results come back through callback objects that call the static helpers at the
	 * end of this class.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// The dialog is filled only while it is meant to show and its view exists.
				if (showingTrackInfo == false)
				{
					break;
				}

				if (trackInfoView == null)
				{
					break;
				}

				TextView	textView;
				View		viewX;
				View		viewY;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty title shows the track_has_no_title text. The other fields instead
					// hide their heading, line and text when empty.
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				viewX = trackInfoView.findViewById(R.id.artist_heading);
				viewY = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (viewX != null) { viewX.setVisibility(View.VISIBLE); }
					if (viewY != null) { viewY.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (viewX != null) { viewX.setVisibility(View.GONE); }
					if (viewY != null) { viewY.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				viewX = trackInfoView.findViewById(R.id.album_heading);
				viewY = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (viewX != null) { viewX.setVisibility(View.VISIBLE); }
					if (viewY != null) { viewY.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (viewX != null) { viewX.setVisibility(View.GONE); }
					if (viewY != null) { viewY.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				viewX = trackInfoView.findViewById(R.id.year_heading);
				viewY = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (viewX != null) { viewX.setVisibility(View.VISIBLE); }
					if (viewY != null) { viewY.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (viewX != null) { viewX.setVisibility(View.GONE); }
					if (viewY != null) { viewY.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				viewX = trackInfoView.findViewById(R.id.shoutcast_heading);
				viewY = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (viewX != null) { viewX.setVisibility(View.VISIBLE); }
					if (viewY != null) { viewY.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (viewX != null) { viewX.setVisibility(View.GONE); }
					if (viewY != null) { viewY.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				viewX = trackInfoView.findViewById(R.id.description_heading);
				viewY = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (viewX != null) { viewX.setVisibility(View.VISIBLE); }
					if (viewY != null) { viewY.setVisibility(View.VISIBLE); }
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						//	Restore the scroll position of the dialog.
						final ScrollView	scrollView   = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the scroll happens after the new text has been laid out
							// and the scroll range includes it.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (viewX != null) { viewX.setVisibility(View.GONE); }
					if (viewY != null) { viewY.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				break;
			}

			case 3:
			{
				// Read into a final local so the callbacks can capture it.
				final AudioItem currentItem = pendingTrackItem;

				if (currentItem == null)
				{
					if (handler != null)
					{
						// With nothing to look up, the progress dialog is removed after prepare
						// returns rather than during it, and the user is told.
						handler.post(new Audioplayer_1591451835_464ed2693e$19(this));
					}

					break;
				}

				// Live streams are asked for their metadata by uri.
				if (currentItem.type.isLiveStream())
				{
					//	Only query the stream if it hasn't already failed with the same response.
					if (isNewBadHtml(currentItem.uri))
					{
						pendingTrackItem = currentItem;

						MetadataLoader loader = new MetadataLoader(new Audioplayer_1591451835_464ed2693e$16(this, currentItem));
						infoTask = loader;
						loader.execute(currentItem.uri);
					}
					else
					{
						// A uri that already failed skips the network request. showTrackInfo with
						// the empty result leaves the metadata section blank.
						showTrackInfo(currentItem, PlaylistResult.empty());
					}

					break;
				}

				// Set again so a recreation during the lookup saves the item and restarts the
				// lookup.
				pendingTrackItem = currentItem;

				TrackInfoCallback newTask = new Audioplayer_1591451835_464ed2693e$17(this, currentItem);

				if (currentItem.isAsset())
				{
					AssetMetadataTask aDt = new AssetMetadataTask(newTask);
					infoTask = aDt;

					try
					{
						String assetUri = currentItem.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						// For example, folder birds and uri robin.mp3 open birds/robin.mp3. A null
						// or empty folder leaves the uri as it is.
						if ((assetFolder != null) && (!("".equals(assetFolder))))
						{
							assetUri = assetFolder + "/" + assetUri;
						}

						AssetFileDescriptor afd = getAssets().openFd(assetUri);
						aDt.execute(afd);
					}
					catch (IOException e)
					{
						e.printStackTrace();

						// If the asset cannot be opened, the lookup state is cleared and a posted
						// callback reports it from the handler's thread.
						infoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Audioplayer_1591451835_464ed2693e$18(this, currentItem));
						}
					}
				}
				else
				{
					// Items that are neither live streams nor assets are read by uri through
					// StreamLoader.
					StreamLoader sDt = new StreamLoader(newTask);
					infoTask = sDt;
					sDt.execute(currentItem.uri);
				}

				break;
			}

			default:
			{
				break;
			}
		}
	}

	/**
	 * Marks that this instance is being kept for a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, lookup, status and menu flags that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Each key here matches the one onCreate reads back.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the info dialog shows;
		// otherwise the last stored value is saved.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The list position is saved every time the screen leaves the foreground, so
	 * refreshPlaylistView can restore it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		//	Restore default value.
		configRetained = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Runs only for expandable playlists. If the manager has expanded a list since, it is expanded
	 * again here; if a saved list exists, it is reloaded with a one-day age limit. Any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.refresh();

			//	See if the expand service has already saved the new list.
			PlaylistStatus status = Audioplayer_1591451835_464ed2693e_PlaylistManager.readStatus(this);

			// The status is read from storage, which may have changed while this screen was
			// stopped.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Binds both services when not already bound, registers each receiver once, and refreshes the
	 * player UI. Everything done here is undone in onStop, so each start/stop pair leaves no extra
	 * bindings or receivers.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind flags stop a second bind while the first connection is still pending.
		if ((!serviceBound) && (!serviceBindRequested))
		{
			serviceBindRequested = true;

			Intent startIntent = new Intent("com.selvilia.bird.sounds.appsmix.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each new connection starts a fresh CacheSyncTask in cacheServiceConnection.
		if (!cacheServiceBound) {
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
				cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered for the five playback actions that AudioServiceReceiver tests.
		if (serviceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				broadcastManager.registerReceiver(serviceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selvilia.bird.sounds.appsmix.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				//	Local broadcast.
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				//	Local broadcast.
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Called before the service may be connected. With no service it shows the idle state, and
		// onServiceConnected refreshes again.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the sync task, unbinds both services, unregisters the receivers, drops the cached
	 * seek bar and title views, and stops refresh progress.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// The manager check avoids starting a second save or overlapping an expand.
		if (playlistExpandable && !Audioplayer_1591451835_464ed2693e_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelled with interrupt, before unbinding the cache service the task works with.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// A bind that was requested but not yet connected is also unbound, then both flags are
		// cleared.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// onStart looks these views up again, so stale references do not outlive the stop.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If the grant now exists,
	 * setRingtoneWithPermission continues with the storage permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//	Returning from the system "modify system settings" screen.
		if (requestCode == 50)
		{
			// The track index from before the settings screen is still in permissionTrackIndex, so
			// the same track gets the sound.
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
				{
					setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission. An empty
	 * result array means the request was cancelled, and nothing is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				//	If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				//	If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				//	If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared for every request code, including the ones passed to the
		// base class.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Handles the player buttons. Play and pause send their service actions. Previous and next go
	 * through the service when it plays this playlist, and otherwise only move the playlist's
	 * index and redraw. Shuffle toggles its mode and repeat cycles through its modes, each with a
	 * toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) { return; }

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service always gets this screen's list before play, so play starts this
				// playlist even if the service held another one.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index is the track to play, or 0 without a playlist.
				i.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				i.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);

				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null)
			{
				// Without playback, only the selection moves, so the list shows the new current
				// row.
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null)
			{
				// MANUAL passes the reason for the move to the playlist.
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The cycle is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode)
			{
				case OFF:
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id picks the action. Sound entries check the
	 * write-settings grant first and then the storage permission. The cache actions use the bound
	 * cache service, or send an intent to AudioCacheService when it is not bound. Handled groups
	 * return true, and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// -1 marks an item not created with a track index, so the base class handles it.
		int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		boolean logEvent = false;
		Intent shareIntent = null;

		switch (item.getGroupId())
		{
			case 6:	//	Track info.
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);

					if (trackItem != null)
					{
						// pendingTrackItem must be set before showDialog(3), because
						// onPrepareDialog reads it to start the lookup.
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}

				break;
			}

			case 1:	//	Ringtone.
			{
				if (ringtoneEnabled)
				{
					// Without the write-settings grant, the user is sent to the system screen
					// first, and onActivityResult picks up the same type and track.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}

				break;
			}

			case 2:	//	Notification sound.
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}

				break;
			}

			case 3:	//	Alarm sound.
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}

				break;
			}

			case 4:	//	Share.
			{
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);

						if (trackItem != null)
						{
							String nowPlayingText = buildNowPlayingText(trackItem);
							// An empty share text falls back to the app-name text, as in the share
							// option.
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}

				break;
			}

			// Builds a start intent for this track index with playlist id, manager prefix,
			// optional title and a pending load intent. The intent is wrapped in a PendingIntent
			// that the cache service fires after the download finishes. The two PendingIntents get
			// separate request codes from RequestCodes.next(), so neither replaces the other.
			case 11:	//	Play the saved file.
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);

					if ((trackItem != null) && trackItem.isCacheable() && (!trackItem.type.isLiveStream()))
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;

						Intent startIntent = new Intent("com.selvilia.bird.sounds.appsmix.audio.action.PLAY", null, this, AudioService.class);
						startIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", index);
						startIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							startIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						startIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591451835_464ed2693e_PlaylistManager.getPrefix());
						if ((title != null) && (!title.isEmpty()))
						{
							startIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TITLE", title);
						}

						Intent loadIntent = Audioplayer_1591451835_464ed2693e_PlaylistManager.createLoadIntent(this, "Audioplayer_1591451835_464ed2693e_playlist.json");
						// The pending load intent lets the playback service reload this saved
						// playlist when it starts from the download result.
						startIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
						if (autoPlayIntent != null)
						{
							if (audioCacheService != null)
							{
								// When bound, the download starts through the service directly.
								// Otherwise an equivalent DOWNLOAD intent carries the uri,
								// autoplay flag and pending intent.
								audioCacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
							}
							else
							{
								//	Download the item and play it when done.
								Intent downloadIntent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}

							logEvent = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case 12:	//	Save the file on the device.
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);

					if ((trackItem != null) && trackItem.isCacheable() && (!trackItem.type.isLiveStream()))
					{
						// Both paths download without autoplay; the bound service call takes only
						// the uri.
						if (audioCacheService == null)
						{
							//	Download the item (to be played later).
							Intent startIntent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", trackItem.uri);
							startIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY", false);
							startService(startIntent);
						}
						else
						{
							audioCacheService.download(trackItem.uri);
						}
					}
				}

				break;
			}

			// Needs both a playlist and a bound cache service; otherwise nothing happens.
			case 13:	//	Revert to streaming.
			{
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}

				break;
			}

			case 14:
			case 15:	//	Play the track.
			{
				// Groups 14 and 15 both play the track.
				playTrack(index);
				logEvent = true;

				break;
			}

			case 16:	//	Pause the track if the service is playing it.
			{
				// The pause and stop actions are sent only when the index is the current track of
				// the list the service plays.
				if (    (audioService != null) && (playlist != null)
					 && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case 17:	//	Stop the track if the service is playing it.
			{
				if (    (audioService != null) && (playlist != null)
					 && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case 18:	//	Restart the track.
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean updated = false;

					// For the playing track, playback seeks to 0. The cached size is reset to 0
					// when the cache service is bound, whether or not the track is playing. The
					// list is redrawn only if something changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(index), 0);
						}

						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(index), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) { adapter.notifyDataSetChanged(); }
					}
				}

				break;
			}

			case 19:	//	Delete the file from the device.
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						// Without a bound cache service, a DELETE intent carries the uri instead.
						if (audioCacheService == null)
						{
							Intent startIntent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", trackItem.uri);
							startService(startIntent);
						}
						else
						{
							audioCacheService.deleteCache(trackItem.uri);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// getEventName and the analytics title are read only for actions that started playback or
		// a download.
		if (logEvent)
		{
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Clears the lookup state at once, then on the handler's thread swaps the progress dialog for
	 * the info dialog. It resets the saved scroll, so each new dialog starts at the top.
	 */
	private void showTrackInfo(final AudioItem item, final PlaylistResult result)
	{
		infoTask = null;
		pendingTrackItem = null;

		if (handler == null) { return; }

		handler.post(
			new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed first, so it cannot cover the info dialog.
					removeDialog(3);

					setTrackInfo(item, result);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			}
		);
	}

	//	Fills the Track Info dialog fields from the item and its stream metadata.
	private void setTrackInfo(AudioItem item, PlaylistResult result)
	{
		String	trackInfo;

		// Metadata is used only when the result is non-null and is not the PlaylistResult.empty()
		// instance. The dialog then lists online or offline status (status other than 0 means
		// online), current and unique listeners, peak, maximum and bitrate, one per line.
		if ((result != null) && (result != PlaylistResult.empty()))
		{
			String	nl = System.getProperty("line.separator");

			// For example, title Robin and song title Dawn give "Robin", a blank line, then
			// "Dawn". An empty song title leaves the item title alone.
			trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + nl + nl + result.getSongTitle() : item.title;

			trackInfo
				= getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ nl + getString(R.string.metadata_peak_listeners,  result.peakListeners)
					+ nl + getString(R.string.metadata_max_listeners, result.maxListeners)
					+ nl + getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfo = "";
		}

		trackInfoShoutcast           = trackInfo;

		// Artist, album and year are always blank, so onPrepareDialog hides those rows.
		trackInfoArtist              = "";
		trackInfoAlbum               = "";
		trackInfoYear                = "";

		trackInfoDescription         = item.description;
	}

	//	The track info listeners $16 to $19 reach the screen through these.
	static void showTrackInfo(Audioplayer_1591451835_464ed2693e activity, AudioItem item, PlaylistResult result)
	{
		activity.showTrackInfo(item, result);
	}

	static void updateCurrentTrackViews(Audioplayer_1591451835_464ed2693e activity)
	{
		activity.updatePlaybackUi();
	}

	static void updatePlayButton(Audioplayer_1591451835_464ed2693e activity)
	{
		// isPlayingPlaylist runs first and checks that audioService is non-null, so the
		// isPlaying() call after it is reached only with a service.
		activity.updatePlayPauseButtons(activity.isPlayingPlaylist() && activity.audioService.isPlaying());
	}

	static void updateAudioButtons(Audioplayer_1591451835_464ed2693e activity)
	{
		activity.updateModeIndicators();
	}
}
