/*
 * Runs the cache services under Robolectric against a local HttpServer whose reply depends on the
 * path prefix. /slow sends 5 MiB in two parts around a latch, /page is typed text/html, /missing
 * answers 404, and anything else returns SONG as audio/mpeg. Each test drives the services through
 * host, then checks the cache's entries, the files on disk and the broadcasts recorded in order.
 */
package com.valdelio.lgusanzaslmn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String EXTRA = "com.valdelio.lgusanzaslmn.extra.";
	/**
	 * Small and fixed, so a download can be compared byte for byte and its Content-Length checked
	 * as TOTAL_BYTES.
	 */
	private static final byte[] SONG = "ID3 an audio file's bytes".getBytes();
	/**
	 * halfSent opens once the first 3 MiB of a slow reply are flushed; release lets that reply
	 * send the rest.
	 */
	private final CountDownLatch halfSent = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Port 0 takes a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One thread per request, so a slow reply waiting on release holds up no other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			// 5 << 20 is 5,242,880 bytes. The first 3 << 20 = 3,145,728 go out first, then 2 << 20
			// = 2,097,152 from that offset, matching the declared length.
			byte[] body = slow ? new byte[5 << 20] : SONG;
			exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A 404 reply still carries a body; the download is expected to fail on the status
			// alone.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, slow ? 3 << 20 : body.length);
				if (slow) {
					out.flush();
					halfSent.countDown();
					release.await();
					out.write(body, 3 << 20, 2 << 20);
				}
			}
			catch (InterruptedException e) {
				// The handler can't throw the checked InterruptedException, so it is wrapped.
				throw new RuntimeException(e);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Released before stopping, so a slow reply still waiting finishes instead of blocking a
		// server thread.
		release.countDown();
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private Intent download(String from) {
		return host.intent(AudioCacheService.class, "com.valdelio.lgusanzaslmn.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", from);
	}

	/**
	 * Binds first, then starts a DOWNLOAD of that name and runs the queued work.
	 */
	private AudioCacheService downloaded(String name) throws Exception {
		AudioCacheService service = host.bind();
		host.start(download(url(name)));
		host.run();
		return service;
	}

	@Test
	public void downloadsIntoTheCacheAndSavesIt() throws Exception {
		AudioCacheService service = host.bind();
		// No cache.json exists yet, so selecting it can't end in LOADED.
		service.selectCache("cache.json", false);
		host.run();
		assertEquals("AudioCache.broadcast.ERROR", host.actions().get(1));
		// An immutable broadcast, checked below as the first broadcast sent through the app.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		host.start(download(url("song.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		host.run();
		String from = url("song.mp3");
		String path = service.getFilePath(from);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals(new File(service.getCacheDirectory(), service.getFileName(from)).getPath(), path);
		// The .mp3 suffix comes from the URL's extension, as createFileName takes it.
		assertTrue(path.endsWith(".mp3") && service.isFileCached(from) && service.getCacheItem(from).persistent);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(from).status);
		List<String> actions = host.actions();
		assertTrue(actions.indexOf("AudioCache.broadcast.DOWNLOADING") < actions.indexOf("AudioCache.broadcast.DOWNLOADED"));
		assertTrue(actions.contains("FileDownloader.broadcast.PROGRESS"));
		assertEquals("DOWNLOADED", host.last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		assertEquals("cache.json", host.last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// Cached with its file present: nothing is fetched again.
		host.broadcasts.clear();
		// A request for a cached entry whose file exists is accepted but fetches nothing, and
		// leaves the entry READY.
		assertTrue(service.downloadDefault(from));
		host.run();
		assertEquals(Arrays.asList("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ALREADY_IN_CACHE"), host.actions());
		assertEquals(CacheItem.Status.READY, service.getCacheItem(from).status);
		// Its file gone, the entry is downloaded again, into a new file.
		new File(path).delete();
		host.start(download(from));
		host.run();
		assertTrue(new File(service.getFilePath(from)).exists());
		// createFileName draws a new UUID, so the second download gets a different path.
		assertFalse(path.equals(service.getFilePath(from)));
		// Saved again once that download ends: the already-cached request started none.
		assertTrue(host.actions().lastIndexOf("AudioCache.broadcast.SAVED") > host.actions().lastIndexOf("AudioCache.broadcast.DOWNLOADED"));
		assertFalse(service.downloadDefault(""));
	}

	@Test
	public void refusedOrFailedDownloadsEndInError() throws Exception {
		// page.mp3 fails on its text/html type and missing.mp3 on its 404 status; DownloadUtils
		// builds its messages with those words.
		for (String name : new String[] {"page.mp3", "missing.mp3"}) {
			AudioCacheService service = downloaded(name);
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url(name)).status);
			assertFalse(service.isFileCached(url(name)));
			// With no file name, getFilePath gives "", and a File of "" doesn't exist, so this
			// holds either way.
			assertFalse(new File(service.getFilePath(url(name))).exists());
			assertTrue(host.last("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(name.startsWith("page") ? "text/html" : "404"));
			assertTrue(host.actions().contains("AudioCache.broadcast.ERROR"));
		}
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
		AudioCacheService service = host.bind();
		String from = url("slow.mp3");
		service.downloadDefault(from);
		host.deliver();
		// The cancel must arrive while the download is under way, after 3 MiB have been sent and
		// before the rest.
		assertTrue(halfSent.await(60, TimeUnit.SECONDS));
		host.start(host.intent(FileDownloader.class, FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", from));
		// Released after the cancel is started, so the blocked reply can finish and the download's
		// loop can end.
		release.countDown();
		host.run();
		assertTrue(host.actions().contains("FileDownloader.broadcast.CANCELLED"));
		assertFalse(host.actions().contains("FileDownloader.broadcast.DOWNLOADED"));
		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(from).status);
		assertFalse(new File(service.getFilePath(from)).exists());
		// A cancel that matches no download ends quietly.
		host.broadcasts.clear();
		host.start(host.intent(FileDownloader.class, FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", url("other.mp3")));
		host.run();
		assertEquals(new ArrayList<String>(), host.actions());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		AudioCacheService service = downloaded("song.mp3");
		String path = service.getFilePath(url("song.mp3"));
		host.start(host.intent(AudioCacheService.class, "com.valdelio.lgusanzaslmn.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", url("song.mp3")));
		host.run();
		assertFalse(new File(path).exists());
		assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.isFileCached(url("song.mp3")));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(url("song.mp3")).status);
	}

	@Test
	public void boundClientChangesAndReadsEntries() throws Exception {
		AudioCacheService service = host.bind();
		AudioCache cache = service;
		// Progress 40 and then 60 leave the status DOWNLOADING, since updateProgress changes no
		// status. Only the two status calls show up in statuses().
		cache.updateProgressStatus("a", 40, CacheItem.Status.DOWNLOADING);
		cache.updateProgress("a", 60);
		cache.setPersistent("a", true);
		cache.setStatus("b", CacheItem.Status.QUEUED);
		host.run();
		CacheItem item = service.getCacheItem("a");
		assertEquals(60, item.progress);
		assertEquals(CacheItem.Status.DOWNLOADING, item.status);
		// Persistent without a file name is not a cached file.
		assertTrue(service.containsItem("b") && !service.containsItem("c") && !service.isFileCached("a"));
		assertEquals("", service.getFilePath("a"));
		assertEquals(CacheItem.Status.READY, service.getCacheItem("c").status);
		assertEquals(Arrays.asList("DOWNLOADING", "QUEUED"), statuses());
	}

	private List<String> statuses() {
		// Collects the STATUS extras of all STATUS_CHANGE broadcasts, in the order recorded.
		List<String> statuses = new ArrayList<>();
		for (Intent intent : host.broadcasts) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	@Test
	public void savedCacheLoadsBackWithChangesMadeMeanwhile() throws Exception {
		AudioCacheService service = downloaded("song.mp3");
		service.setStatus("other", CacheItem.Status.ERROR);
		host.start(host.intent(AudioCacheService.class, "com.valdelio.lgusanzaslmn.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json"));
		host.run();
		assertEquals("saved.json", host.last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Unregisters the saved map, so selecting saved.json must read it back from the file.
		AudioCacheService.putCache("saved.json", null);
		service.selectCache("saved.json", false);
		// Set after the selection but before the load runs; it is expected to survive the load.
		service.setStatus("meanwhile", CacheItem.Status.QUEUED);
		host.run();
		assertEquals("saved.json", host.last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isFileCached(url("song.mp3")));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem("other").status);
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("meanwhile").status);
	}

	@Test
	public void mergeAndDeleteJoinsAnOlderFile() throws Exception {
		AudioCacheService service = host.bind();
		AudioCacheMap old = new AudioCacheMap(8, null);
		old.setStatus("old", CacheItem.Status.DOWNLOADED);
		old.setStatus("both", CacheItem.Status.ERROR);
		// Written directly through AudioCacheMap.save, so the file has the same form the loader
		// reads.
		old.save(host.app, "old.json");
		service.selectCache("current.json", false);
		service.setStatus("both", CacheItem.Status.DOWNLOADED);
		host.run();
		// Started directly with no action; MERGE_AND_DELETE rides along in the LOADED broadcast's
		// extras.
		host.start(host.intent(AudioCacheLoader.class, null).putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.run();
		assertEquals("old.json", host.last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("old").status);
		// For a key in both maps, the current map's DOWNLOADED is kept over the file's ERROR.
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("both").status);
		assertFalse(host.app.getFileStreamPath("old.json").exists());
		// The deleted file is remembered in AudioCacheService's preferences under notfound_ plus
		// its name.
		assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.json", false));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
		AudioCacheService service = host.bind();
		service.selectCache("first.json", false);
		service.downloadDefault(url("song.mp3"));
		// Switching before the queued download runs means it finishes for a file that is no longer
		// current.
		service.selectCache("second.json", false);
		host.run();
		assertTrue(host.actions().contains("AudioCacheUpdater.broadcast.SAVED"));
		assertEquals(url("song.mp3"), host.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// Recorded only in first.json; the current map, second.json's, never gains the entry.
		assertFalse(service.containsItem(url("song.mp3")));
		AudioCacheMap first = new AudioCacheMap(8, null);
		first.load(host.app, "first.json");
		assertTrue(first.hasFile(url("song.mp3")));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url("song.mp3")).status);
		assertTrue(new File(first.getFilePath(url("song.mp3"))).exists());
		// One that fails still ends: nothing stays pending and the foreground stops.
		service.selectCache("first.json", false);
		service.downloadDefault(url("missing.mp3"));
		service.selectCache("second.json", false);
		host.run();
		assertFalse(service.isPending(url("missing.mp3")));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void leastRecentlyUsedEntryIsDroppedWithItsFile() throws Exception {
		AudioCacheService service = downloaded("song.mp3");
		String path = service.getFilePath(url("song.mp3"));
		// With the song as the only entry, N new keys make N + 1 entries. The last insertion
		// therefore evicts exactly the song, the least recently used, and entry0 stays.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			service.setStatus("entry" + i, CacheItem.Status.READY);
		}
		host.run();
		assertFalse(service.containsItem(url("song.mp3")));
		assertTrue(service.containsItem("entry0"));
		assertFalse(new File(path).exists());
		// The eviction's delete is reported as DELETED with the file's path.
		assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void standaloneDownloaderGuessesTheNameInADirectory() throws Exception {
		File directory = host.app.getDir("downloads", Context.MODE_PRIVATE);
		// TO_PATH is a directory, so the file takes its name from the URL.
		host.start(host.intent(FileDownloader.class, null).putExtra(EXTRA + "FROM_URI", url("song.mp3")).putExtra(EXTRA + "TO_PATH", directory.getPath()));
		host.run();
		File file = new File(directory, "song.mp3");
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		// A body this small gives a single PROGRESS.
		assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED"), host.actions());
		assertEquals(SONG.length, host.last("PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		// An existing file is kept without OVERWRITE false; an unacceptable type is an error.
		host.start(host.intent(FileDownloader.class, null).putExtra(EXTRA + "FROM_URI", url("page.mp3")).putExtra(EXTRA + "TO_PATH", file.getPath())
				.putExtra(EXTRA + "OVERWRITE", false).putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
		host.run();
		// DOWNLOADED rather than ERROR shows that the existing file was kept without fetching the
		// text/html page.
		assertEquals("FileDownloader.broadcast.DOWNLOADED", host.actions().get(host.actions().size() - 1));
		host.start(host.intent(FileDownloader.class, null).putExtra(EXTRA + "FROM_URI", url("page.mp3")).putExtra(EXTRA + "TO_PATH", file.getPath())
				.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
		host.run();
		assertTrue(host.last("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		// The type is refused before the file is opened, so the earlier content is untouched.
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
	}
}
