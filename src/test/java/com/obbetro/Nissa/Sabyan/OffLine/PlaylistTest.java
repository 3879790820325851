/*
 * Checks Playlist navigation on lists built in code: how advance and previous follow the repeat
 * mode, and how a shuffled order visits every track once, starting from the current one.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // Titles double as descriptions; every track is of type resource, with files track0.mp3,
        // track1.mp3 and so on.
        return new Playlist.Builder("id", "folder").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = tracks(3);
        // ONE_TRACK only keeps a track at its end; Next still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // From index 1 of three, a manual advance goes to 2 even under ONE_TRACK.
        assertEquals(2, playlist.advance(Playlist.ChangeSource.MANUAL));

        // Previous from the first track stays there, or goes to the last with ALL_TRACKS.
        playlist.setCurrentIndex(0);
        assertEquals(0, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tracks(6);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index 3 is set before shuffling, which is why order[0] can be taken as 3.
        playlist.shuffle();

        Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        int[] order = new int[6];
        order[0] = 3;
        // Each automatic advance records the next index; any repeat would leave the set below six.
        for (int i = 1; i < 6; ++i) {
            order[i] = playlist.advance(Playlist.ChangeSource.AUTOMATIC);
            played.add(order[i]);
        }
        assertEquals(6, played.size());
        // After all six tracks and with no repeat mode, advance returns -1.
        assertEquals(-1, playlist.advance(Playlist.ChangeSource.AUTOMATIC));
        // Previous walks the same order back.
        assertEquals(order[4], playlist.previous());
        // With ALL_TRACKS the order starts again from its first track.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(order[5]);
        assertEquals(3, playlist.advance(Playlist.ChangeSource.MANUAL));
    }
}
