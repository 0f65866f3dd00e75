/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a fuller playlist from the shared current playlist plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, and the static status helpers read it back
 * from any context. Results go out as local broadcasts whose extras carry the filename, playlist
 * id or status. A CANCEL intent acts at once in onStartCommand on the main thread, setting flags
 * that the worker thread checks between steps.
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

public class Audioplayer_1591452032_13c5686db5_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcaster;
   /**
    * Shared by every instance and by other classes through the static getter and setter.
    * Successful load and expand set it just before broadcasting, and EXPAND and SAVE read it, so
    * EXPAND needs an earlier load or setCurrentPlaylist.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
    * once set it stays true for the rest of this instance's life.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Each load or save replaces this loader, and each expand replaces the builder, so a cancel
    * always reaches the most recent job.
    */
   private volatile Playlist.PlaylistLoader store;
   private volatile Playlist.PlaylistBuilder expander;

   public Audioplayer_1591452032_13c5686db5_PlaylistManager() {
      super("Audioplayer_1591452032_13c5686db5_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // The loader is left alone while SAVING, because the same field then holds the saving loader
      // and a write in progress would otherwise be cut off.
      if(this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
         this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME");
            // The default 86400000 ms is one day (24 × 60 × 60 × 1000); createLoadIntent sends 0
            // instead, which turns the age check off.
            long maxAgeMillis = intent.getLongExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // A cancel that arrives during the load discards the result. All three signals are
               // checked: the service flag, the loader, and a builder left over from an earlier
               // EXPAND.
               if(!this.cancelled && (this.store == null || !this.store.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     this.broadcastLoaded(filename, playlist);
                  } else {
                     // A null playlist without a cancel covers the stale, not-found and load-error
                     // cases, and the broadcast carries whichever status loadPlaylist set.
                     this.broadcastNotLoaded(filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               int filesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME");
               // An empty filename turns saving off. A null filename still passes this test, and
               // savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist playlist;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  playlist = null;
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                     if(this.expander != null) {
                        // Each id must name a string array, and 0 is never a valid resource id, so
                        // all four extras are required or getStringArray throws
                        // Resources.NotFoundException.
                        String[] names = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The source's metadata is copied so that the expanded playlist keeps the
                        // author, artwork, description and link.
                        this.expander.author = source.author;
                        this.expander.artwork = source.artwork;
                        this.expander.description = source.description;
                        this.expander.link = source.link;
                        playlist = this.expander.addTracks(names, titles, descriptions, trackTypes).build();
                     }
                  }
               } else {
                  playlist = null;
               }

               // This is tested before success, so a build that was cancelled by onStartCommand or
               // onDestroy reports CANCELLED_EXPANDING even if it still returned a playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the source playlist, and it is told before
                  // broadcastExpanded swaps currentPlaylist to the new one.
                  AudioService.onPlaylistExpanded(source);
                  this.broadcastExpanded(playlist);
                  if(saveAfterExpanding) {
                     // The save runs in the same intent after the broadcast, so the status goes
                     // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                     this.savePlaylist(playlist, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; if it is null, the result is
            // ERROR_SAVING and an error broadcast.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME"));
         } else if("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   /**
    * With a max age of 0, loadPlaylist accepts a stored playlist whatever its timestamp.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.action.LOAD", null, context, Audioplayer_1591452032_13c5686db5_PlaylistManager.class);
      intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * The action and broadcast strings share this prefix, but the extras keys use a different one.
    */
   public static String getActionPrefix() {
      return "com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Audioplayer_1591452032_13c5686db5_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * Reads the persisted value, so it reflects the last status written, possibly by an earlier
    * run. It returns UNKNOWN when the key is absent, and a stored text that is not a
    * PlaylistStatus name makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager", MODE_PRIVATE);
      return settings != null && settings.contains("STATUS")?PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())):status;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns a playlist only when the load finished without being cancelled or failing and passed
    * the age check; otherwise it returns null, with the status telling why.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.store = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.store != null) {
         try {
            long loadBeganTime = System.currentTimeMillis();
            this.store.load(this, filename);
            if(!this.store.isCancelled() && !this.store.isFailed()) {
               // A timestamp later than the start time gives a negative age, which also counts as
               // stale.
               long age = loadBeganTime - this.store.timestamp;
               // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before the start,
               // age is 90000000 > 86400000, so the status is STALE and null is returned.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.store.createPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // Runs after FRESH is recorded, so any status read during this callback already
                  // shows FRESH.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass; a missing file is reported as
            // NOT_FOUND rather than as a load error.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // Needs a non-null playlist and a non-empty filename; otherwise nothing is written and an
      // error broadcast is sent.
      if(playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         // Replaces the loading loader, so onDestroy's SAVING check now protects this writer.
         this.store = new Playlist.PlaylistLoader(playlist);
         if(this.store == null) {
            return;
         }

         try {
            this.store.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
         }
      }

   }

   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      // The field feeds the status extra of later broadcasts, and the persisted copy feeds
      // readStatus in other components.
      this.saveStatus("STATUS", newStatus);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences settings = this.getSharedPreferences("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager", MODE_PRIVATE);
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously on the worker thread, so the new status is stored before
            // any broadcast that follows it.
            editor.commit();
         }
      }

   }

   private void broadcastNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING, because the playlist itself
      // is absent.
      intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS", this.status.name());
      intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(intent);
   }

   private void broadcastLoaded(String filename, Playlist playlist) {
      if(playlist != null) {
         Intent intent = new Intent();
         intent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // Set before the broadcast is queued, so receivers that call getCurrentPlaylist see the
         // loaded playlist.
         currentPlaylist = playlist;
         intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
         intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         this.broadcaster.sendBroadcast(intent);
      }

   }

   private void broadcastExpanded(Playlist playlist) {
      if(playlist != null) {
         Intent intent = new Intent();
         intent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         currentPlaylist = playlist;
         intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         this.broadcaster.sendBroadcast(intent);
      }

   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(intent);
   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS", this.status.name());
      // Load and save errors pass a filename and expand errors pass a playlist id; null values are
      // left out of the extras.
      if(filename != null) {
         intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
      // while a job is still running on the worker thread; other actions just pass through to
      // super.
      if(intent != null && "com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.store != null) {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Stopping triggers onDestroy, which cancels again. The CANCEL intent is still handed to
         // super and reaches onHandleIntent, where it does nothing.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
