/*
 * Holds the tracks of a player screen as a list, plus a current index and, in SHUFFLE mode, an
 * array that maps play positions to item indexes. advance and previous move through the tracks by
 * play position and translate back to item indexes. Playlists are created by Builder (through
 * PlaylistExpander or a manager) or by PlaylistLoader, which also writes them as JSON. A worker
 * thread finishes each playlist with publish(); a screen must call prepareSync() before it reads a
 * playlist that came from a worker. Both Builder and PlaylistLoader keep a volatile state that
 * another thread may set to cancelled.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one player screen, its current track and its play order. A screen builds it from
 * its four resource arrays (files, titles, descriptions, types), directly with PlaylistExpander or
 * through its playlist manager (Builder, then PlaylistLoader to save and load it as JSON).
 */
public class Playlist {

    /** What happens at the end of a track. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** The play order: as listed, or the order shuffle() made. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the tracks are loaded; the screens load theirs automatically. */
    public enum LoadPolicy { AUTOMATIC }

    /**
     * Who moves to another track: the user (Next, Previous), or the player at the end of a track.
     * Repeating one track only holds the track for AUTOMATIC changes.
     */
    public enum ChangeSource { MANUAL, AUTOMATIC }

    /**
     * Playlists are built and loaded on a manager's worker thread and handed to the screens
     * through the managers' static fields, which are not synchronized. Builders leave this monitor
     * when a playlist is complete and prepareSync enters it, so what they wrote is seen.
     */
    private static final Object SYNC_LOCK = new Object();

    /**
     * One Random instance is shared by every playlist; it is used only by shuffle().
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    /** The asset folder of the bundled tracks: the playlist's name. */
    public String folder;
    public String imageUrl;
    public long creationTime;
    public String genre;
    public String description;
    public String author;
    public String format;
    public String version;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Holds either -1 or a valid index: setCurrentIndex turns every out-of-range value into -1.
     */
    private int currentIndex = -1;
    /** The shuffle order: the item index at each play position. Null until shuffle(). */
    private int[] order;

    /**
     * By default the folder is the name; load replaces it with the folder stored in the file,
     * which may be null.
     */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.folder = name;
    }

    /**
     * Makes what a manager's worker thread wrote into a playlist visible to the calling thread.
     * The screens call it before they compare the service's playlist with one a manager handed
     * over.
     */
    public static void prepareSync() {
        // An empty synchronized block still has an effect: acquiring the lock after a builder's
        // publish() released it guarantees that this thread sees everything written before that
        // release.
        synchronized (SYNC_LOCK) {
            // Entering the monitor the builders left is the whole point.
        }
    }

    /** Called by the builders when a playlist is complete; see prepareSync. */
    private static void publish() {
        synchronized (SYNC_LOCK) {
            // Leaving the monitor publishes the playlist's fields.
        }
    }

    /**
     * True when the types array holds a bundled ("resource") track, so the playlist is expanded
     * (and saved) by the screen's playlist manager rather than built at once.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only indexes present in both arrays are checked. For example, types {"url","resource"}
        // with files of length 1 gives false, because the resource entry has no file.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.RESOURCE) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The url of the item at index, or null for an invalid index. */
    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item == null ? null : item.url;
    }

    /** The current item, or null when there is none. */
    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /** The current index, -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index (such as -1) clears the current track. */
    public void setCurrentIndex(int index) {
        // With 3 items, setCurrentIndex(5) and setCurrentIndex(-7) both clear the current track to
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of the first item that matches item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // When the list holds duplicate items, the first one that matches wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this url, or -1. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); ++i) {
            // A null url matches nothing, so the result is -1.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track
     * (AUTOMATIC) with ONE_TRACK the current track is kept. After the last track the order starts
     * again with ALL_TRACKS; otherwise -1 is returned and the current track is kept. Without a
     * current track, the first track in play order is next.
     */
    public int advance(ChangeSource source) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        // Repeating one track holds the current track only when the player advances on its own and
        // there is a current track; a manual Next still moves on.
        if (source == ChangeSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // The order must exist before positionOf is called, so that the current index is mapped
        // through the same order that picks the next track.
        prepareOrder();
        // Without a current track, positionOf returns -1, so the next position is 0. Example in
        // SEQUENTIAL mode with 3 items and current index 2: position 3 is past the end, so OFF and
        // ONE_TRACK (manual) return -1 and keep index 2, while ALL_TRACKS wraps to position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAtPosition(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. From the first track it
     * goes to the last with ALL_TRACKS, and otherwise stays on the first.
     */
    public int previous() {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        prepareOrder();
        // Without a current track the position becomes -2, and since isValidIndex fails, it falls
        // back to position 0 even under ALL_TRACKS.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // From position 0, ALL_TRACKS wraps to the last position n-1; any other repeat mode
            // re-selects position 0, so the first track stays current.
            position = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) ? n - 1 : 0;
        }
        currentIndex = indexAtPosition(position);
        return currentIndex;
    }

    /**
     * Makes a new random play order, used while the shuffle mode is SHUFFLE. The current track
     * comes first, so every other track plays once after it.
     */
    public void shuffle() {
        // Works whatever the shuffle mode is, but the order is only read in SHUFFLE mode. With no
        // items the order is an empty array.
        int n = items.size();
        int[] newOrder = new int[n];
        for (int i = 0; i < n; ++i) {
            newOrder[i] = i;
        }
        // Fisher–Yates: each position i is swapped with a random j in 0..i, so every permutation
        // is equally likely.
        for (int i = n - 1; i > 0; --i) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // Afterwards the current track is swapped into position 0. Example: order {2,0,1} with
        // current index 0 finds 0 at i=1 and becomes {0,2,1}.
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < n; ++i) {
                if (newOrder[i] == currentIndex) {
                    newOrder[i] = newOrder[0];
                    newOrder[0] = currentIndex;
                    break;
                }
            }
        }
        order = newOrder;
    }

    /** In SHUFFLE mode, makes an order if there is none for the current items. */
    private void prepareOrder() {
        // hasOrder fails when the item count has changed, so an order made for a different number
        // of items is replaced instead of being indexed out of range.
        if (shuffleMode == ShuffleMode.SHUFFLE && !hasOrder()) {
            shuffle();
        }
    }

    private boolean hasOrder() {
        return order != null && order.length == items.size();
    }

    /** The item index played at a play position. */
    private int indexAtPosition(int position) {
        // In SEQUENTIAL mode, or before any order exists, a play position is the item index
        // itself.
        if (shuffleMode == ShuffleMode.SHUFFLE && hasOrder()) {
            return order[position];
        }
        return position;
    }

    /** The play position of an item index, -1 for an invalid index. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // A linear search over the play positions, so each advance or previous costs O(n).
        for (int position = 0; position < items.size(); ++position) {
            if (indexAtPosition(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /** The same playlist (same id), whatever its state. */
    public boolean isSameAs(Playlist other) {
        // A null id never counts as the same, not even for the same object. isIdenticalTo and
        // containsPlaylist check for the same object first.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist in the same state: the same object, or the same id with the same items
     * in the same order and the same current track.
     */
    public boolean isIdenticalTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // The shuffle order is not compared, only the items and the current index;
        // containsPlaylist is the check that compares play order.
        return isSameAs(other) && hasSameItems(other) && currentIndex == other.currentIndex;
    }

    /**
     * True when this playlist holds other's tracks at the same indexes and plays them in the same
     * order, so a shuffle order made on other already holds here.
     */
    public boolean containsPlaylist(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || !hasSameItems(other)) {
            return false;
        }
        // indexAtPosition is evaluated in each playlist's own mode. Example: this playlist is
        // SEQUENTIAL and the other is SHUFFLE with order {1,0}; at position 0 they give 0 and 1,
        // so the result is false.
        for (int position = 0; position < items.size(); ++position) {
            if (indexAtPosition(position) != other.indexAtPosition(position)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasSameItems(Playlist other) {
        // Sizes are compared first, so the loop below never indexes past the end of other.items.
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist on a screen's main thread: an empty shell with the name, id and modes (the
     * manager then expands it), or, after fromResources, one with the tracks of the arrays.
     */
    public static class PlaylistExpander {
        /**
         * Only the modes and identity are set here; build() copies them onto the playlist, because
         * Builder does not carry modes.
         */
        public String name;
        public String id;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * The context is not used; fromResources takes its own.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * Reads the four parallel track arrays; build() then makes their tracks. Returns this
         * expander.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // The four arrays are parallel: entry i of each describes track i, and the files array
            // decides how many tracks there are.
            files = res.getStringArray(filesResId);
            titles = res.getStringArray(titlesResId);
            descriptions = res.getStringArray(descriptionsResId);
            types = res.getStringArray(typesResId);
            return this;
        }

        public Playlist build() {
            Builder builder = new Builder(id, name);
            // Without fromResources, files is null and the result is an empty shell that the
            // manager fills later.
            if (files != null) {
                builder.addTracks(files, titles, descriptions, types);
            }
            Playlist playlist = builder.build();
            playlist.loadPolicy = loadPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Expands a playlist from the four parallel track arrays on a manager's worker thread. cancel()
     * may be called from another thread; adding tracks then stops and build() returns null.
     */
    public static class Builder {
        /**
         * Moves from PENDING to RUNNING on the first addTracks and to DONE in build. CANCELLED can
         * be entered from any state and is never left, because moveTo refuses to overwrite it.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String description;
        public String author;
        public String format;
        public String version;
        public String imageUrl;
        public long creationTime;
        public String genre;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so the loop in addTracks sees a cancel() made from another thread at its next
         * track.
         */
        private volatile State state = State.PENDING;

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each file: its title, description and type ("resource", "url" or
         * "live"; a bundled file is relative to the playlist's folder). A track of another type is
         * skipped. Returns this builder.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call starts the builder; after build (DONE) or a cancel, the loop
            // below adds nothing.
            if (state == State.PENDING) {
                moveTo(State.RUNNING);
            }
            // State is checked before each track, so a cancel stops the loop midway. Titles,
            // descriptions and types must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length && state == State.RUNNING; ++i) {
                AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                // A type that fromType does not recognise yields null and the track is skipped, so
                // the playlist's indexes can be fewer than the array's entries.
                if (source != null) {
                    items.add(new AudioItem(source, files[i], titles[i], descriptions[i]));
                }
            }
            return this;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            // Works without any addTracks call too, and then gives an empty playlist.
            if (state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.format = format;
            playlist.version = version;
            playlist.imageUrl = imageUrl;
            playlist.creationTime = creationTime;
            playlist.genre = genre;
            // The items are copied, so a later addTracks on this builder does not change the
            // returned playlist.
            playlist.items.addAll(items);
            moveTo(State.DONE);
            // publish comes last so that every field above is written before the lock is released
            // for prepareSync.
            publish();
            return playlist;
        }

        /**
         * Synchronized with moveTo, so a cancel can never fall between moveTo's check and its
         * write and then be lost.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        /** A cancel() from another thread is never overwritten. */
        private synchronized void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        /** Adding tracks. */
        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files folder: the time
     * saved, the playlist's fields, modes, current index and items. A manager may set state to
     * CANCELLED from another thread; a load then stops and creates nothing, a save writes nothing.
     */
    public static class PlaylistLoader {
        public enum PlaylistLoaderState { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

        /** When the file was saved (System.currentTimeMillis()). */
        public long timestamp;
        /**
         * Volatile, because a manager may set CANCELLED from another thread while load or save
         * runs.
         */
        public volatile PlaylistLoaderState state = PlaylistLoaderState.IDLE;

        /**
         * For save, the playlist passed in; for load, it is set only after a read completes
         * without cancellation.
         */
        private Playlist playlist;

        /** For load. */
        public PlaylistLoader() {
        }

        /** For save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasError() {
            return state == PlaylistLoaderState.ERROR;
        }

        public boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        public boolean isReading() {
            return state == PlaylistLoaderState.READING;
        }

        public boolean isWriting() {
            return state == PlaylistLoaderState.WRITING;
        }

        /**
         * Reads the file; createPlaylist then returns its playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist file
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing, stays CANCELLED, and
            // createPlaylist returns null.
            if (isCancelled()) {
                return;
            }
            state = PlaylistLoaderState.READING;
            String text;
            try {
                FileInputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    // A cancel stops the read midway; the partial text is then discarded by the
                    // check below.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                setError();
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // timestamp, the three modes, items and each item's source are required: when one
                // is missing, getX throws JSONException, and an unknown enum name makes valueOf
                // throw IllegalArgumentException; both end in the IOException below. The other
                // fields are optional and default to null, 0 or -1.
                long savedTime = json.getLong("timestamp");
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                result.folder = json.optString("folder", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.creationTime = json.optLong("creationTime");
                result.genre = json.optString("genre", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.format = json.optString("format", null);
                result.version = json.optString("version", null);
                result.loadPolicy = LoadPolicy.valueOf(json.getString("loadPolicy"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                // A cancel between items stops the loop, and the check further down discards the
                // partly filled playlist.
                for (int i = 0; i < array.length() && !isCancelled(); ++i) {
                    JSONObject item = array.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(
                            AudioItem.Source.valueOf(item.getString("source")),
                            item.optString("url", null),
                            item.optString("title", null),
                            item.optString("description", null));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    result.items.add(audioItem);
                }
                // Validated against the items just read: a stored index of 7 for a 3-item file
                // becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                if (isCancelled()) {
                    return;
                }
                // timestamp, playlist and DONE are set only here, so after an error or a cancel
                // createPlaylist returns null.
                timestamp = savedTime;
                playlist = result;
                state = PlaylistLoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                setError();
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /** The playlist load read, or null when it read none. */
        public Playlist createPlaylist(Context context) {
            if (state != PlaylistLoaderState.DONE) {
                return null;
            }
            // Releases the lock after the worker has written the playlist's fields, so that a
            // screen's prepareSync sees them.
            publish();
            return playlist;
        }

        /**
         * Writes the playlist, with the time now as its timestamp.
         *
         * @throws InterruptedIOException when cancelled before the file was written
         */
        public void save(Context context, String filename) throws IOException {
            state = PlaylistLoaderState.WRITING;
            byte[] bytes;
            // The time is taken before serializing, so it marks when the save began.
            long now = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // org.json's put removes the key when the value is null, so null fields are left
                // out of the file and load reads them back as null through optString.
                json.put("folder", playlist.folder);
                json.put("imageUrl", playlist.imageUrl);
                json.put("creationTime", playlist.creationTime);
                json.put("genre", playlist.genre);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("format", playlist.format);
                json.put("version", playlist.version);
                json.put("loadPolicy", playlist.loadPolicy.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Only the current index is stored, not the shuffle order. A loaded SHUFFLE
                // playlist therefore makes a new order, starting with the saved current track, at
                // its first advance or previous.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("source", audioItem.source.name());
                    item.put("url", audioItem.url);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    array.put(item);
                }
                json.put("items", array);
                bytes = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                setError();
                throw new IOException("Cannot write playlist " + filename, e);
            }
            // The cancel is checked after serializing but before the file is opened, so a
            // cancelled save leaves any existing file untouched.
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                setError();
                throw e;
            }
            // A cancel that arrives during the write does not undo the file; it only keeps the
            // state CANCELLED instead of DONE.
            if (!isCancelled()) {
                state = PlaylistLoaderState.DONE;
            }
        }

        /** A cancellation stays a cancellation. */
        private void setError() {
            // A cancel that happened before the failure stays CANCELLED instead of becoming ERROR,
            // so callers check isCancelled and hasError separately.
            if (!isCancelled()) {
                state = PlaylistLoaderState.ERROR;
            }
        }
    }
}
