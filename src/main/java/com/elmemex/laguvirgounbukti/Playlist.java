/*
 * Holds an audio screen's fixed track list together with a current index, a shuffle order and
 * repeat rules. There are three ways to make one: PlaylistBuilder from resource arrays,
 * PlaylistExpander from the same arrays with RSS feeds fetched and flattened into tracks, and
 * PlaylistLoader from a JSON file in app storage, which it also writes. All three go through the
 * package-private constructor, which fixes the list and an identity play order; later moves change
 * only currentIndex and, after shuffle(), the order array. Navigation always maps between
 * positions in play order and indexes in the list through positionOf and indexAt. matches() keeps
 * a one-entry cache in static fields shared by every instance.
 */
package com.elmemex.laguvirgounbukti;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of an audio screen and the one that is current. The id is the owner screen's class
 * name and the name is the source path, the folder under assets that holds its asset tracks, so
 * every build of one screen's playlist is the same playlist (isSameAs) and a list rebuilt from
 * its id and name alone keeps both. Title, author, description and comment come from a feed.
 */
public class Playlist {

    /**
     * Under SEQUENTIAL a track's play position equals its list index; under SHUFFLE positions map
     * through the order array.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the current track moves on: the user asked (MANUAL), or a track ended (AUTOMATIC). Only
     * the end of a track repeats ONE_TRACK.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * How the tracks are played: AUTOMATIC goes on to the next track when one ends.
     */
    public enum LoadPolicy { AUTOMATIC }

    /**
     * The last matches() asked and its answer. resetComparison() forgets it; callers reset before
     * matching, since the lists may have changed since.
     */
    private static Playlist comparedPlaylist;
    /**
     * Compared by identity (!=), not equals, so a different but equal object misses the cache and
     * is compared afresh.
     */
    private static Object comparedWith;
    private static boolean comparedResult;

    /**
     * isSameAs and matches tell playlists apart by this alone, and it is final, so a playlist
     * never changes identity.
     */
    public final String id;
    public final String name;
    public String title;
    public String author;
    public String description;
    public String comment;
    /**
     * Both builders set audioFolder and ownerClassName to the same values as name and id, but JSON
     * writes and reads them separately, so a loaded file may hold them apart.
     */
    public String audioFolder;
    public String ownerClassName;
    public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Nothing here changes it and toJson does not write it, so a loaded playlist always starts
     * Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * An unmodifiable copy, so later changes to the caller's list never reach the playlist and
     * order always stays the same length as items.
     */
    private final List<AudioItem> items;
    /** The order of play under SHUFFLE: item indexes, each once. */
    private final int[] order;
    /**
     * Every writer keeps this either -1 or a valid index: setCurrentIndex filters, and the move
     * methods only store indexAt results.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so playlists come from the builder, the expander or the loader; it starts
     * with the identity order [0, 1, ..., n-1] and no current track, whatever shuffleMode is set
     * to afterwards.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * An out-of-range index, including -1, gives null instead of throwing, which getCurrentItem
     * relies on when no track is current.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 means no current track; any other index out of range is ignored.
     */
    public void setCurrentIndex(int index) {
        // For a 3-track list, 2 is stored, while 3 and -2 leave the current index as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The -1 check makes isCurrentIndex(-1) false even when no track is current.
     */
    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Linear search with AudioItem.areEqual that returns the first match, so a duplicated track
     * always reports its lower index.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areEqual(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri matches the first track whose uri
     * is null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the order of play. At the end of a track ONE_TRACK stays on it;
     * past the last track only ALL_TRACKS starts over. False when the current track stays.
     */
    public boolean moveToNext(AdvanceType type) {
        // No tracks means nothing to move to, whatever the modes are.
        if (items.isEmpty()) {
            return false;
        }
        // This applies only when a track is current; with none, ONE_TRACK falls through and picks
        // the first track in play order.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track positionOf(-1) is -1 in both modes, so the move lands on position
        // 0. Example: 3 tracks, SEQUENTIAL, current 2 gives position 3, which is past the end, so
        // OFF returns false while ALL_TRACKS goes to index 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // Maps the play position back to a list index; under SHUFFLE with order [2,0,1], position
        // 1 gives index 0.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one; before the first, only ALL_TRACKS goes round to
     * the last.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this is -2 in both modes, so only ALL_TRACKS moves, and it goes to
        // the last position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Inverse of indexAt: a list index's position in play order. Under SHUFFLE this is a linear
     * scan, and an index absent from order, such as -1, gives -1.
     */
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    /**
     * Callers must pass 0 <= position < size; SEQUENTIAL returns the position unchecked.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * A new order of play that starts with the current track, so every other track follows it
     * once.
     */
    public void shuffle() {
        // Fisher-Yates: each step swaps slot i with a random slot in 0..i, which gives every
        // permutation equal odds.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track is then swapped into slot 0. Example: current 2 and shuffled [3,2,0,1]
        // puts 2 at slot 1, so the result is [2,3,0,1]. With currentIndex -1 nothing matches and
        // the shuffled order stands.
        for (int i = 1; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /**
     * Arrays.equals compares contents, so two unshuffled playlists of equal size always match
     * because both hold the identity order.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * The same playlist, by id, whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same playlist with the same tracks in the same rows, on the same current track.
     */
    public boolean matches(Object other) {
        // Recomputes only when this call's pair differs by identity from the last pair; otherwise
        // it returns the stored answer unchanged.
        if (comparedPlaylist != this || comparedWith != other) {
            comparedResult = false;
            // Size and current index are checked first, so the per-row loop runs only on lists of
            // equal length; a null or non-Playlist other gives false.
            if (other instanceof Playlist && isSameAs((Playlist) other)
                    && ((Playlist) other).items.size() == items.size()
                    && ((Playlist) other).currentIndex == currentIndex) {
                comparedResult = true;
                for (int i = 0; i < items.size(); i++) {
                    // &= keeps walking after a mismatch, but the result stays false once any row
                    // differs.
                    comparedResult &= AudioItem.areEqual(items.get(i), ((Playlist) other).items.get(i));
                }
            }
            comparedPlaylist = this;
            comparedWith = other;
        }
        return comparedResult;
    }

    /**
     * Clears only the pair; comparedResult is left, but the next matches() call always recomputes
     * because this is never equal to null.
     */
    public static void resetComparison() {
        comparedPlaylist = null;
        comparedWith = null;
    }

    /**
     * True when a track of the arrays is a feed, which only expanding turns into tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Loops over files, so when types is shorter than files the remaining rows get a null type
        // through at().
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Source.fromType(at(types, i), files[i]) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing array or a short array gives null, which lets titles, descriptions and types be
     * shorter than files.
     */
    private static String at(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types,
                                   int index) {
        // The file string serves as both the source hint and the track's uri.
        return new AudioItem(AudioItem.Source.fromType(at(types, index), files[index]), files[index],
                at(titles, index), at(descriptions, index));
    }

    /**
     * Builds a screen's playlist from its track arrays, as they stand (feeds are not expanded).
     */
    public static class PlaylistBuilder {
        /**
         * Becomes both the playlist's name and its audioFolder; it stays null if never set.
         */
        public String sourcePath;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The owner is the context's class until set.
         */
        public PlaylistBuilder(Context context) {
            // ownerClassName becomes the playlist id, so two contexts of the same class build
            // playlists that are isSameAs each other.
            ownerClassName = context.getClass().getName();
        }

        /**
         * Appends rather than replaces, so calling it twice concatenates both sets of arrays;
         * files decides the row count, and the other arrays may be shorter.
         */
        public PlaylistBuilder fromResources(Context context, int filesArrayId, int titlesArrayId,
                                             int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] types = resources.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            // The constructor copies items, so changing or reusing the builder after build()
            // leaves this playlist untouched.
            Playlist playlist = new Playlist(ownerClassName, sourcePath, items);
            playlist.ownerClassName = ownerClassName;
            playlist.audioFolder = sourcePath;
            playlist.loadPolicy = loadPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The shuffle happens before any track is current, so slot 0 is not pinned to any
            // track.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Keeps a playlist as a JSON file in app storage. A manager's CANCEL sets state to CANCELLED
     * from another thread; the loader then keeps no result.
     */
    public static class PlaylistLoader {

        /**
         * Runs IDLE, then READING or WRITING, then DONE or ERROR. load never leaves CANCELLED, and
         * neither method's finish nor its error handling overwrites it.
         */
        public enum LoaderStatus { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

        /**
         * volatile so a cancel written on another thread is seen by the read loop without locking.
         */
        public volatile LoaderStatus state = LoaderStatus.IDLE;
        /** When the loaded file was last written, in milliseconds since the epoch. */
        public long lastModified;
        /**
         * Set by the constructor for saving, or by a load that finished without being cancelled.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderStatus.READING;
        }

        public boolean isWriting() {
            return state == LoaderStatus.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderStatus.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderStatus.ERROR;
        }

        /**
         * Reads the file; FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing and stays CANCELLED, so a retry needs a new loader.
            if (isCancelled()) {
                return;
            }
            state = LoaderStatus.READING;
            try {
                File file = context.getFileStreamPath(filename);
                // Opened before lastModified is taken, so a missing file throws here and leaves
                // lastModified unchanged.
                InputStream in = context.openFileInput(filename);
                lastModified = file.lastModified();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reads in 8 KB chunks and stops early on a cancel; the partial text may then
                    // fail to parse, and failUnlessCancelled still keeps CANCELLED.
                    for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                        text.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Decodes as UTF-8, the same encoding save writes.
                Playlist loaded = fromJson(new JSONObject(text.toString("UTF-8")));
                // A cancel during parsing leaves the state CANCELLED and drops the result, so
                // toPlaylist keeps its previous value.
                if (state == LoaderStatus.READING) {
                    playlist = loaded;
                    state = LoaderStatus.DONE;
                }
            } catch (JSONException e) {
                // JSON errors reach the caller wrapped in IOException, so callers handle one
                // exception type.
                failUnlessCancelled();
                throw new IOException(e);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderStatus.WRITING;
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // The whole JSON text goes out in one write, and the finally block closes the
                    // stream even when the write fails.
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // A cancel that arrives during the write keeps CANCELLED, though the file has
                // already been written.
                if (state == LoaderStatus.WRITING) {
                    state = LoaderStatus.DONE;
                }
            } catch (JSONException e) {
                failUnlessCancelled();
                throw new IOException(e);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            }
        }

        /**
         * The loaded playlist, or null before a load has finished.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * A failure becomes ERROR unless a cancel came first, so a cancelled load or save is never
         * reported as an error.
         */
        private void failUnlessCancelled() {
            if (!isCancelled()) {
                state = LoaderStatus.ERROR;
            }
        }

        /**
         * org.json's put drops a key whose value is null, so null fields and null enums are absent
         * from the file, and fromJson reads absent keys back as null through isNull.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            JSONArray order = new JSONArray();
            for (int i = 0; i < playlist.items.size(); i++) {
                AudioItem item = playlist.items.get(i);
                items.put(new JSONObject().put("source", item.source.name()).put("uri", item.uri)
                        .put("title", item.title).put("description", item.description)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
                // order is saved beside items so a shuffled play order survives a reload.
                order.put(playlist.order[i]);
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("title", playlist.title).put("author", playlist.author)
                    .put("description", playlist.description).put("comment", playlist.comment)
                    .put("audioFolder", playlist.audioFolder).put("ownerClassName", playlist.ownerClassName)
                    .put("loadPolicy", nameOf(playlist.loadPolicy)).put("shuffleMode", nameOf(playlist.shuffleMode))
                    .put("repeatMode", nameOf(playlist.repeatMode)).put("currentIndex", playlist.currentIndex)
                    .put("items", items).put("order", order);
        }

        /**
         * Tracks are rebuilt in file order, so the stored currentIndex and order still point at
         * the same rows.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray itemsJson = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject o = itemsJson.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Source.valueOf(o.getString("source")), text(o, "uri"),
                        text(o, "title"), text(o, "description"));
                item.album = text(o, "album");
                item.artist = text(o, "artist");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), items);
            playlist.title = text(json, "title");
            playlist.author = text(json, "author");
            playlist.description = text(json, "description");
            playlist.comment = text(json, "comment");
            playlist.audioFolder = text(json, "audioFolder");
            playlist.ownerClassName = text(json, "ownerClassName");
            // An absent loadPolicy keeps the field default, AUTOMATIC.
            if (!json.isNull("loadPolicy")) {
                playlist.loadPolicy = LoadPolicy.valueOf(json.getString("loadPolicy"));
            }
            // Missing modes fall back to SEQUENTIAL and OFF, the same defaults a new playlist has.
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // Goes through setCurrentIndex, so an index beyond the loaded tracks leaves it at -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            JSONArray order = json.optJSONArray("order");
            // A missing order or one of the wrong length keeps the identity order from the
            // constructor; one of matching length is copied as stored.
            if (order != null && order.length() == items.size()) {
                for (int i = 0; i < items.size(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            return playlist;
        }

        /**
         * Null-safe, so a null enum field writes a null, which put then omits.
         */
        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        /**
         * Absent keys and JSON null both read as null, which matches what toJson left out.
         */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Rebuilds a playlist from its id and name and the track arrays, turning each feed into its
     * items (RSS fetched over HTTP). Runs on a worker thread; cancel() may come from another.
     */
    public static class PlaylistExpander {

        /**
         * IDLE between calls, ADDING during addTracks and BUILDING during build; once set,
         * CANCELLED is final and is checked at each step boundary.
         */
        private enum Step { IDLE, ADDING, BUILDING, DONE, CANCELLED }

        /**
         * A run of exactly four digits between word boundaries.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        private final String id;
        private final String name;
        public String title;
        public String author;
        public String description;
        public String comment;
        /**
         * Grows across addTracks calls in row order, with a feed's items taking the place of the
         * feed's row.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile Step step = Step.IDLE;
        /**
         * Sticky: one failed feed makes every later build() return null, even when the other feeds
         * succeeded.
         */
        private boolean feedFailed;
        /**
         * Set after the first feed that parses, so later feeds never override the playlist's text
         * fields.
         */
        private boolean feedRead;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Only sets the flag; the loops in addTracks and readFeed see it at their next step, while
         * a network call already waiting runs until its timeout.
         */
        public void cancel() {
            step = Step.CANCELLED;
        }

        public boolean isCancelled() {
            return step == Step.CANCELLED;
        }

        public boolean isAdding() {
            return step == Step.ADDING;
        }

        public boolean isBuilding() {
            return step == Step.BUILDING;
        }

        /**
         * The first feed read replaces title, author, description and comment with its own.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            step = Step.ADDING;
            // Cancel is checked before each row; rows added before a cancel stay in items.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem track = track(files, titles, descriptions, types, i);
                if (track.source == AudioItem.Source.FEED) {
                    // addFeed appends the feed's tracks straight to items, so they land at this
                    // row's place in the list.
                    feedFailed |= !addFeed(track.uri);
                } else {
                    items.add(track);
                }
            }
            // Returns to IDLE only if no cancel came during the loop, so CANCELLED is never lost.
            if (step == Step.ADDING) {
                step = Step.IDLE;
            }
            return this;
        }

        /**
         * Null when cancelled or when a feed could not be read, so a list without that feed's
         * items is never kept.
         */
        public Playlist build() {
            if (isCancelled() || feedFailed) {
                return null;
            }
            step = Step.BUILDING;
            // The constructor copies items, so a later addTracks on this expander does not change
            // the returned playlist.
            Playlist playlist = new Playlist(id, name, items);
            playlist.ownerClassName = id;
            playlist.audioFolder = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.comment = comment;
            // A cancel that arrived while building still discards the finished playlist.
            if (isCancelled()) {
                return null;
            }
            step = Step.DONE;
            return playlist;
        }

        private boolean addFeed(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // 15 seconds each for connecting and for every read, so a dead host fails the feed
                // instead of blocking the worker indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status other than 200 counts as a failed feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                readFeed(parser);
                return true;
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Each RSS item with an enclosure becomes a web track: its title, description, author as
         * artist, the feed's title as album and the year of its date. The channel's title, author,
         * description and summary are the feed's title, author, description and comment.
         */
        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Channel fields by slot: 0 title, 1 author, 2 description, 3 summary; the first value
            // seen for each slot wins.
            String[] feed = new String[4];
            // Non-null only between an item's start and end tags, which routes the fields inside
            // to the track instead of the channel.
            AudioItem item = null;
            // Collected separately so every item's album can be set from the channel title, which
            // may come after the items.
            List<AudioItem> feedItems = new ArrayList<>();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                 event = parser.next()) {
                // Local names: itunes:author is read as author.
                String tag = parser.getName() != null ? parser.getName().replaceFirst("^.*:", "") : "";
                // An item with no enclosure url is dropped.
                if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    if (item.uri != null) {
                        feedItems.add(item);
                    }
                    item = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(tag)) {
                    item = new AudioItem(AudioItem.Source.WEB, null, null, null);
                } else if (item != null) {
                    if ("enclosure".equals(tag)) {
                        // Only the enclosure's url attribute is read.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText().trim();
                    } else if ("author".equals(tag)) {
                        item.artist = parser.nextText().trim();
                    } else if ("pubDate".equals(tag)) {
                        // The year is the first standalone four-digit run in the date text, or
                        // null if there is none; days and times have fewer digits and never match.
                        Matcher year = YEAR.matcher(parser.nextText());
                        item.year = year.find() ? year.group(1) : null;
                    }
                } else {
                    // The position in this list is the slot in feed, so summary fills slot 3, the
                    // comment.
                    int field = Arrays.asList("title", "author", "description", "summary").indexOf(tag);
                    if (field != -1 && feed[field] == null) {
                        feed[field] = parser.nextText().trim();
                    }
                }
            }
            // Added only after the whole feed is parsed, so a cancel mid-feed still adds the items
            // read up to that point.
            for (AudioItem feedItem : feedItems) {
                feedItem.album = feed[0];
                items.add(feedItem);
            }
            // Channel fields the feed lacks keep the values set before, such as a title the caller
            // put in the public field.
            if (!feedRead) {
                feedRead = true;
                title = feed[0] != null ? feed[0] : title;
                author = feed[1] != null ? feed[1] : author;
                description = feed[2] != null ? feed[2] : description;
                comment = feed[3] != null ? feed[3] : comment;
            }
        }
    }
}
