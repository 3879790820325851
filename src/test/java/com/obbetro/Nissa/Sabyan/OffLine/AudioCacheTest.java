/*
 * Runs AudioCacheService against a local com.sun HttpServer with three routes. One serves 20000
 * seeded random bytes as audio/mpeg and records the Accept header, one answers HTML, and one
 * trickles its body slowly so a download can be caught mid-way. The work the service hands to
 * other services is pulled off Robolectric's started-service queue with next and done by hand, on
 * the test thread or on a worker thread. waitFor idles the main looper until the expected state
 * shows. Every DOWNLOADED, DELETED, ERROR and SAVED broadcast is logged in order with its intent,
 * so broadcast can return the first of a kind.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * The audio cache downloads, deletes, cancels, saves and loads through its own services,
 * against a small HTTP file server on 127.0.0.1; a player screen binds it and merges its previous
 * cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by the app's action, extra and broadcast names.
     */
    private static final String P = "com.obbetro.Nissa.Sabyan.OffLine.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";

    /**
     * Filled in setUp from Random(1), so every run serves the same bytes.
     */
    private final byte[] mp3 = new byte[20000];
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;
    /** The cache service's own broadcasts, by the last part of their action. */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Kept in step with broadcasts: the same index gives the intent whose action suffix is logged
     * there.
     */
    private final List<Intent> broadcastIntents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before the server and service exist, so what an earlier test left in the JVM is
        // cleared first.
        newProcess();
        new Random(1).nextBytes(mp3);
        // Port 0 lets the system choose a free port, read back into base below; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/mpeg", mp3);
        });
        server.createContext("/page.mp3", exchange ->
                reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 means a chunked body: 500 chunks of 1 KB, 20 ms apart, take about 10 s,
            // long enough for the cancel test to stop it while it runs.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        // A cached pool lets the slow route keep running while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // Only created; its commands are sent later by calling onStartCommand directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED" }) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The lists are instance fields and JUnit makes a new test instance per test, so each test
        // starts with an empty log.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                broadcastIntents.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Delay 0 stops the server at once, without waiting for open exchanges such as the slow
        // route.
        server.stop(0);
        newProcess();
    }

    /**
     * A test is a new start of the app, but the JVM keeps the statics: the registry of cache maps,
     * and the LocalBroadcastManager with the receivers of earlier tests' services.
     */
    private static void newProcess() throws Exception {
        // Every cache file name any test uses is reset to null, so the next service starts with no
        // map in memory.
        for (String name : new String[] { "test_cache.dat", "audio_cache.dat", "Audio286060_cache.dat" }) {
            AudioCacheService.registerCacheMap(name, null);
        }
        AppDriver.freshBroadcastManager();
    }

    @Test
    public void downloadLeavesTheFileSavedAndDownloaded() throws Exception {
        final NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Each PROGRESS broadcast snapshots the download notification as it is at that moment, so
        // shown keeps what was displayed while the download ran.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        String url = download("/track.mp3");

        String path = service.getFilePath(url);
        assertArrayEquals(mp3, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getItem(url);
        assertTrue(item.saved);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        // The downloader asked the server for audio only.
        assertEquals("audio/*", acceptHeader);
        Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The progress notification showed while it ran, and is gone with the foreground state.
        assertFalse(shown.isEmpty());
        assertEquals("track.mp3", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(mp3.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Asked again, or with no url, it ends the foreground state at once.
        for (String again : new String[] { url, "" }) {
            service.startDownload(again);
            assertTrue(again, shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = download("/track.mp3");
        File file = new File(service.getFilePath(url));

        // Start id 2, as for the service's second command; the deletion finishes off the test
        // thread, so the test waits for DELETED.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, url), 0, 2);

        waitFor(() -> broadcasts.contains("DELETED"));
        // The entry stays in the map, back to READY and no longer saved.
        assertFalse(file.exists());
        assertFalse(service.getItem(url).saved);
        assertEquals(CacheItem.State.READY, service.getItem(url).state);
    }

    @Test
    public void htmlAnswerEndsInError() {
        // The server answers text/html, so no file is kept, the state is ERROR and the ERROR
        // broadcast's FILE extra holds the content type.
        String url = download("/page.mp3");

        assertEquals(CacheItem.State.ERROR, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(broadcast("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String url = base + "/slow.mp3";
        service.startDownload(url);
        // The DOWNLOAD command started a FileDownloader; its intent is handled on a worker thread,
        // because onHandleIntent blocks while the slow route streams.
        final Intent request = next(FileDownloader.class);
        final FileDownloader downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // The cancel must reach a transfer that is running, not one still queued.
        waitFor(() -> service.getItem(url).state == CacheItem.State.DOWNLOADING);

        service.cancelDownload(url);
        // cancelDownload also starts a FileDownloader; that intent goes to onStartCommand of the
        // busy instance, as Android delivers a second command to a running IntentService.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);

        // Up to 2 s for the worker to end; the whole slow answer takes about 10 s, so an ended
        // worker shows the transfer was stopped.
        worker.join(2000);
        assertFalse(worker.isAlive());
        waitFor(() -> service.getItem(url).state == CacheItem.State.CANCELLED);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        String url = download("/track.mp3");
        String queued = base + "/queued.mp3";
        // A QUEUED entry with no download, so a state other than DOWNLOADED must survive saving.
        service.setStatus(queued, CacheItem.State.QUEUED);

        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(FILENAME, "test_cache.dat"), 0, 2);
        // A change made while the saver writes is saved by the next save that asks for changes.
        Thread.sleep(2);
        // The first saver runs before late is recorded, so late can reach the file only through
        // the second save below, the one with ONLY_IF_CHANGED.
        AppDriver.run(next(AudioCacheSaver.class));
        String late = base + "/late.mp3";
        service.setStatus(late, CacheItem.State.QUEUED);
        idle();
        assertTrue(broadcasts.contains("SAVED"));
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "test_cache.dat")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        run(AudioCacheSaver.class);

        // A new start of the app: no map in memory, a new service. What it records before it
        // selects the file is kept.
        AudioCacheService.registerCacheMap("test_cache.dat", null);
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        String early = base + "/early.mp3";
        loaded.setStatus(early, CacheItem.State.QUEUED);
        // selectFile starts an AudioCacheLoader for the file, run next; early, recorded before,
        // must still be QUEUED after the file's entries come in.
        loaded.selectFile("test_cache.dat");
        run(AudioCacheLoader.class);

        assertEquals(CacheItem.State.QUEUED, loaded.getItem(early).state);
        for (String key : new String[] { url, queued, late }) {
            // Filename, saved flag and state must come through the save and load unchanged.
            CacheItem saved = service.getItem(key);
            CacheItem read = loaded.getItem(key);
            assertEquals(saved.filename, read.filename);
            assertEquals(saved.saved, read.saved);
            assertEquals(saved.state, read.state);
        }
    }

    @Test
    public void screenMergesAndDeletesItsPreviousCacheFile() throws Exception {
        String old = base + "/old.mp3";
        // The previous file holds one QUEUED entry, written through AudioCacheSaver.write under
        // the name the Audio286060 screen is checked against.
        AudioCacheMap previous = new AudioCacheMap(null);
        previous.setState(old, CacheItem.State.QUEUED);
        AudioCacheSaver.write(app, "Audio286060_cache.dat", previous);
        File previousFile = app.getFileStreamPath("Audio286060_cache.dat");
        // The shared cache holds two tracks of the screen's playlist as downloaded, one with no
        // file and one with its file; Wi-Fi is on, so only the file decides.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setState("track1.mp3", CacheItem.State.DOWNLOADED);
        File present = app.getFileStreamPath("track2.mp3");
        Files.write(present.toPath(), mp3);
        current.setPath("track2.mp3", present.getAbsolutePath());
        current.setState("track2.mp3", CacheItem.State.DOWNLOADED);
        AudioCacheService.registerCacheMap("audio_cache.dat", current);
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        AppDriver.bindServices();
        AudioCacheService cache = AppDriver.service(AudioCacheService.class);
        // A sync runs as soon as it starts, so the one begun on binding ends before the playlist.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        ActivityController<Audio286060> screen = Robolectric.buildActivity(Audio286060.class).setup();
        // The screen's started services run here; the merge and the file's deletion are then
        // awaited with waitFor.
        AppDriver.runStartedServices();

        waitFor(() -> !previousFile.exists());
        // The entry from the deleted file is now in the shared cache.
        assertEquals(CacheItem.State.QUEUED, cache.getItem(old).state);
        // On a first start the cache service is bound before the playlist arrives; once it has
        // arrived, the CacheSyncTask finds no file for the first track and the file of the second.
        waitFor(() -> cache.getItem("track1.mp3").state == CacheItem.State.NONE
                && cache.getItem("track2.mp3").saved);
        screen.pause().stop().destroy();
    }

    /** Sends DOWNLOAD for a path of the server and does the FileDownloader's work. */
    private String download(String path) {
        String url = base + path;
        // Start id 1; the command only starts a FileDownloader, whose work run then does on the
        // test thread.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url), 0, 1);
        run(FileDownloader.class);
        return url;
    }

    /** Does the work of the next service the app started, which is of this class. */
    private void run(Class<? extends IntentService> cls) {
        // create, handleIntent and destroy go through the IntentService's life on the test thread;
        // idle then delivers what was posted to the main looper, such as local broadcasts.
        Robolectric.buildIntentService(cls, next(cls)).create().handleIntent().destroy();
        idle();
    }

    private Intent next(Class<?> cls) {
        // Fails if the next started service is of another class; getNextStartedService also
        // removes the intent, so calls must follow the order the app starts services in.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent broadcast(String action) {
        // The first broadcast of that kind; fails, listing all seen, if there was none.
        int index = broadcasts.indexOf(action);
        assertTrue(action + " in " + broadcasts, index >= 0);
        return broadcastIntents.get(index);
    }

    /** Idles the main looper until the condition holds; AsyncTasks work on threads of their own. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of an idle and 10 ms, about 5 s, before the final check fails the
        // test.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length taken from the body, unlike the chunked slow route.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
