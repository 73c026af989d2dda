package com.drarevan.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Service to perform Playlist tasks such as loading, saving and expanding,
// running on a background thread in order not to block the UI thread.
public class Audio538447_PlaylistManager extends IntentService {
  
  public static String getActionPrefix() { return "com.drarevan.myapp.Audio538447.PlaylistManager."; }
  
  // Saves the current usable playlist.
  private static Playlist currentPlaylist;

  // UI broadcaster
  private LocalBroadcastManager broadcaster;

  // Playlist loader
  private volatile Playlist.Loader loader;

  // Playlist expander
  private volatile Playlist.Expander expander;
  
  // Set to true if playlist loading has been cancelled.
  private volatile boolean cancelled;
  
  // Service status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
	 * Creates the service; the name is used for the worker thread.
	 */
  public Audio538447_PlaylistManager() {
    super("Audio538447_PlaylistManager");
  }

  /*
   * Sets the current active playlist.
   */
  static void setPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }
  
  /*
   * Gets the current active playlist.
   */
  static Playlist getPlaylist() {
    return currentPlaylist;
  }
    
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // If destruction happens while loading, cancel.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null && (this.loader.state == Playlist.Loader.State.READING || this.loader.state == Playlist.Loader.State.WRITING)) {
        this.loader.state = Playlist.Loader.State.CANCELLED;
      }
    }
    // Cancel a pending or running expansion.
    if (this.expander != null && (this.expander.phase == Playlist.Expander.Phase.PENDING || this.expander.phase == Playlist.Expander.Phase.RUNNING)) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        // Tries to load an existing playlist whose name is specified in the intent's extras.
        Playlist playlist;
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.drarevan.myapp.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.drarevan.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (cancelled || (this.loader != null && this.loader.hasFailed()) || (this.expander != null && this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          // Upon success, notify the UI when done.
          broadcastPlaylistLoaded(filename, playlist);
        } else {
          // Otherwise, load failed.
          broadcastPlaylistNotLoaded(filename);
        }
        return;
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        // Expands a Playlist from Resource arrays, in a thread other than the UI thread.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist;
        Playlist pl = currentPlaylist;
        String id;
        if (pl != null) {
          id = pl.id;
        } else {
          id = null;
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, (id));
          return;
        }
        // Get the ids of the Resources containing the Playlist data.
        int filesResId = intent.getIntExtra("com.drarevan.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.drarevan.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.drarevan.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.drarevan.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        // And the file name to save the playlist to upon success.
        String filename = intent.getStringExtra("com.drarevan.myapp.PlaylistManager.extra.FILENAME");
        // Whether this expanding process is to be followed by a save operation or not.
        boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.drarevan.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        // Expand the Playlist from the resource arrays.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String) null, pl.id);
          return;
        } else if (pl != null) {
          Resources res = getResources();
          if (res != null) {
            expander = new Playlist.Expander(pl.id, pl.name);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.sourceFile = pl.sourceFile;
              expander.category = pl.category;
              expander.folder = pl.folder;
              expander.kind = pl.kind;
              playlist = expander.fill(files, titles, descriptions, trackTypes).build();
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
        } else {
          playlist = null;
        }
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String) null, id);
          return;
        }
        // On success, get rid of the loaded playlist and replace it with the expanded version.
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // Release the previously loaded playlist.
          AudioService.clearActivePlaylist(pl);
          if (playlist != null) {
            // Broadcast notice that the playlist has been expanded.
            Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra("com.drarevan.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(i);
          }
          // If necessary, save the expanded playlist.
          if (save) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, id);
        }
        return;
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        // Saves the current Playlist to a file whose name is specified within this intent's extras.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.drarevan.myapp.PlaylistManager.extra.FILENAME"));
        return;
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        return;
      }
    }
  }

  /**
	 * Loads the selected Playlist.
	 * 
	 * @param filename File name of the Playlist to load.
	 * @param maxAgeMillis Maximum number of milliseconds the file is allowed to be old.
	 * @return Returns the loaded playlist, or null if it is stale or an error occurred.
	 */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist pl = null;
    this.loader = new Playlist.Loader();
    if (this.loader != null) {
      try {
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!this.loader.hasFailed() && this.loader.state != Playlist.Loader.State.INVALID) {
          long deltaMillis = now - this.loader.lastModified;
          if (maxAgeMillis > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            pl = new Playlist(this.loader, this);
            setStatus(PlaylistStatus.FRESH);
            // Assigns the loaded playlist as the active playlist.
            AudioService.setActivePlaylist(pl);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
    }
    
    /**
	 * Saves the playlist to the specified file.
	 * Invoked asynchronously by either an Intent sent by the UI or from within this service.
	 * @param pl Playlist to save.
	 * @param filename File name.
	 */
    private void savePlaylist(Playlist pl, String filename) {
    	if (pl == null || filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
	    this.loader = new Playlist.Loader(pl);
	    if (this.loader != null) {
	    	try {
		    	this.loader.state = Playlist.Loader.State.WRITING;
				DataOutputStream out = null;
		    	try {
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					this.loader.write(out);
					this.loader.state = Playlist.Loader.State.WRITTEN;
				} catch (IOException e) {
					this.loader.state = Playlist.Loader.State.INVALID;
					throw e;
				} finally {
					if (out != null){
						out.flush();
						out.close();
					}
				}
				setStatus(PlaylistStatus.SAVED);
		    	Intent i = new Intent();
		    	i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		   	    i.addCategory(Intent.CATEGORY_DEFAULT);
		    	i.putExtra("com.drarevan.myapp.PlaylistManager.extra.FILENAME", filename);
		    	this.broadcaster.sendBroadcast(i);
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    }
    }
		
    /**
	 * Broadcasts the playlist information for UI consumption upon completion of playlist loading.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		if (pl != null)
		{
			Intent i = new Intent();
			i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Assign the new playlist as the active playlist.
			currentPlaylist = pl;
	    	i.putExtra("com.drarevan.myapp.PlaylistManager.extra.FILENAME", filename);
	    	i.putExtra("com.drarevan.myapp.PlaylistManager.extra.PLAYLIST_ID", pl.id);
			this.broadcaster.sendBroadcast(i);
		}
	}
	
    /**
	 * Broadcasts load failed information for UI consumption.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.drarevan.myapp.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.drarevan.myapp.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(i);
	}
	
    /**
     * Sets the internal playlist manager status.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences pref = getSharedPreferences("com.drarevan.myapp.Audio538447.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
    }

    /**
     * Returns the internal playlist manager status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus res = PlaylistStatus.UNKNOWN;
      SharedPreferences pref = context.getSharedPreferences("com.drarevan.myapp.Audio538447.PlaylistManager", Context.MODE_PRIVATE);
      if (pref != null && pref.contains("STATUS")) {
        res = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return res;
    }
    
    /*
     * Checks whether the playlist manager service is currently expanding
     * a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks whether the playlist manager service is currently loading or expanding
     * a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Checks whether the playlist manager service is currently saving or expanding
     * a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns an intent supposed to start and invoke this Playlist Manager service to load
     * a playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio538447_PlaylistManager.class);
      intent.putExtra("com.drarevan.myapp.PlaylistManager.extra.FILENAME", filename);
      long maxAgeMillis = 0;
      intent.putExtra("com.drarevan.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      return intent;
    }

  /**
   * Broadcasts error message to the user interface.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(getActionPrefix() + "broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.drarevan.myapp.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      i.putExtra("com.drarevan.myapp.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra("com.drarevan.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(i);
  }

}
