package com.valdelio.lgusanzaslmn;

/**
 * The audio player's side of the playlist manager: it keeps the playlist that it plays from.
 * Playback itself is not part of this code.
 */
final class AudioService {
  private static Playlist playlist;
  /**
   * Set when the kept playlist was expanded: the manager makes the expanded playlist current right
   * after telling this class, so it is taken from there when next asked for.
   */
  private static boolean expanded;

  private AudioService() {
  }

  static synchronized void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
    expanded = false;
  }

  /**
   * @param playlistToExpand the playlist as it was before expansion
   */
  static synchronized void onPlaylistExpanded(Playlist playlistToExpand) {
    if (playlistToExpand == playlist) {
      expanded = true;
    }
  }

  static synchronized Playlist getPlaylist() {
    if (expanded) {
      playlist = Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.getCurrentPlaylist();
      expanded = false;
    }
    return playlist;
  }
}
