/*
 * Loading and expanding both simply replace the held playlist. getPlaylist returns null until one
 * arrives, and the class lock makes the latest playlist visible to every thread.
 */
package com.valdelio.lgusanzaslmn;

/**
 * The audio player's side of the playlist manager: it keeps the playlist that it plays from.
 * Playback itself is not part of this code.
 */
final class AudioService {
  private static Playlist playlist;

  private AudioService() {
  }

  static synchronized void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static synchronized void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }

  static synchronized Playlist getPlaylist() {
    return playlist;
  }
}
