/*
 * Drives the playlist manager service through Host: each test starts intents, runs until quiet,
 * then checks recorded broadcasts, the stored status, the current playlist and files in app
 * storage. setUp gives every test a new Host, so broadcasts and service state start empty. It also
 * sets a current playlist "p1" named "Songs" for expansion to fill. The static expandAndSave
 * builds the expand intent that StartExample also uses.
 */
package com.valdelio.lgusanzaslmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Extras keys are this prefix plus a name, both when set here and when read back from
   * broadcasts.
   */
  private static final String EXTRA = "com.valdelio.lgusanzaslmn.PlaylistManager.extra.";
  private Host host;
  private Playlist first;

  @Before
  public void setUp() {
    host = new Host();
    first = new Playlist.PlaylistBuilder("p1", "Songs").build();
    Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.setCurrentPlaylist(first);
  }

  private Intent intent(String action) {
    return host.intent(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.class, action);
  }

  /**
   * Expands the current playlist from the app's arrays and saves it under that name.
   */
  static Intent expandAndSave(Host host, String fileName) {
    // Each resource id names an app array from which expansion reads files, titles, descriptions
    // and track types; SAVE_AFTER_EXPANDING then saves under FILENAME.
    return host.intent(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.class, Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.ACTION_EXPAND_PLAYLIST)
      .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
      .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
      .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private void expandAndSave(String fileName) throws Exception {
    host.start(expandAndSave(host, fileName));
    host.run();
  }

  private PlaylistStatus status() {
    return Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.readStatus(host.app);
  }

  @Test
  public void expandsFromTheAppsArraysAndSaves() throws Exception {
    expandAndSave("list.json");
    // Expansion broadcasts first and saving second; the substring drops everything before
    // "PlaylistManager" in the action.
    assertEquals("PlaylistManager.broadcast.PLAYLIST_SAVED", host.actions().get(1).substring(host.actions().get(1).indexOf("PlaylistManager")));
    assertTrue(host.actions().get(0).endsWith("PLAYLIST_EXPANDED"));
    Playlist expanded = Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.getCurrentPlaylist();
    assertEquals("p1", expanded.id);
    assertEquals(3, expanded.tracks.size());
    Playlist.Track track = expanded.tracks.get(1);
    // Index 1 is the second of three tracks, and its four fields joined by spaces must match the
    // arrays' second entries.
    assertEquals("track_2.mp3 Track 2 Second track audio", track.file + " " + track.title + " " + track.description + " " + track.type);
    assertEquals(PlaylistStatus.SAVED, status());
    assertTrue(host.app.getFileStreamPath("list.json").exists());
  }

  @Test
  public void savedPlaylistLoadsBackAndTheKeptOneIsExpanded() throws Exception {
    expandAndSave("list.json");
    Playlist saved = Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.getCurrentPlaylist();
    // Clearing the current playlist lets the assertions below show that the playlist came from the
    // file.
    Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.setCurrentPlaylist(null);
    host.start(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.createLoadIntent(host.app, "list.json"));
    host.run();
    Playlist loaded = Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.getCurrentPlaylist();
    assertEquals("p1", host.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    // A playlist just loaded has status FRESH, not SAVED.
    assertEquals(PlaylistStatus.FRESH, status());
    assertEquals(saved.name, loaded.name);
    assertEquals(saved.tracks.size(), loaded.tracks.size());
    assertEquals(saved.tracks.get(2).description, loaded.tracks.get(2).description);
    // The load hands the same object to AudioService, and expanding again keeps the two in step.
    assertSame(loaded, AudioService.getPlaylist());
    expandAndSave("list.json");
    assertSame(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
  }

  @Test
  public void loadRefusesMissingStaleAndUnnamedFiles() throws Exception {
    expandAndSave("list.json");
    // After 50 ms the file is older than the 10 ms max age below, so the load must refuse it as
    // STALE.
    Thread.sleep(50);
    host.start(intent(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.ACTION_LOAD_PLAYLIST).putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    host.run();
    assertEquals("STALE", host.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    assertNull(host.last("PLAYLIST_LOADED"));
    // A max age of 0 takes any age.
    host.start(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.createLoadIntent(host.app, "list.json"));
    host.run();
    assertEquals("p1", host.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    // A name with no file gives NOT_FOUND, while no name at all gives an ERROR broadcast with
    // ERROR_LOADING.
    host.start(intent(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.ACTION_LOAD_PLAYLIST).putExtra(EXTRA + "FILENAME", "none.json"));
    host.run();
    assertEquals("NOT_FOUND", host.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    host.start(intent(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.ACTION_LOAD_PLAYLIST));
    host.run();
    assertEquals("ERROR_LOADING", host.last("PlaylistManager.broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void savesTheCurrentPlaylistOnlyUnderAName() throws Exception {
    // Without FILENAME the save fails with ERROR_SAVING; with one, the SAVED broadcast echoes the
    // name and the file exists.
    host.start(intent(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.ACTION_SAVE_PLAYLIST));
    host.run();
    assertEquals("ERROR_SAVING", host.last("PlaylistManager.broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    host.start(intent(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.ACTION_SAVE_PLAYLIST).putExtra(EXTRA + "FILENAME", "named.json"));
    host.run();
    assertEquals("named.json", host.last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(host.app.getFileStreamPath("named.json").exists());
  }

  @Test
  public void cancelEndsALoadInProgress() throws Exception {
    assertTrue(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.ACTION_CANCEL_PLAYLIST_LOADER.startsWith(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.getActionPrefix()));
    expandAndSave("list.json");
    File file = host.app.getFileStreamPath("list.json");
    // The saved bytes are kept so they can later be written into the FIFO that replaces the file.
    byte[] saved = Files.readAllBytes(file.toPath());
    file.delete();
    // A file that is read only once it is written, so the load is still running when the cancel arrives.
    assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
    Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.setCurrentPlaylist(null);
    host.start(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.createLoadIntent(host.app, "list.json"));
    // start() only hands over the intent, and the load runs on another thread, so poll until it
    // reports loading.
    while (!Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.isLoadingOrExpanding(host.app)) {
      Thread.sleep(5);
    }
    // Only the load flag is set; nothing is expanding or saving.
    assertFalse(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.isExpanding(host.app) || Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.isSavingOrExpanding(host.app));
    // The cancel arrives while the reader is blocked opening the FIFO, which lasts until a writer
    // opens it; writing afterwards unblocks the read so the load can end and report.
    host.start(intent(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.ACTION_CANCEL_PLAYLIST_LOADER));
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(saved);
    }
    host.run();
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    assertEquals("CANCELLED_LOADING", host.last("PlaylistManager.broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    // The cancelled load sets no playlist, so the null from before stays.
    assertNull(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.getCurrentPlaylist());
  }
}
