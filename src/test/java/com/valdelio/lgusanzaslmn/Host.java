/*
 * Make one Host per test, because its constructor clears shared statics and registers the
 * recorder. Tests then call start() and run() until quiet, and read the outcome with actions() or
 * last(). Services sit in one map keyed by class: each is created on first use and removed when
 * destroyed, so a later start makes a fresh instance. One start-id counter serves all services,
 * and together with the broadcast count it tells run() whether a round did anything.
 */
package com.valdelio.lgusanzaslmn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Android host's part, under Robolectric, and nothing more: delivers intents to the manifest's
 * services (created when not running, then onStartCommand; an IntentService's worker runs them),
 * delivers in turn what they start, binds to AudioCacheService, runs the main looper, the workers
 * and AsyncTasks until all is quiet, and records every local broadcast. As on Android, a service
 * that calls stopSelf() while handling a start is destroyed at once, and an IntentService once it
 * has stopped itself for its last start.
 */
final class Host {
	/**
	 * Entries come in pairs: an action prefix, then its names separated by spaces, and each name
	 * is joined to its prefix under the package name.
	 */
	private static final String[] BROADCASTS = {
			"AudioCache.broadcast.", "ALREADY_IN_CACHE DOWNLOADED DOWNLOADING SAVED STATUS_CHANGE DELETED ERROR LOADED CANCELLED",
			"FileDownloader.broadcast.", "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR",
			"AudioCacheSaver.broadcast.", "SAVED CANCELLED ERROR",
			"AudioCacheLoader.broadcast.", "LOADED FILE_NOT_FOUND CANCELLED ERROR",
			"AudioCacheUpdater.broadcast.", "SAVED CANCELLED ERROR",
			"Audioplayer_1593819188_dbb0d32a4c.PlaylistManager.broadcast.", "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR"};
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	private final List<Thread> endingWorkers = new ArrayList<>();
	private final AtomicInteger runningTasks = new AtomicInteger();
	private int startId;

	Host() {
		// Static state lives on between tests in one sandbox: a new host starts with none.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		IntentFilter filter = new IntentFilter();
		// Intents without categories match anyway; adding the default category lets broadcasts
		// that carry it be recorded too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (int i = 0; i < BROADCASTS.length; i += 2) {
			for (String name : BROADCASTS[i + 1].split(" ")) {
				filter.addAction("com.valdelio.lgusanzaslmn." + BROADCASTS[i] + name);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The counter goes up on submission and down in finally, so run() can wait for every
		// AsyncTask, and one that throws still counts down.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			runningTasks.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				}
				finally {
					runningTasks.decrementAndGet();
				}
			});
		});
	}

	/**
	 * The broadcasts' actions so far, without the package: "AudioCache.broadcast.SAVED".
	 */
	List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction().substring("com.valdelio.lgusanzaslmn.".length()));
		}
		return actions;
	}

	/**
	 * The last broadcast of that action (as actions() gives it), or null.
	 */
	Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			// The leading dot keeps a name from matching inside a longer one, but a bare "ERROR"
			// matches any component's ERROR, so callers add the component's prefix.
			if (broadcasts.get(i).getAction().endsWith("." + action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	@SuppressWarnings("unchecked")
	AudioCacheService bind() {
		AudioCacheService service = service(AudioCacheService.class);
		return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	Intent intent(Class<? extends Service> type, String action) {
		return new Intent(action, null, app, type);
	}

	void start(Intent intent) throws ClassNotFoundException {
		Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		ShadowService shadow = shadowOf(service);
		int stopSelfId = shadow.getStopSelfId();
		// Clears the flag left by an earlier stop, so only a stop made during this start counts.
		ReflectionHelpers.setField(shadow, "selfStopped", false);
		// One counter serves all services: starts to two different services get ids 1 and 2.
		lastStartIds.put(service, ++startId);
		service.onStartCommand(intent, 0, startId);
		// An unchanged stop id means stopSelf() named no start id, so the service is destroyed at
		// once; a stop that names an id is judged in run() against the latest start.
		if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
			destroy(service);
		}
	}

	/**
	 * Runs the main looper and delivers what the services started, without waiting for workers.
	 */
	void deliver() throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		// Each start() may queue more starts, which this same loop picks up.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			start(next);
		}
	}

	void run() throws Exception {
		for (int round = 0; round < 1000; round++) {
			// This sum measures progress: 3 broadcasts and start id 2 give 5, and one new
			// broadcast makes 6, which forces another round.
			int seen = broadcasts.size() + startId;
			deliver();
			// Iterates a copy because destroy() removes entries from the map.
			for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
				Service service = controller.get();
				if (service instanceof IntentService) {
					shadowOf(worker(service)).idle();
					// An IntentService stops with the id of each start it finishes, so it is
					// destroyed only once that id is the latest one it was given.
					if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
						destroy(service);
					}
				}
			}
			// Waits for the threads of destroyed workers to end before the quiet check.
			for (Thread thread : endingWorkers) {
				thread.join();
			}
			endingWorkers.clear();
			while (runningTasks.get() > 0) {
				Thread.sleep(5);
			}
			if (seen == broadcasts.size() + startId && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
		throw new AssertionError("never quiet");
	}

	private static Looper worker(Service service) {
		return ReflectionHelpers.getField(service, "mServiceLooper");
	}

	private void destroy(Service service) {
		Looper worker = service instanceof IntentService ? worker(service) : null;
		services.remove(service.getClass()).destroy();
		if (worker != null) {
			endingWorkers.add(worker.getThread());
		}
	}
}
