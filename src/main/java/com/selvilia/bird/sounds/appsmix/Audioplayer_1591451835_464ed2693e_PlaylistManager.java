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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is caught in
 * onStartCommand on the main thread so it can reach a job that is already running. Status is also
 * written to shared preferences so the static checks can read it without a service instance.
 */
public class Audioplayer_1591451835_464ed2693e_PlaylistManager extends IntentService
{
  /**
   * Static so other components can read it through getCurrentPlaylist. Only a successful LOAD or
   * EXPAND replaces it.
   */
  private static Playlist currentPlaylist;
  /**
   * The volatile fields are written by the main thread (onStartCommand, onDestroy) and read by the
   * worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  
  public Audioplayer_1591451835_464ed2693e_PlaylistManager()
  {
    super("Audioplayer_1591451835_464ed2693e_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1591451835_464ed2693e_PlaylistManager.class);
    
    localIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
    // extra gets the one-day default instead.
    localIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localObject = null;
    
    this.playlistFile = new Playlist.PlaylistLoader();
    if (this.playlistFile == null)
    {
      return localObject;
    }
    try
    {
      // The time is taken before loading, so age is measured from when the load started.
      long l = System.currentTimeMillis();
      this.playlistFile.load(this, paramString);
      if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.isFailed()))
      {
        // A negative age means the file's timestamp is in the future, and that also counts as
        // stale. Example: with a max age of 86400000 and a file saved 90000000 ms earlier, the
        // status is STALE and null is returned.
        long l2 = l - this.playlistFile.timestamp;
        // a non-positive max age disables the staleness check
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return localObject;
        }
        localObject = this.playlistFile.createPlaylist(this);
        
        setStatus(PlaylistStatus.FRESH);
        
        // AudioService is told about the playlist before onHandleIntent stores it as current or
        // broadcasts it.
        AudioService.onPlaylistLoaded(localObject);
      }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localObject;
  }
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager", 0);
    if (localSharedPreferences != null) {
      if (localSharedPreferences.contains("STATUS")) {
        // The stored string must be a PlaylistStatus constant name, because valueOf throws on
        // anything else.
        localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return localPlaylistStatus;
  }
  
  public static String getPrefsName()
  {
    return "com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, and
   * nothing is written.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      
      this.playlistFile = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        this.playlistFile.save(this, paramString);
        
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
      }
    }
  }
  
  /**
   * Keeps the in-memory and persisted status in step. broadcastError reads this.status, so callers
   * set the status before broadcasting.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    storeStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", paramString);
    
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously on the worker thread, so the static is* checks see the new
        // status before the next step runs.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Receivers use this extra to tell which failure happened. Null filename or id extras are left
    // out.
    localIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These checks read the persisted status, not the field, so they work without a running service
   * instance.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    
    return localPlaylistStatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is never marked cancelled here. Only a loader that is loading or saving
    // is.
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
  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent is ignored.
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      Playlist localPlaylist1;
      if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.LOAD".equals(str1))
      {
        // LOADING is set before the filename is validated, so isLoadingOrExpanding is true from
        // the start.
        setStatus(PlaylistStatus.LOADING);
        
        String str2 = paramIntent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is 24 hours.
        long l = paramIntent.getLongExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 == null) || ("".equals(str2)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
        }
        else
        {
          localPlaylist1 = loadPlaylist(str2, l);
          // If cancellation arrives after loadPlaylist returns, the result is CANCELLED_LOADING
          // even though FRESH was stored and AudioService was notified. The current playlist is
          // left unchanged.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())))
          {
            // A cancelled builder from an earlier EXPAND in this service instance also makes this
            // load count as cancelled.
            if ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled()))
            {
              // A null result means STALE, NOT_FOUND or ERROR_LOADING. If the loader failed
              // without throwing, the status is still LOADING. The STATUS extra tells receivers
              // which case it was.
              if (localPlaylist1 == null)
              {
                Intent localIntent2 = new Intent();
                localIntent2.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent2.addCategory("android.intent.category.DEFAULT");
                localIntent2.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS", this.status.name());
                localIntent2.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", str2);
                
                this.broadcaster.sendBroadcast(localIntent2);
              }
              else if (localPlaylist1 != null)
              {
                Intent localIntent3 = new Intent();
                localIntent3.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent3.addCategory("android.intent.category.DEFAULT");
                
                currentPlaylist = localPlaylist1;
                localIntent3.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", str2);
                localIntent3.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
                
                this.broadcaster.sendBroadcast(localIntent3);
              }
            }
            else
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(str2, null);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            
            broadcastError(str2, null);
          }
        }
      }
      else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // EXPAND works on the playlist left by an earlier LOAD or EXPAND, and fails without one.
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        localPlaylist1 = null;
        String str3 = localPlaylist2.id;
        // All four resource ids are required. The default of 0 is not a valid resource id, so
        // getStringArray would throw.
        int i = paramIntent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str5 = paramIntent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME");
        // Saving needs the flag and a filename that is not empty. A null filename passes this
        // check, but savePlaylist then reports ERROR_SAVING.
        boolean bool = (!"".equals(str5)) && (paramIntent.getBooleanExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist2.id);
          return;
        }
        else
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.playlistExpander = new Playlist.PlaylistBuilder(localPlaylist2.id, localPlaylist2.title);
            if (this.playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              
              this.playlistExpander.category = localPlaylist2.category;
              this.playlistExpander.author = localPlaylist2.author;
              this.playlistExpander.description = localPlaylist2.description;
              this.playlistExpander.artwork = localPlaylist2.artwork;
              
              localPlaylist1 = this.playlistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        // Cancellation during the build wins, even when build returned a playlist.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str3);
        }
        else if (localPlaylist1 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          
          AudioService.onPlaylistExpanded(localPlaylist2);
          if (localPlaylist1 != null)
          {
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            
            currentPlaylist = localPlaylist1;
            localIntent1.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
            
            this.broadcaster.sendBroadcast(localIntent1);
          }
          // Saving happens after the EXPANDED broadcast, so receivers see EXPANDED before the
          // status moves to SAVING.
          if (bool) {
            savePlaylist(localPlaylist1, str5);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str3);
        }
      }
      else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        localPlaylist1 = currentPlaylist;
        
        String str6 = paramIntent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME");
        
        savePlaylist(localPlaylist1, str6);
      }
      else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.CANCEL".equals(str1)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread before the intent is queued. The cancelled flag is never reset, so
    // later LOAD and EXPAND jobs in this instance also end up cancelled.
    if ((paramIntent != null) && ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451835_464ed2693e.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
