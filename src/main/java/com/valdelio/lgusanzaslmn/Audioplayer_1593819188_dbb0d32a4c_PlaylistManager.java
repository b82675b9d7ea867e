/*
 * Runs playlist loads, expansions and saves as queued background requests, each on the service's
 * worker thread, and records each step's PlaylistStatus both in a field and in private
 * SharedPreferences so other components can poll it through readStatus and the is… helpers.
 * onHandleIntent dispatches on the action: load reads a PlaylistFile and checks its age, expand
 * rebuilds the current playlist from four string-array resources, and save writes the current
 * playlist through a PlaylistFile. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist sits in a static field that outlives
 * each service instance, and a cancel action handled in onStartCommand flags the running file or
 * builder while the worker thread is busy.
 */
package com.valdelio.lgusanzaslmn;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593819188_dbb0d32a4c_PlaylistManager extends IntentService {
  /**
   * Last value written by setStatus; volatile because the worker thread writes it while onDestroy
   * reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Assigned in onCreate, which the framework calls before any intent is handled; every broadcast
   * helper uses it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  static final String ACTION_LOAD_PLAYLIST = "com.valdelio.lgusanzaslmn.Audioplayer_1593819188_dbb0d32a4c.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND_PLAYLIST = "com.valdelio.lgusanzaslmn.Audioplayer_1593819188_dbb0d32a4c.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE_PLAYLIST = "com.valdelio.lgusanzaslmn.Audioplayer_1593819188_dbb0d32a4c.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL_PLAYLIST_LOADER = "com.valdelio.lgusanzaslmn.Audioplayer_1593819188_dbb0d32a4c.PlaylistManager.action.CANCEL";

  static final String BROADCAST_PLAYLIST_LOADED = "com.valdelio.lgusanzaslmn.Audioplayer_1593819188_dbb0d32a4c.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valdelio.lgusanzaslmn.Audioplayer_1593819188_dbb0d32a4c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.valdelio.lgusanzaslmn.Audioplayer_1593819188_dbb0d32a4c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.valdelio.lgusanzaslmn.Audioplayer_1593819188_dbb0d32a4c.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = "com.valdelio.lgusanzaslmn.Audioplayer_1593819188_dbb0d32a4c.PlaylistManager.broadcast.ERROR";

  static final String EXTRA_FILENAME = "com.valdelio.lgusanzaslmn.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.valdelio.lgusanzaslmn.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.valdelio.lgusanzaslmn.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = "com.valdelio.lgusanzaslmn.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = "com.valdelio.lgusanzaslmn.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.valdelio.lgusanzaslmn.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdelio.lgusanzaslmn.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdelio.lgusanzaslmn.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdelio.lgusanzaslmn.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFERENCES_FILENAME = "com.valdelio.lgusanzaslmn.Audioplayer_1593819188_dbb0d32a4c.PlaylistManager";
  private static final String PREFERENCES_STATUS = "STATUS";

  /**
   * Default max age for a load intent without EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000.
   */
  private static final long MILLISECS_PER_DAY = 86400000L;

  public Audioplayer_1593819188_dbb0d32a4c_PlaylistManager() {
    super("Audioplayer_1593819188_dbb0d32a4c_PlaylistManager");
  }


  /**
   * Builds an explicit intent for this service.
   */
  static Intent createLoadIntent(Context context, String sourceLocation) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
      null, context, Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, sourceLocation);

    // A max age of 0 replaces the one-day default read in onHandleIntent, so loadPlaylist accepts
    // the file whatever its timestamp.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

    return intent;
  }

  

  /**
   * Loads a playlist from a local file
   * @param sourceLocation The file to load
   */
  private Playlist loadPlaylist(String sourceLocation, long maxAgeMillis) {
    Playlist playlist = null;
    // Stored in the field before load starts so onStartCommand and onDestroy can mark it CANCELLED
    // while the read is running.
    currentPlaylistFile = new Playlist.PlaylistFile();

    if (currentPlaylistFile != null) {
      try {
        // Taken before the read, so the age is measured from when loading began.
        long timestamp = System.currentTimeMillis();
        currentPlaylistFile.load(this, sourceLocation);
        if (!currentPlaylistFile.isCancelled()) {
          // A FAILED file without an exception sets no status here, so the status stays as the
          // caller left it and null is returned.
          boolean failed = currentPlaylistFile.state == Playlist.PlaylistFile.State.FAILED;

          if (!failed) {
            long age = timestamp - currentPlaylistFile.timestamp;


            // Zero or negative max age accepts any file. With 86400000 and a file stamped two
            // hours earlier, age is 7200000 and the playlist is FRESH; a file stamped in the
            // future gives a negative age and is STALE.
            if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
              playlist = new Playlist(currentPlaylistFile, this);
              setStatus(PlaylistStatus.FRESH);

              // AudioService hears of the playlist before onHandleIntent sends the loaded
              // broadcast.
              AudioService.onPlaylistLoaded(playlist);
            }
            else {
              setStatus(PlaylistStatus.STALE);
            }
          }
        }
      }
      catch (FileNotFoundException e) {
        // Caught before IOException because FileNotFoundException is its subclass, so a missing
        // file gets its own status.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the persisted status rather than the field, so it needs no running service; UNKNOWN when
   * the key was never written. valueOf throws IllegalArgumentException for a stored name that is
   * not a constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

    if (sharedPreferences != null && sharedPreferences.contains(PREFERENCES_STATUS)) {
      String statusName = sharedPreferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());

      result = PlaylistStatus.valueOf(statusName);
    }

    return result;
  }

  /**
   * Matches the leading part of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which
   * lack the middle segment.
   */
  public static String getActionPrefix() {
    return "com.valdelio.lgusanzaslmn" + ".Audioplayer_1593819188_dbb0d32a4c" + '.' + "PlaylistManager.";
  }

  /**
   * Sets the static playlist that later expand and save requests work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null source or a null or empty destination goes straight to ERROR_SAVING; an IOException
   * falls through to the same path. Only a successful save returns early after the saved
   * broadcast.
   */
  private void savePlaylist(Playlist source, String destination) {
    if (source != null && destination != null && !"".equals(destination)) {
      setStatus(PlaylistStatus.SAVING);
      currentPlaylistFile = new Playlist.PlaylistFile(source);

      try {
        currentPlaylistFile.save(this, destination);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(destination);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    // The destination extra is left out when it is null.
    broadcastError(destination, null);
  }

  /**
   * commit writes synchronously, so the new status is persisted before this returns and before any
   * broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatus(PREFERENCES_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();

      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra reads the field, so callers set the status first; filename and id extras are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  /**
	 * Checks if a playlist is loading or expanding
	 * @return true if a playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    // Reflects the last persisted status, which stays as written even when no service instance is
    // running.
    PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if a playlist is expanding
	 * @return true if a playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if a playlist is saving or expanding
	 * @return true if a playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

  @Override
  public void onCreate() {
    super.onCreate();

    // Local broadcasts reach only receivers registered in this app's process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left alone; a pending or running load is flagged CANCELLED so the worker
    // sees it.
    if (status != PlaylistStatus.SAVING && currentPlaylistFile != null && (currentPlaylistFile.state == Playlist.PlaylistFile.State.PENDING || currentPlaylistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
      currentPlaylistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if (currentPlaylistBuilder != null && (currentPlaylistBuilder.state == Playlist.PlaylistBuilder.State.PENDING || currentPlaylistBuilder.state == Playlist.PlaylistBuilder.State.RUNNING)) {
      currentPlaylistBuilder.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY /* 1 day */);
        Playlist playlist = null;
        

        // A missing or empty filename fails before any file object is created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        playlist = loadPlaylist(filename, maxAge);
        // Checked even when a playlist came back, so a load cancelled mid-way reports
        // CANCELLED_LOADING instead of loaded.
        if (cancelled || (currentPlaylistFile != null && currentPlaylistFile.isCancelled()) || (currentPlaylistBuilder != null && currentPlaylistBuilder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }


        if (playlist != null) {
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast so receivers calling getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = playlist;
          i.putExtra(EXTRA_FILENAME, filename);
          i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

          broadcastManager.sendBroadcast(i);

          return;
        }
        else {
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or the status left unchanged by
          // loadPlaylist after a FAILED load.
          i.putExtra(EXTRA_STATUS, status.name());
          i.putExtra(EXTRA_FILENAME, filename);

          broadcastManager.sendBroadcast(i);
          return;
        }
      }
      else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        int filesId = 0;
        int titlesId = 0;
        int descriptionsId = 0;
        int trackTypesId = 0;
        Resources resources = null;


        // Expansion needs a playlist from an earlier load or setCurrentPlaylist.
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        String filename;
        boolean saveAfter = false;
        // Each id is 0 when its extra is absent; getStringArray throws Resources.NotFoundException
        // for an id that names no array.
        filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns off saving; a null filename passes this test and is then
        // rejected by savePlaylist with ERROR_SAVING.
        saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expanded = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        resources = getResources();

        if (resources == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // Stored in the field before build so a cancel from onStartCommand or onDestroy can reach
        // it.
        currentPlaylistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] trackTypes = resources.getStringArray(trackTypesId);
        // Metadata is copied from the current playlist; only the tracks come from the resources.
        currentPlaylistBuilder.title = playlist.title;
        currentPlaylistBuilder.description = playlist.description;
        currentPlaylistBuilder.author = playlist.author;
        currentPlaylistBuilder.imageUrl = playlist.imageUrl;
        expanded = currentPlaylistBuilder.withResources(files, titles, descriptions, trackTypes).build();

        // Checked before the result, so a cancelled build reports CANCELLED_EXPANDING even if it
        // returned a playlist.
        if (currentPlaylistBuilder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);


          // AudioService receives the expanded playlist before it replaces the static one and
          // before the broadcast.
          AudioService.onPlaylistExpanded(expanded);

          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_EXPANDED);
          i.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = expanded;
          i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

          broadcastManager.sendBroadcast(i);

          // The expanded broadcast is sent first; the status then moves on from EXPANDED to SAVING
          // and then SAVED or ERROR_SAVING.
          if (saveAfter) {
            savePlaylist(expanded, filename);
            return;
          }

        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
      }
      else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // Set here so pollers see SAVING at once; savePlaylist may still end in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);


        return;
      }
      else if (ACTION_CANCEL_PLAYLIST_LOADER.equals(action)) {

            // The cancel work is done in onStartCommand; by the time this intent reaches the
            // worker thread nothing is left to do.
            return;
          }
    }
  }

  /**
   * Set on the main thread in onStartCommand and read on the worker thread.
   */
  private volatile boolean cancelled;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL_PLAYLIST_LOADER.equals(action)) {
        cancelled = true;
        if (currentPlaylistFile != null) {
          currentPlaylistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (currentPlaylistBuilder != null) {
          currentPlaylistBuilder.cancel();
        }
        // Stopping the service calls onDestroy, which cancels any remaining pending or running
        // work.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Both volatile because the worker thread assigns them while the main thread reads them to
   * cancel.
   */
  private volatile Playlist.PlaylistBuilder currentPlaylistBuilder;
  private volatile Playlist.PlaylistFile currentPlaylistFile;

  /**
   * Static, so a later expand or save handled by a new service instance still finds the playlist.
   */
  private static Playlist currentPlaylist;
}
