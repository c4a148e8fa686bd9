/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records
 * progress as a PlaylistStatus persisted in private SharedPreferences and reports results through
 * broadcasts. LOAD reads a file through Playlist.PlaylistLoader, rejects stale files, and on
 * success puts the result in a static field that later EXPAND and SAVE requests read. EXPAND
 * builds a new playlist from four string-array resources and can chain a save. CANCEL is acted on
 * in onStartCommand on the main thread, so it can flag the loader or expander the worker thread is
 * using at that moment.
 */
package com.fennorex.dabkalibanaisewithout;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95204_PlaylistManager extends IntentService
{
   /**
    * Loader for the load or save in progress, replaced on each operation; volatile because
    * onStartCommand and onDestroy set its cancelMode from the main thread while the worker thread
    * runs it.
    */
   private volatile Playlist.PlaylistLoader store;
   /**
    * Expander for the EXPAND in progress; volatile for the same cross-thread cancellation as
    * store.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * In-memory copy of the last status passed to setStatus, read by broadcastError, onDestroy and
    * the PLAYLIST_NOT_LOADED broadcast.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a CANCEL intent; once set, later LOAD and EXPAND intents handled by this instance
    * report cancellation.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it is shared by every instance and by callers of getPlaylist; a successful LOAD or
    * EXPAND replaces it, and EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;
   
   static Playlist getPlaylist()
   {
      return currentPlaylist;
   }
   
   /**
    * Lets other code supply the playlist that a later EXPAND or SAVE will use.
    */
   static void setPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   /**
    * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
    * checks return true.
    */
   static boolean isLoading(ContextWrapper cw)
   {
      final PlaylistStatus status = getStatus(cw);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isExpanding(ContextWrapper cw)
   {
      return getStatus(cw) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSaving(ContextWrapper cw)
   {
      final PlaylistStatus status = getStatus(cw);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Reads the persisted status, so components without a reference to the service can poll it;
    * returns UNKNOWN when no status has been stored yet.
    */
   static PlaylistStatus getStatus(ContextWrapper cw)
   {
      PlaylistStatus ps = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = cw.getSharedPreferences("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null &&
          prefs.contains("STATUS"))
      {
         ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return ps;
   }
   
   /**
    * commit writes synchronously, so once this returns a getStatus call from another component
    * sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      
      SharedPreferences prefs = getSharedPreferences("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            edit.putString("STATUS", status.name());
            edit.commit();
         }
      }
   }
   
   // loads the playlist from file, rejecting it if it is older than maxAge
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist pl = null;
      
      store = new Playlist.PlaylistLoader();
      if (store != null)
      {
         try
         {
            // Time is taken before the load, and the file's age is measured from that moment.
            long now = System.currentTimeMillis();
      
            // run the actual load
            store.load(this, filename);
      
            // A cancelled load returns null and leaves the status unchanged; a failed one
            // reports ERROR_LOADING.
            if (!store.isCancelled() && !store.hasFailed())
            {
               long age = now - store.timestamp;
               
               // A maxAge of zero or less disables the check. With maxAge 86400000 and a timestamp
               // 90000000 ms old, age is 90000000, which is over the limit, so the file is STALE
               // and null is returned. A negative age, meaning a timestamp later than now, also
               // counts as stale.
               if (maxAge > 0 &&
                   (age < 0 || age > maxAge))
               {
                  // consider the file stale
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  // The playlist is only taken from the loader on the fresh path, so a stale file
                  // never becomes the current playlist.
                  pl = store.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
            else if (store.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // Kept apart from ERROR_LOADING so the PLAYLIST_NOT_LOADED broadcast can tell a
            // missing file from an unreadable one.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return pl;
   }
   
   // saves the playlist to file
   private void savePlaylist(Playlist pl, String filename)
   {
      // Starts true so every path that misses the success broadcast (null playlist, null or empty
      // filename, IOException) ends in ERROR_SAVING and an error broadcast.
      boolean fail = true;
      
      if (pl != null &&
          filename != null &&
         !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         
         // Stored in store so onDestroy can see it; onDestroy skips cancelling it while the status
         // is SAVING.
         store = new Playlist.PlaylistLoader(pl);
         if (store != null)
         {
            try
            {
               // run the actual save
               store.save(this, filename);
               // SAVED is set before the broadcast, so a receiver that calls getStatus sees SAVED.
               setStatus(PlaylistStatus.SAVED);
                  
               Intent intent = new Intent();
               intent.setAction("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME", filename);
               sendBroadcast(intent);
                  
               fail = false;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      
      if (fail)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   /**
    * The STATUS extra comes from the status field, so callers set the failure status first. The
    * filename and id extras are added only when they are non-null.
    */
   private void broadcastError(String filename, String id)
   {
      Intent intent = new Intent();
      intent.setAction("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
      {
         intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME", filename);
      }
      if (id != null)
      {
         intent.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.PLAYLIST_ID", id);
      }
      sendBroadcast(intent);
   }
   
   public Audio95204_PlaylistManager()
   {
      // The name given to the IntentService worker thread.
      super("Audio95204_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // don't cancel save
      if (this.status != PlaylistStatus.SAVING)
      {
         if (store != null &&
             (store.isRunning() ||
              store.isPending()))
         {
            store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
         }
      }
      
      if (expander != null &&
          (expander.isRunning() ||
           expander.isPending()))
      {
         expander.cancel();
      }
      
      super.onDestroy();
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread before super queues the intent. onHandleIntent takes intents one
      // at a time and would reach a CANCEL only after the current work ends, so cancellation acts
      // here. The CANCEL intent is still queued, and it is a no-op there.
      if (intent != null)
      {
         final String action = intent.getAction();
         if ("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;
            
            if (store != null)
            {
               store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            
            if (expander != null)
            {
               expander.cancel();
            }
            
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.action.LOAD".equals(action))
         {
            // MAX_AGE_MILLISECS defaults to 86400000 ms (24 hours) when the extra is absent.
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME");
            final long staleness = intent.getLongExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            
            if (filename == null ||
                 "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist pl = loadPlaylist(filename, staleness);
               
               // Cancellation is checked before the result, so a playlist that did load is
               // discarded when a CANCEL arrived meanwhile; a cancelled expander from an earlier
               // EXPAND also counts.
               if (cancelled ||
                   (store != null && store.isCancelled()) ||
                   (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (pl != null)
               {
                  if (pl != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is set before sending, so receivers calling getPlaylist
                     // find the new one.
                     currentPlaylist = pl;
                     broadcast.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcast);
                  }
               }
               else
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                  broadcast.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.STATUS", status.name());
                  broadcast.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME", filename);
                  sendBroadcast(broadcast);
               }
            }
         }
         else if ("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.action.EXPAND".equals(action))
         {
            // Expansion needs a playlist already in currentPlaylist, from a LOAD or from
            // setPlaylist.
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist pl = currentPlaylist;
            
            if (pl == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               final String id = pl.id;
               Playlist expanded = null;
               
               // Each resource id defaults to 0 when its extra is absent, and each is passed to
               // getStringArray below, so callers supply all four.
               final int filesId = intent.getIntExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesId = intent.getIntExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descsId = intent.getIntExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int typesId = intent.getIntExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               
               final String filename = intent.getStringExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME");
               boolean save = false;
               
               // A save follows only when SAVE_AFTER_EXPANDING is true and the filename is not
               // empty. A null filename passes this test, and savePlaylist then ends with
               // ERROR_SAVING.
               if (!"".equals(filename) &&
                   intent.getBooleanExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
               {
                  save = true;
               }
               
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, pl.id);
                  return;
               }
               else if (pl != null)
               {
                  final Resources res = getResources();
                  if (res != null)
                  {
                     // The expander is built from the source id and title, and the rest of the
                     // metadata is copied onto it before expand takes the four arrays and build
                     // produces the new playlist.
                     expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                     if (expander != null)
                     {
                        final String[] files = res.getStringArray(filesId);
                        final String[] titles = res.getStringArray(titlesId);
                        final String[] descs = res.getStringArray(descsId);
                        final String[] types = res.getStringArray(typesId);
                        
                        final Playlist.PlaylistExpander exp = expander;
                        exp.description = pl.description;
                        exp.category = pl.category;
                        exp.author = pl.author;
                        exp.artwork = pl.artwork;
                        expanded = exp.expand(files, titles, descs, types)
                           .build();
                     }
                  }
               }
               
               // Checked after expand returns, since a CANCEL from the main thread can cancel the
               // expander while it works.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
               }
               else if (expanded != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (expanded != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the current one before the broadcast, which
                     // carries only its id; receivers fetch it with getPlaylist.
                     currentPlaylist = expanded;
                     broadcast.putExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     sendBroadcast(broadcast);
                  }
                  
                  // When chained, the status goes EXPANDED, then SAVING, then SAVED or
                  // ERROR_SAVING.
                  if (save)
                  {
                     savePlaylist(expanded, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
               }
            }
         }
         else if ("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.action.SAVE".equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a null or empty filename
            // ends in ERROR_SAVING with an error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.fennorex.dabkalibanaisewithout.PlaylistManager.extra.FILENAME"));
         }
         else if ("com.fennorex.dabkalibanaisewithout.Audio95204.PlaylistManager.action.CANCEL".equals(action))
         {
            // no-op: we handle this in onStartCommand()
         }
      }
   }
}
