/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on a
 * worker thread, and reports each outcome through local broadcasts. Each job first records a
 * PlaylistStatus, both in the status field and in private SharedPreferences, so other components
 * can query progress through the static readers without holding a service instance. The loaded or
 * expanded playlist is kept in a static field that the later EXPAND and SAVE jobs read. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the running loader or builder
 * before the worker thread checks them.
 */
package com.selvilia.bird.sounds.appsmix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591451835_464ed2693e_PlaylistManager extends IntentService
{
  /**
   * Shared across service instances and callers: LOAD and EXPAND replace it on success, and EXPAND
   * and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;
  /**
   * Written by the worker thread and read by onDestroy and broadcastError, hence volatile; every
   * write goes through setStatus so preferences stay in step.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy touch these from the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  
  public Audioplayer_1591451835_464ed2693e_PlaylistManager()
  {
    super("Audioplayer_1591451835_464ed2693e_PlaylistManager");
  }
  
  /**
   * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any saved copy
   * is accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.LOAD", null, context, Audioplayer_1591451835_464ed2693e_PlaylistManager.class);
    
    intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the parsed playlist, or null when the file is missing, unreadable, stale, cancelled or
   * failed; in the last two cases the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    this.playlistFile = new Playlist.PlaylistLoader();
    if (this.playlistFile == null)
    {
      return playlist;
    }
    try
    {
      // Taken before loading, so the time spent reading the file does not count toward the age.
      long startMillis = System.currentTimeMillis();
      this.playlistFile.load(this, filename);
      if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.isFailed()))
      {
        // With the LOAD default of 86400000 ms, a file saved 25 hours earlier gives an age of
        // 90000000 ms and is STALE, and a timestamp in the future gives a negative age and is also
        // STALE.
        long ageMillis = startMillis - this.playlistFile.timestamp;
        // a non-positive max age disables the staleness check
        if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.playlistFile.createPlaylist(this);
        
        setStatus(PlaylistStatus.FRESH);
        
        // AudioService is told before the LOADED broadcast goes out from onHandleIntent.
        AudioService.onPlaylistLoaded(playlist);
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Reads the status written by storeStatus, so it works from any context and reflects the last
   * job even after the service has stopped; it returns UNKNOWN if nothing was stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        // The stored string comes from name(), so valueOf maps it back to the same constant.
        playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return playlistStatus;
  }
  
  public static String getPrefix()
  {
    return "com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
   * status moves from SAVING to SAVED or ERROR_SAVING and a matching broadcast is sent.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      
      this.playlistFile = new Playlist.PlaylistLoader(playlist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        this.playlistFile.save(this, filename);
        
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  /**
   * The field is set first because broadcastError reads it right after this call to tell receivers
   * why the job failed.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    storeStatus("STATUS", newStatus);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
    
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void storeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a static reader called after this returns sees the new
        // status.
        editor.commit();
      }
    }
  }
  
  /**
   * The extras carry the current status plus whichever of filename and playlist id are known;
   * receivers must treat both as optional.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers go only by the persisted status, so their result is as recent as the last
   * setStatus call.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    
    return playlistStatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this, so it must be set before any intent is handled.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is still saving is left alone when the status is SAVING, so destroying the
    // service does not cut off a save in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isLoading()) || (this.playlistFile.isSaving()))) {
      this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && (
      (this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      Playlist playlist;
      if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME");
        // When the extra is absent the max age is 24 hours; createLoadIntent always sets it to 0.
        long maxAgeMillis = intent.getLongExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked after the load returns, because a CANCEL may have arrived from the main thread
          // while the file was being read.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())))
          {
            if ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled()))
            {
              // The NOT_LOADED broadcast carries the status loadPlaylist left, such as STALE,
              // NOT_FOUND or ERROR_LOADING.
              if (playlist == null)
              {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
                
                this.broadcaster.sendBroadcast(notLoadedIntent);
              }
              else if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Stored before sending, so a receiver that calls getCurrentPlaylist sees the new
                // playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                
                this.broadcaster.sendBroadcast(loadedIntent);
              }
            }
            else
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            
            broadcastError(filename, null);
          }
        }
      }
      else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Read once into a local, so a replacement of the static field during the job does not
        // change what is expanded.
        Playlist toExpand = currentPlaylist;
        if (toExpand == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        playlist = null;
        String playlistId = toExpand.id;
        // A missing id defaults to 0, which getStringArray rejects with
        // Resources.NotFoundException, so callers must supply all four array ids.
        int filesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME");
        // A null filename still passes the empty-string test, and savePlaylist then reports
        // ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, toExpand.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The builder keeps the id and title of the current playlist, and the lines below copy
            // its category, author, description and artwork, so only the tracks change.
            this.playlistExpander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              
              this.playlistExpander.category = toExpand.category;
              this.playlistExpander.author = toExpand.author;
              this.playlistExpander.description = toExpand.description;
              this.playlistExpander.artwork = toExpand.artwork;
              
              // The four arrays are read from resources and handed to the builder together as the
              // track data.
              playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that reaches the builder during addTracks or build wins over the result, even
        // if a playlist was produced.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          
          // AudioService gets the playlist as it was before expansion; the built one only becomes
          // current on the next step.
          AudioService.onPlaylistExpanded(toExpand);
          if (playlist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            currentPlaylist = playlist;
            expandedIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            
            this.broadcaster.sendBroadcast(expandedIntent);
          }
          // The save runs on this same worker call, after the EXPANDED broadcast has gone out.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        
        // Saves whatever LOAD or EXPAND last made current; if nothing is there, savePlaylist
        // reports ERROR_SAVING.
        playlist = currentPlaylist;
        
        String filename = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME");
        
        savePlaylist(playlist, filename);
      }
      else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel can reach a job that is
    // already running instead of waiting behind it; the cancelled flag stays set for the rest of
    // this instance.
    if ((intent != null) && ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued here and reaches onHandleIntent, where its branch does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
