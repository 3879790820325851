/*
 * Drives the track-info feature of three playlist screens through Robolectric. Each test builds
 * the row's context menu, selects Track info, pumps the main looper until the progress dialog is
 * gone, and then reads the text views of the dialog that follows. Playlists are swapped in by
 * reflection. Remote files and status pages come from an HttpServer that starts on first use and
 * logs every requested path in requests, so tests can count network fetches. Byte builders make
 * ID3v1 and ID3v2 tags, which also lets TrackMetadata.read be checked on its own.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Track info: the row context menu's Track info, a progress dialog while the lookup runs,
 * then the track-info dialog. Remote files and SHOUTcast pages are served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected multi-line dialog texts are joined with the platform line separator, so the
     * assertions build them the same way.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Index order matters: bundledTrackShowsItsTagsAndDescriptionAlsoAfterRotation pairs index 0,
     * 1 and 2 with "One", "Two" and "Three" in its numbers array.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio286060.class, Audio286066.class, Audio286067.class);

    private HttpServer server;
    /**
     * Synchronized because the server's handler adds paths on its own thread while the test thread
     * reads the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The server exists only in tests that called serve; stop(0) closes it at once so the next
     * test can start a new one.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTagsAndDescriptionAlsoAfterRotation() throws Exception {
        String[] numbers = { "One", "Two", "Three" };
        for (int screen = 0; screen < SCREENS.size(); screen++) {
            String number = numbers[screen];
            String description = "The second tone of playlist " + number.toLowerCase();
            ActivityController<? extends Activity> controller = start(SCREENS.get(screen));
            Dialog info = awaitLookup(controller.get(), trackInfo(controller.get(), 1));
            // Read right after the lookup, while the track-info dialog is the last one shown; this
            // id lets the same managed dialog be shown again after recreate.
            int infoId = shadowOf(controller.get()).getLastShownDialogId();
            assertEquals("Track 2", text(info, R.id.title_text));
            assertEquals("Test Artist " + number, text(info, R.id.artist_text));
            assertEquals("Test Album " + number, text(info, R.id.album_text));
            assertEquals("2020", text(info, R.id.year_text));
            assertEquals(description, text(info, R.id.description_text));
            // A bundled track is not a live stream, so the status view stays hidden and text
            // returns null.
            assertNull(text(info, R.id.shoutcast_text));

            // Android shows a managed dialog again after a rotation by creating and preparing it
            // anew; Robolectric's activity does not keep managed dialogs, so the test does that.
            controller.recreate();
            AppDriver.idle();
            controller.get().showDialog(infoId);
            Dialog restored = ShadowDialog.getLatestDialog();
            // The recreated activity builds a new dialog object, so the check is for a different
            // instance that still shows the same tags.
            assertTrue(restored != info && restored.isShowing());
            assertEquals("Test Artist " + number, text(restored, R.id.artist_text));
            assertEquals(description, text(restored, R.id.description_text));
        }
    }

    @Test
    public void remoteFileShowsItsTagsOrTitleAndDescriptionAlone() throws Exception {
        String tagged = serve("/tagged.mp3", 200, concat(
                tagV2(3, "TPE1", "Remote Artist", "TALB", "Remote Album"), new byte[400],
                tagV1("", "", "", "2021")));
        String plain = serve("/plain.mp3", 200, new byte[400]);
        Activity screen = start(Audio286060.class).get();
        // The tagged file has no title frame and an empty ID3v1 title, so the dialog title below
        // falls back to the playlist's "Item 0".
        usePlaylist(screen, "url", tagged, plain);

        Dialog info = awaitLookup(screen, trackInfo(screen, 0));
        assertEquals("Item 0", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        assertEquals("Remote Album", text(info, R.id.album_text));
        assertEquals("2021", text(info, R.id.year_text));
        assertEquals("About item 0", text(info, R.id.description_text));

        // A new screen: Robolectric shows a managed dialog again without preparing it again.
        screen = start(Audio286060.class).get();
        usePlaylist(screen, "url", tagged, plain);
        // Row 1 is the plain file with no tag at all, so only the playlist title and description
        // stay visible.
        info = awaitLookup(screen, trackInfo(screen, 1));
        assertEquals("Item 1", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("About item 1", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsShoutcastStatus() throws Exception {
        String page = "<html><body>3,1,9,32,7,128,Song, Live</body></html>";
        // Only the status page is served; the stream URL is built by swapping the path, and the
        // requests check below shows the lookup fetches /7.html on the same host and never fetches
        // /stream.
        String stream = serve("/7.html", 200, page.getBytes(StandardCharsets.ISO_8859_1))
                .replace("/7.html", "/stream");
        Activity screen = start(Audio286060.class).get();
        usePlaylist(screen, "live", stream);

        Dialog info = awaitLookup(screen, trackInfo(screen, 0));
        assertEquals(Collections.singletonList("/7.html"), requests);
        // The title line is the playlist title, a blank line, then everything after the sixth
        // comma of the page, commas included.
        assertEquals("Item 0" + NL + NL + "Song, Live", text(info, R.id.title_text));
        // Traced from the page text 3,1,9,32,7,128: 3 and 7 become the listener line, 9 the peak,
        // 32 the max and 128 the bitrate.
        assertEquals("The stream is online." + NL + "Listeners: 3 of 7" + NL + "Peak listeners: 9"
                + NL + "Max listeners: 32" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("About item 0", text(info, R.id.description_text));
    }

    @Test
    public void failedStreamLookupClosesTheProgressAndOnlyAnHttpErrorIsAskedAgain() throws Exception {
        // Binding port 0 and then closing the socket yields a local port that nothing listens on,
        // so every connect is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        for (Class<? extends Activity> cls : SCREENS) {
            Activity screen = start(cls).get();
            usePlaylist(screen, "live", unreachable);
            // ShadowToast counts across the whole test, so each pass compares against the count it
            // started with.
            int toasts = ShadowToast.shownToastCount();
            awaitLookup(screen, trackInfo(screen, 0));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());

            // Asked again, the stream is not fetched: its title and description show at once.
            int progressId = trackInfo(screen, 0);
            // One idle with no sleep is enough here: with no fetch, the progress dialog is removed
            // without waiting on the network.
            AppDriver.idle();
            assertNull(shadowOf(screen).getDialogById(progressId));
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Item 0", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        }

        // An HTTP error (-2) is asked again; a page that is not a status page (-3) is not.
        Activity screen = start(Audio286060.class).get();
        // The refused connections never reached the server, so requests is still empty here, and
        // each of the next two lookups adds one 404 request.
        String stream = serve("/7.html", 404, new byte[0]).replace("/7.html", "/stream");
        usePlaylist(screen, "live", stream);
        awaitLookup(screen, trackInfo(screen, 0));
        awaitLookup(screen, trackInfo(screen, 0));
        assertEquals(2, requests.size());
        // HttpServer rejects a second context for a path that is still registered, so the old 404
        // handler must be removed first.
        server.removeContext("/7.html");
        serve("/7.html", 200, "<html><body>Not a status page</body></html>".getBytes());
        awaitLookup(screen, trackInfo(screen, 0));
        trackInfo(screen, 0);
        AppDriver.idle();
        // The third request comes from the lookup of the plain page; the last ask idles without a
        // new fetch.
        assertEquals(3, requests.size());
    }

    @Test
    public void id3TagsAreReadFromV2ThenV1() throws Exception {
        byte[] audio = new byte[300];
        // An empty v2 frame does not override: the v2.3 TALB is empty, so the album comes from the
        // ID3v1 tag, while title and artist come from v2.
        assertEquals("V2 Title|V2 Artist|V1 Album|1999", read(concat(
                tagV2(3, "TIT2", "V2 Title", "TPE1", "V2 Artist", "TALB", ""), audio,
                tagV1("V1 Title", "V1 Artist", "V1 Album", "1999"))));
        // A v2.4 tag in UTF-8 whose TXXX frame is skipped and whose TDRC gives the year; with no
        // album anywhere, the expected text shows an empty string rather than null.
        assertEquals("Titel \u00e9|A||2021", read(concat(
                tagV2(4, "TIT2", "Titel \u00e9", "TXXX", "skipped", "TPE1", "A", "TDRC", "2021"), audio)));
        assertEquals("V1 Title|V1 Artist|V1 Album|1999",
                read(concat(audio, tagV1("V1 Title", "V1 Artist", "V1 Album", "1999"))));
        assertEquals("null", read(audio));
        // A WAV header carries neither tag, so read returns null.
        assertEquals("null", read("RIFF\0\0\0\0WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * bindServices must come before the activity is built and set up, and runStartedServices after
     * that.
     */
    private static <T extends Activity> ActivityController<T> start(Class<T> cls) {
        AppDriver.bindServices();
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        AppDriver.runStartedServices();
        return controller;
    }

    /** Puts items of the type, titled "Item n" and described "About item n", in the playlist. */
    private static void usePlaylist(Activity screen, String type, String... urls) {
        String[] titles = new String[urls.length];
        String[] descriptions = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Item " + i;
            descriptions[i] = "About item " + i;
            types[i] = type;
        }
        ReflectionHelpers.setField(screen, "playlist",
                new Playlist.Builder("test", "Test").addTracks(urls, titles, descriptions, types).build());
    }

    /** Picks Track info in the row's context menu; returns the id of the progress dialog shown. */
    private static int trackInfo(Activity screen, int row) {
        // The screen's own onCreateContextMenu(menu, row) fills a real menu, so the item is found
        // by its label and not by an id.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, row);
        String label = screen.getString(R.string.audio_context_menu_track_info);
        // The loop does not stop at the first match; every item with the Track info label is
        // selected.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
            }
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // Every ask is expected to show a progress dialog first, even one answered without a
        // fetch; its id is taken before the lookup removes it.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return shadowOf(screen).getLastShownDialogId();
    }

    /**
     * Runs the main looper until the lookup has removed the progress dialog (Robolectric's
     * removeDialog drops a managed dialog without dismissing it); returns the latest dialog.
     */
    private static Dialog awaitLookup(Activity screen, int progressId) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds: the sleep gives the lookup time to
        // finish off the main thread, and idle runs what it posted back to the main looper.
        for (int i = 0; i < 500 && shadowOf(screen).getDialogById(progressId) != null; i++) {
            Thread.sleep(10);
            AppDriver.idle();
        }
        // Fails the test when the lookup did not end within the limit.
        assertNull(shadowOf(screen).getDialogById(progressId));
        return ShadowDialog.getLatestDialog();
    }

    /** The text the dialog shows in the view, null when the view is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden and give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Each path gets its own context on the one shared server; the returned URL carries the port
     * the server picked.
     */
    private String serve(String path, final int status, final byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // A chunked body: the reader does not know the file's length.
            exchange.sendResponseHeaders(status, status == 200 ? 0 : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The result joins title, artist, album and year with "|", or is "null" when no tag was found;
     * the length is passed with the stream.
     */
    private static String read(byte[] file) throws IOException {
        TrackMetadata tags = TrackMetadata.read(new ByteArrayInputStream(file), file.length);
        return tags == null ? "null" : tags.title + "|" + tags.artist + "|" + tags.album + "|" + tags.year;
    }

    /** An ID3v2.3 (ISO-8859-1 text) or v2.4 (UTF-8 text) tag with the given text frames. */
    private static byte[] tagV2(int version, String... idsAndTexts) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            byte[] text = idsAndTexts[i + 1].getBytes(
                    version == 4 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
            frames.write(idsAndTexts[i].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            frames.write(new byte[] { 0, 0, 0, (byte) (text.length + 1), 0, 0,
                    (byte) (version == 4 ? 3 : 0) }, 0, 7);
            frames.write(text, 0, text.length);
        }
        frames.write(new byte[20], 0, 20);
        // The tag size goes only into the last header byte, so the frames plus padding must stay
        // under 128 bytes (67 for the remote tagged file) and each text under 255 bytes.
        byte[] header = { 'I', 'D', '3', (byte) version, 0, 0, 0, 0, 0, (byte) frames.size() };
        return concat(header, frames.toByteArray());
    }

    private static byte[] tagV1(String title, String artist, String album, String year) {
        // A 128-byte ID3v1 block: "TAG", then title, artist and album at 30-byte steps and the
        // year at 93, with the rest left zero.
        byte[] tag = new byte[128];
        String[] values = { "TAG", title, artist, album, year };
        int[] offsets = { 0, 3, 33, 63, 93 };
        for (int i = 0; i < values.length; i++) {
            byte[] value = values[i].getBytes(StandardCharsets.ISO_8859_1);
            // The copy has no limit on field width, so each value must fit its field or it runs
            // into the next one.
            System.arraycopy(value, 0, tag, offsets[i], value.length);
        }
        return tag;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
