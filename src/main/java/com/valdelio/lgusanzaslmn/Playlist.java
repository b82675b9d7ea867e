/*
 * A Playlist never changes after construction: its fields are final and tracks is an unmodifiable
 * copy. Both helpers carry a volatile state that another thread may set to CANCELLED, and no later
 * step turns it back. PlaylistFile(Playlist) prepares a save; the no-argument constructor prepares
 * a load.
 */
package com.valdelio.lgusanzaslmn;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. Built from the app's resource arrays by PlaylistBuilder, and saved to
 * and loaded from the app's private files by PlaylistFile.
 */
class Playlist {
  final String id;
  final String name;
  final String title;
  final String description;
  final String author;
  final String imageUrl;
  /**
   * Copied in the constructor, so later changes to the builder's or the file's list don't reach
   * the playlist.
   */
  final List<Track> tracks;

  static final class Track {
    final String file;
    final String title;
    final String description;
    final String type;

    Track(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }

  private Playlist(String id, String name, String title, String description, String author, String imageUrl, List<Track> tracks) {
    this.id = id;
    this.name = name;
    this.title = title;
    this.description = description;
    this.author = author;
    this.imageUrl = imageUrl;
    this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
  }

  /**
   * Takes whatever the file holds. After a failed load some fields may be set while others are
   * still null, and without any load tracks is empty.
   */
  Playlist(PlaylistFile file, Context context) {
    this(file.id, file.name, file.title, file.description, file.author, file.imageUrl, file.tracks);
  }

  /**
   * Reads and writes a playlist as JSON in the app's private file of a given name. The timestamp
   * saved with it tells the playlist's age.
   */
  static final class PlaylistFile {
    enum State {
      PENDING,
      RUNNING,
      DONE,
      FAILED,
      CANCELLED
    }

    /**
     * Set to CANCELLED from another thread by the playlist manager.
     */
    volatile State state = State.PENDING;
    /**
     * Milliseconds since the epoch: read by load, set to the current time by save, and 0 before
     * either.
     */
    long timestamp;
    private String id;
    private String name;
    private String title;
    private String description;
    private String author;
    private String imageUrl;
    private List<Track> tracks = new ArrayList<>();

    PlaylistFile() {
    }

    PlaylistFile(Playlist playlist) {
      id = playlist.id;
      name = playlist.name;
      title = playlist.title;
      description = playlist.description;
      author = playlist.author;
      imageUrl = playlist.imageUrl;
      // Shares the playlist's unmodifiable list, which save only reads. load assigns a new list
      // instead of adding to this one.
      tracks = playlist.tracks;
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }

    /**
     * CANCELLED is final: a cancel that lands between steps is not overwritten by RUNNING or DONE.
     */
    private void setState(State result) {
      if (state != State.CANCELLED) {
        state = result;
      }
    }

    /**
     * Still RUNNING once a load or save is over means that it threw.
     */
    private void failIfRunning() {
      if (state == State.RUNNING) {
        state = State.FAILED;
      }
    }

    /**
     * @throws java.io.FileNotFoundException when the app has no file of that name
     */
    void load(Context context, String fileName) throws IOException {
      // A cancel before or during the read doesn't stop it. The fields are still filled, and only
      // the state stays CANCELLED.
      setState(State.RUNNING);
      try (InputStream in = context.openFileInput(fileName)) {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
          text.append(line);
        }
        JSONObject object = new JSONObject(text.toString());
        // timestamp and tracks are required; missing either throws JSONException, which is
        // reported as IOException with the state FAILED. The other fields default to null.
        timestamp = object.getLong("timestamp");
        id = object.optString("id", null);
        name = object.optString("name", null);
        title = object.optString("title", null);
        description = object.optString("description", null);
        author = object.optString("author", null);
        imageUrl = object.optString("imageUrl", null);
        JSONArray array = object.getJSONArray("tracks");
        tracks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          JSONObject track = array.getJSONObject(i);
          // Each track field is optional too. An element that isn't an object throws.
          tracks.add(new Track(track.optString("file", null), track.optString("title", null),
            track.optString("description", null), track.optString("type", null)));
        }
        setState(State.DONE);
      }
      catch (JSONException e) {
        throw new IOException(e);
      }
      finally {
        failIfRunning();
      }
    }

    void save(Context context, String fileName) throws IOException {
      setState(State.RUNNING);
      try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
        // Set before the JSON is built, so the saved timestamp and the field agree.
        timestamp = System.currentTimeMillis();
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
          array.put(new JSONObject().put("file", track.file).put("title", track.title)
            .put("description", track.description).put("type", track.type));
        }
        // Android's org.json drops a key put with a null value, so null fields are left out and
        // come back as null through load's optString defaults.
        JSONObject object = new JSONObject().put("timestamp", timestamp).put("id", id).put("name", name)
          .put("title", title).put("description", description).put("author", author)
          .put("imageUrl", imageUrl).put("tracks", array);
        out.write(object.toString().getBytes(StandardCharsets.UTF_8));
        setState(State.DONE);
      }
      catch (JSONException e) {
        throw new IOException(e);
      }
      finally {
        failIfRunning();
      }
    }
  }

  /**
   * Builds a playlist from the app's resource arrays: one track for each file, with the title,
   * description and type at the same index. Cancelled from another thread, build gives null.
   */
  static final class PlaylistBuilder {
    enum State {
      PENDING,
      RUNNING,
      DONE,
      CANCELLED
    }

    /**
     * PENDING until withResources, RUNNING while it adds tracks, and DONE after build. cancel may
     * set CANCELLED at any point from another thread.
     */
    volatile State state = State.PENDING;
    /**
     * Set directly before build, and copied into the playlist as they are at that moment.
     */
    String title;
    String description;
    String author;
    String imageUrl;
    private final String id;
    private final String name;
    private final List<Track> tracks = new ArrayList<>();

    PlaylistBuilder(String id, String name) {
      this.id = id;
      this.name = name;
    }

    void cancel() {
      state = State.CANCELLED;
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }

    PlaylistBuilder withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      if (!isCancelled()) {
        state = State.RUNNING;
      }
      // Checks for a cancel before each track, so a cancel stops the adding. A second call appends
      // to the tracks already added.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
      }
      return this;
    }

    /**
     * A shorter array gives null past its end: with three files and two titles, the third track
     * has no title. Entries past the number of files are ignored.
     */
    private static String item(String[] values, int index) {
      return index < values.length ? values[index] : null;
    }

    /**
     * Returns null once cancelled, even after tracks were added. Called before withResources, it
     * gives a playlist with no tracks.
     */
    Playlist build() {
      if (isCancelled()) {
        return null;
      }
      state = State.DONE;
      return new Playlist(id, name, title, description, author, imageUrl, tracks);
    }
  }
}
