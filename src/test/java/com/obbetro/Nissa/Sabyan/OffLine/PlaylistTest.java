package com.obbetro.Nissa.Sabyan.OffLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; ++i) {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "resource";
        }
        return new Playlist.Builder("id", "folder").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = tracks(3);
        // OFF: in order from the first track, then -1 at the end and the last track stays current.
        assertEquals(0, playlist.advance(Playlist.ChangeSource.AUTOMATIC));
        assertEquals(1, playlist.advance(Playlist.ChangeSource.AUTOMATIC));
        assertEquals(2, playlist.advance(Playlist.ChangeSource.AUTOMATIC));
        assertEquals(-1, playlist.advance(Playlist.ChangeSource.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK: the end of a track keeps it; Next and Previous still move.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertEquals(1, playlist.advance(Playlist.ChangeSource.AUTOMATIC));
        assertEquals(2, playlist.advance(Playlist.ChangeSource.MANUAL));
        assertEquals(1, playlist.previous());

        // ALL_TRACKS: after the last track comes the first, before the first the last.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(Playlist.ChangeSource.AUTOMATIC));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tracks(6);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        int[] order = new int[6];
        order[0] = 3;
        for (int i = 1; i < 6; ++i) {
            order[i] = playlist.advance(Playlist.ChangeSource.AUTOMATIC);
            played.add(order[i]);
        }
        assertEquals(6, played.size());
        assertEquals(-1, playlist.advance(Playlist.ChangeSource.AUTOMATIC));
        // Previous walks the same order back.
        assertEquals(order[4], playlist.previous());
        // With ALL_TRACKS the order starts again from its first track.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(order[5]);
        assertEquals(3, playlist.advance(Playlist.ChangeSource.MANUAL));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsFieldsModesAndCurrentTrack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context)
                .fromResources(context, R.array.Audio286060_track_files, R.array.Audio286060_track_titles,
                        R.array.Audio286060_track_descriptions, R.array.Audio286060_track_types);
        expander.name = "Audio286060/playlist_772022_633959_286060";
        expander.id = "screen";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = expander.build();
        saved.setCurrentIndex(1);
        saved.itemAt(0).artist = "Artist";

        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        Playlist loaded = loader.createPlaylist(context);

        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isIdenticalTo(saved));
        assertEquals("Audio286060/playlist_772022_633959_286060", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("Track 2", loaded.currentItem().title);
        assertEquals("The second tone of playlist one", loaded.currentItem().description);
        assertEquals("track2.mp3", loaded.urlAt(1));
        assertTrue(loaded.itemAt(1).isAsset());
        assertEquals("Artist", loaded.itemAt(0).artist);
    }
}
