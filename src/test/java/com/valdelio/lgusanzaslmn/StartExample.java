/*
 * Each phase is followed by run(), so its services, workers and tasks finish before the next phase
 * reads the outcome. print() empties the broadcast list after printing, so each call shows only
 * what happened since the previous one.
 */
package com.valdelio.lgusanzaslmn;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start, run by: mvn -q test -Pstart -Durl=URL[,URL...] -Dcache=NAME -Dplaylist=NAME
 * Robolectric is the Android host (see Host). Binds to AudioCacheService, selects the cache file,
 * downloads each URL and saves the cache; then loads the named playlist or, when there is none
 * yet, expands the current playlist from the app's arrays and saves it under that name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  private static void print(Host host) {
    for (Intent intent : host.broadcasts) {
      // Strips the package name from the action and from the extras' keys to keep the lines short.
      System.out.println(intent.getAction().replace("com.valdelio.lgusanzaslmn.", "") + " "
        + intent.getExtras().toString().replace("com.valdelio.lgusanzaslmn.", ""));
    }
    host.broadcasts.clear();
  }

  @Test
  public void start() throws Exception {
    Host host = new Host();
    AudioCacheService service = host.bind();
    String cache = System.getProperty("cache");
    service.selectCache(cache, true);
    host.run();
    String[] urls = System.getProperty("url").split(",");
    for (String url : urls) {
      // downloadDefault reports whether it accepted the URL, printed as started or refused.
      System.out.println("download " + url + ": " + (service.downloadDefault(url) ? "started" : "refused"));
    }
    host.run();
    service.saveCache(cache);
    host.run();
    print(host);
    for (String url : urls) {
      String path = service.getFilePath(url);
      // "(on disk)" is added only when the cache's path names an existing regular file.
      System.out.println(url + ": " + service.getCacheItem(url).status + " " + path + (new File(path).isFile() ? " (on disk)" : ""));
    }

    String playlist = System.getProperty("playlist");
    host.start(Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.createLoadIntent(host.app, playlist));
    host.run();
    // A current playlist still null after the load means the named file gave none. One is then
    // made with the name as both id and name, expanded and saved under that name.
    if (Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.getCurrentPlaylist() == null) {
      Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(playlist, playlist).build());
      host.start(PlaylistManagerTest.expandAndSave(host, playlist));
      host.run();
    }
    print(host);
    System.out.println("playlist status: " + Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.readStatus(host.app));
    for (Playlist.Track track : Audioplayer_1593819188_dbb0d32a4c_PlaylistManager.getCurrentPlaylist().tracks) {
      System.out.println("  " + track.file + " | " + track.title + " | " + track.description + " | " + track.type);
    }
  }
}
