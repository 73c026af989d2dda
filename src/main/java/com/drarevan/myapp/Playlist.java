/*
 * Holds a track list with its current index, play order and repeat mode, and works out which track
 * plays after or before the current one. A Playlist comes from one of three places. Builder copies
 * tracks from resource arrays and can locate their assets folder. Loader reads saved JSON, which
 * the Playlist(Loader, Context) constructor then unpacks. Expander replaces playlist-file entries
 * with the tracks they list. next and previous walk item indexes directly in SEQUENTIAL mode and
 * through shuffleOrder in SHUFFLE mode. The static appContext, kept by that constructor, Builder
 * and isExpandable, lets Expander open bundled assets.
 */
package com.drarevan.myapp;

import android.content.Context;
import android.content.res.AssetManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The list of tracks the player plays, with its play order (sequential or shuffled) and repeat mode.
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum FolderMode { AUTOMATIC }

    // MANUAL: the user asked for the next track; AUTOMATIC: the current track ended.
    public enum Advance { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String className;
    /**
     * Assets folder of the bundled tracks, relative to the assets root; "" is the root itself.
     */
    public String folder = "";
    public String sourceFile;
    public String category;
    public String kind;
    public FolderMode folderMode;
    public Builder.Type type;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes giving the SHUFFLE play order. It is null until shuffled or
     * loaded, and order() rebuilds it once its size no longer matches items.
     */
    public List<Integer> shuffleOrder;

    // Index in items of the current track, -1 when none.
    private int currentIndex = -1;

    // The Expander reads bundled playlist files through it (it is given no Context).
    private static Context appContext;

    /**
     * Used by Builder and Expander, which fill the fields themselves.
     */
    private Playlist() {
    }

    /**
     * loader must have finished load(), which sets the JSON read here. Missing or unknown enum
     * names fall back to the defaults passed to enumValue, which are null for folderMode and type.
     */
    public Playlist(Loader loader, Context context) {
        rememberContext(context);
        JSONObject o = loader.json;
        id = o.optString("id", null);
        name = o.optString("name", null);
        className = o.optString("className", null);
        folder = o.optString("folder", "");
        sourceFile = o.optString("sourceFile", null);
        category = o.optString("category", null);
        kind = o.optString("kind", null);
        folderMode = enumValue(FolderMode.class, o.optString("folderMode", null), null);
        type = enumValue(Builder.Type.class, o.optString("type", null), null);
        playlistMode = enumValue(PlaylistMode.class, o.optString("playlistMode", null), PlaylistMode.SEQUENTIAL);
        repeatMode = enumValue(RepeatMode.class, o.optString("repeatMode", null), RepeatMode.OFF);
        playerState = enumValue(AudioService.State.class, o.optString("playerState", null), AudioService.State.Stopped);
        JSONArray array = o.optJSONArray("items");
        // Array slots that are not objects are skipped, and an item without a known type becomes
        // FILE.
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject j = array.optJSONObject(i);
            if (j != null) {
                AudioItem item = new AudioItem(j.optString("url", null), j.optString("title", null), j.optString("description", null),
                        enumValue(AudioItem.Type.class, j.optString("type", null), AudioItem.Type.FILE));
                item.artist = j.optString("artist", null);
                item.album = j.optString("album", null);
                item.year = j.optString("year", null);
                items.add(item);
            }
        }
        array = o.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                // A slot that is not a number reads as 0.
                shuffleOrder.add(array.optInt(i));
            }
        }
        // Set after items are read so the saved index is checked against them: a stored 5 with
        // three items becomes -1.
        setCurrentIndex(o.optInt("currentIndex", -1));
    }

    public static void ensureLoaded() {
        // Nothing to load: a Playlist is complete once built, loaded or expanded.
    }

    /**
     * True when any entry of the bundled track list passes isPlaylistFile, that is, ends in .m3u,
     * .pls or .asx.
     */
    public static boolean isExpandable(Context context) {
        rememberContext(context);
        for (String file : context.getResources().getStringArray(R.array.Audio538447_track_files)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Identity is the id alone; a playlist without an id matches nothing, not even itself.
     */
    public boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /**
     * items is public and may shrink after the index was set, so the index is checked again on
     * every read.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * -1 is never current, even when there is no current track.
     */
    public boolean isCurrent(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    /**
     * Builds a new random permutation on each call. With four items, current 2 and a shuffle of
     * [3, 0, 2, 1], the swap gives [2, 0, 3, 1].
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); ++i) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (getCurrentIndex() != -1) {
            // The current track leads the new round, so that the round still plays every other track once
            Collections.swap(order, 0, order.indexOf(getCurrentIndex()));
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the track after the current one in play order and returns its index, or -1 when
     * there is none. Without a current track it starts at the first position. ONE_TRACK repeats
     * only on AUTOMATIC advances; a MANUAL one moves on. Past the last position only ALL_TRACKS
     * wraps to 0. Otherwise -1 is returned, and an AUTOMATIC advance also clears the current track
     * while a MANUAL one leaves it. Example: three items, SEQUENTIAL, current 2, repeat OFF gives
     * position 3, past the end, so -1.
     */
    public int next(Advance advance) {
        int count = size();
        if (count == 0) {
            return currentIndex = -1;
        }
        int current = getCurrentIndex();
        if (current == -1) {
            return currentIndex = indexAt(0);
        }
        if (repeatMode == RepeatMode.ONE_TRACK && advance == Advance.AUTOMATIC) {
            return current;
        }
        int position = positionOf(current) + 1;
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                if (advance == Advance.AUTOMATIC) {
                    currentIndex = -1;
                }
                return -1;
            }
            position = 0;
        }
        return currentIndex = indexAt(position);
    }

    /**
     * Mirror of next for the previous track. With no current track it starts from the last
     * position. Before the first position only ALL_TRACKS wraps to the last; otherwise it returns
     * -1 and keeps the current track. ONE_TRACK has no effect here.
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return currentIndex = -1;
        }
        int current = getCurrentIndex();
        if (current == -1) {
            return currentIndex = indexAt(count - 1);
        }
        int position = positionOf(current) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = count - 1;
        }
        return currentIndex = indexAt(position);
    }

    // Play order positions: item indexes in SEQUENTIAL mode, positions in shuffleOrder in SHUFFLE mode.
    private List<Integer> order() {
        // A missing or stale order, such as after items changed size, is rebuilt, which also puts
        // the current track first.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int positionOf(int index) {
        // A linear search of shuffleOrder in SHUFFLE mode; in SEQUENTIAL mode position and index
        // are the same.
        return playlistMode == PlaylistMode.SHUFFLE ? order().indexOf(index) : index;
    }

    private int indexAt(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? order().get(position) : position;
    }

    private static void rememberContext(Context context) {
        if (context != null) {
            // The application context is kept when there is one, so the static field does not hold
            // on to a short-lived component; a null context leaves the previous one in place.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private static boolean isPlaylistFile(String file) {
        if (file == null) {
            return false;
        }
        // Case and any query or fragment are ignored: "Radio.PLS?x=1" is checked as "radio.pls".
        String path = file.trim().toLowerCase(Locale.US).replaceAll("[?#].*", "");
        return path.endsWith(".m3u") || path.endsWith(".pls") || path.endsWith(".asx");
    }

    private static <E extends Enum<E>> E enumValue(Class<E> enumClass, String name, E fallback) {
        try {
            // valueOf is case-sensitive, and a null or unknown name yields the fallback: "shuffle"
            // gives the fallback, while "SHUFFLE" gives the constant.
            return name == null ? fallback : Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    // The assets folder ("" = root) holding the first bundled file, "" when there is none.
    private static String findFolder(AssetManager assets, List<String> files) {
        // Only the first local file decides; remote urls are skipped, and a local file that is not
        // found also gives "".
        for (String file : files) {
            if (file != null && !new AudioItem(file, null, null, null).isRemote()) {
                String found = findFolder(assets, "", file.trim());
                return found == null ? "" : found;
            }
        }
        return "";
    }

    /**
     * Depth-first search under dir for file, returning the folder that holds it, or null when it
     * is absent or a listing fails.
     */
    private static String findFolder(AssetManager assets, String dir, String file) {
        String[] names;
        try {
            names = assets.list(dir);
        } catch (IOException e) {
            return null;
        }
        if (names == null) {
            return null;
        }
        // Android lists a folder's own entries; Robolectric lists the root's whole tree ("folder/file").
        for (String name : names) {
            String path = dir.isEmpty() ? name : dir + "/" + name;
            // The match must start at a path segment: "/music/a.mp3" ends with "/a.mp3", but
            // "/music/ba.mp3" does not.
            if (("/" + path).endsWith("/" + file)) {
                // Drops the file part and its slash: path "music/set/a.mp3" with file "a.mp3"
                // gives "music/set". A root-level match gives "", and the max keeps the end index
                // from going to -1.
                return path.substring(0, Math.max(0, path.length() - file.length() - 1));
            }
        }
        for (String name : names) {
            // Names containing "/" are already full paths from a whole-tree listing, so they are
            // not listed again.
            String found = name.contains("/") ? null : findFolder(assets, dir.isEmpty() ? name : dir + "/" + name, file);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The whole stream as UTF-8 text (without a byte order mark); closes it
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Every U+FEFF in the text is removed, not only a leading one.
            return new String(out.toByteArray(), "UTF-8").replace("\uFEFF", "");
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    /**
     * Fills a Playlist from resource arrays: set the public fields, call setTracks, then call
     * build.
     */
    public static class Builder {

        public enum Type { RESOURCES }

        public String id;
        public Type type;
        public FolderMode folderMode;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        public String className;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
            rememberContext(context);
        }

        /**
         * The four arrays are parallel and must be at least files.length long. Each type must name
         * an AudioItem.Type exactly, or valueOf throws. Earlier tracks are discarded.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; ++i) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.type = type;
            playlist.folderMode = folderMode;
            playlist.className = className;
            // A null playlistMode or repeatMode keeps the Playlist defaults, SEQUENTIAL and OFF.
            if (playlistMode != null) {
                playlist.playlistMode = playlistMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // A copy, so a later setTracks does not alter a playlist already built.
            playlist.items = new ArrayList<>(items);
            if (folderMode == FolderMode.AUTOMATIC) {
                List<String> files = new ArrayList<>();
                for (AudioItem item : items) {
                    files.add(item.url);
                }
                // With no tracks set, the folder is searched using the bundled track file list
                // instead.
                if (files.isEmpty()) {
                    Collections.addAll(files, context.getResources().getStringArray(R.array.Audio538447_track_files));
                }
                playlist.folder = findFolder(context.getAssets(), files);
            }
            return playlist;
        }
    }

    // Reads a Playlist from, and writes one to, an app-private JSON file.
    public static class Loader {

        /**
         * load moves through READING to READ, or to INVALID when the file cannot be read or
         * parsed; a CANCELLED state makes load return early.
         */
        public enum State { READING, READ, WRITING, WRITTEN, CANCELLED, INVALID }

        public volatile State state;
        public long lastModified;

        private final Playlist playlist;
        private JSONObject json;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasFailed() {
            return state == State.CANCELLED;
        }

        /**
         * Returns quietly when the state is CANCELLED before the read starts or once it ends,
         * leaving json unset, so no Playlist can be built from this loader then.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.READING;
            InputStream in = context.openFileInput(filename);
            lastModified = context.getFileStreamPath(filename).lastModified();
            String text;
            try {
                text = readText(in);
            } catch (IOException e) {
                state = State.INVALID;
                throw e;
            }
            if (state == State.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                state = State.INVALID;
                throw new IOException("Invalid playlist file " + filename, e);
            }
            state = State.READ;
        }

        /**
         * Writes the playlist given to the constructor as one UTF-8 JSON object, with no length
         * prefix, and neither flushes nor closes out.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                // On Android, put with a null value removes the key, so null fields are left out
                // and the reader's fallbacks apply on loading.
                o.put("id", p.id);
                o.put("name", p.name);
                o.put("className", p.className);
                o.put("folder", p.folder);
                o.put("sourceFile", p.sourceFile);
                o.put("category", p.category);
                o.put("kind", p.kind);
                o.put("folderMode", p.folderMode == null ? null : p.folderMode.name());
                o.put("type", p.type == null ? null : p.type.name());
                o.put("playlistMode", p.playlistMode == null ? null : p.playlistMode.name());
                o.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name());
                o.put("playerState", p.playerState == null ? null : p.playerState.name());
                // The normalized index, so an index that is no longer valid is saved as -1.
                o.put("currentIndex", p.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (int i = 0; i < p.size(); ++i) {
                    AudioItem item = p.items.get(i);
                    JSONObject j = new JSONObject();
                    j.put("url", item.url);
                    j.put("title", item.title);
                    j.put("description", item.description);
                    j.put("artist", item.artist);
                    j.put("album", item.album);
                    j.put("year", item.year);
                    j.put("type", item.type == null ? null : item.type.name());
                    array.put(j);
                }
                o.put("items", array);
                // Without a saved order the loaded playlist has none, and order() builds one on
                // first use in SHUFFLE mode.
                if (p.shuffleOrder != null) {
                    o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    // Builds a Playlist from the track arrays, replacing each .m3u / .pls / .asx entry by the tracks it lists.
    public static class Expander {

        /**
         * fill moves PENDING to RUNNING and RUNNING to DONE, while cancel can set CANCELLED at any
         * time. The volatile field lets fill see a cancel made from another thread.
         */
        public enum Phase { PENDING, RUNNING, DONE, CANCELLED }

        public volatile Phase phase = Phase.PENDING;
        /**
         * Set these before fill. folder is the assets folder that local playlist files are opened
         * from, and all four are copied into the built Playlist.
         */
        public String sourceFile;
        public String category;
        public String folder;
        public String kind;

        private final String id;
        private final String name;
        /**
         * The result of the last complete fill; null before any fill, and after a failed or
         * cancelled one.
         */
        private List<AudioItem> expanded;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            phase = Phase.CANCELLED;
        }

        public boolean isCancelled() {
            return phase == Phase.CANCELLED;
        }

        public Expander fill(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cleared first so a failed or cancelled refill cannot leave an earlier result for
            // build.
            expanded = null;
            if (phase == Phase.PENDING) {
                phase = Phase.RUNNING;
            }
            List<AudioItem> tracks = new ArrayList<>();
            // An IOException from any one playlist file discards all tracks, leaving expanded null
            // while the phase still moves to DONE.
            try {
                for (int i = 0; i < files.length; ++i) {
                    // Cancellation is checked between entries only, not while a playlist file
                    // downloads; returning here leaves expanded null.
                    if (isCancelled()) {
                        return this;
                    }
                    // Parsed before the playlist check, so an unknown type name on any entry
                    // throws IllegalArgumentException out of fill.
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (!isPlaylistFile(files[i])) {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    for (String[] entry : readPlaylistFile(files[i].trim())) {
                        // A title from the playlist file wins over the resource title; description
                        // and type come from the resource entry.
                        tracks.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : titles[i], descriptions[i], type));
                    }
                }
                expanded = tracks;
            } catch (IOException e) {
                // The expansion failed: build() yields null.
            }
            if (phase == Phase.RUNNING) {
                phase = Phase.DONE;
            }
            return this;
        }

        // The expanded Playlist, null when the expansion failed or was cancelled.
        public Playlist build() {
            if (expanded == null || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder == null ? "" : folder;
            playlist.sourceFile = sourceFile;
            playlist.category = category;
            playlist.kind = kind;
            playlist.items = expanded;
            return playlist;
        }

        // The {url, title} entries a playlist file lists; url resolved against the list's location.
        private List<String[]> readPlaylistFile(String file) throws IOException {
            boolean remote = new AudioItem(file, null, null, null).isRemote();
            String text;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                try {
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                    }
                    // readText closes the stream, and the finally block then releases the
                    // connection.
                    text = readText(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else {
                // appContext is null until the Loader-based constructor, a Builder or isExpandable
                // has run with a non-null Context.
                if (appContext == null) {
                    throw new IOException("No context to read " + file);
                }
                // Local lists are opened under the assets folder: folder "music" with file
                // "lists/a.m3u" opens "music/lists/a.m3u".
                String path = (folder == null || folder.isEmpty()) ? file : folder + "/" + file;
                text = readText(appContext.getAssets().open(path));
            }
            String path = file.toLowerCase(Locale.US).replaceAll("[?#].*", "");
            // The format follows the extension, with M3U used for anything not ending in .pls or
            // .asx.
            List<String[]> entries = path.endsWith(".pls") ? parsePls(text) : path.endsWith(".asx") ? parseAsx(text) : parseM3u(text);
            // The part of file up to its last slash, or "" when it has none.
            String dir = file.substring(0, file.lastIndexOf('/') + 1);
            for (String[] entry : entries) {
                if (!new AudioItem(entry[0], null, null, null).isRemote()) {
                    entry[0] = remote ? new URL(new URL(file), entry[0]).toString() : dir + entry[0];
                }
            }
            return entries;
        }

        /**
         * An #EXTINF title, the text after its first comma, labels only the next non-comment line.
         * Other # lines and blank lines are skipped, and \n, \r\n and \r all end a line.
         * "#EXTINF:123,A - B" followed by "b.mp3" gives {"b.mp3", "A - B"}.
         */
        private static List<String[]> parseM3u(String text) {
            List<String[]> entries = new ArrayList<>();
            String title = null;
            for (String line : text.split("\r?\n|\r")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    entries.add(new String[]{line, title});
                    title = null;
                }
            }
            return entries;
        }

        /**
         * FileN and TitleN keys are matched case-insensitively, grouped by N and ordered
         * numerically by the TreeMap. Numbers without a FileN are dropped, and a repeated key
         * keeps its last value. "File2=b", "File1=a", "Title1=A" gives {a, A} then {b, null}.
         */
        private static List<String[]> parsePls(String text) {
            Map<Integer, String[]> numbered = new TreeMap<>();
            Matcher m = Pattern.compile("(?im)^\\s*(file|title)(\\d+)\\s*=(.*)$").matcher(text);
            while (m.find()) {
                String[] entry = numbered.get(Integer.valueOf(m.group(2)));
                if (entry == null) {
                    entry = new String[2];
                    numbered.put(Integer.valueOf(m.group(2)), entry);
                }
                entry[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3).trim();
            }
            List<String[]> entries = new ArrayList<>();
            for (String[] entry : numbered.values()) {
                if (entry[0] != null) {
                    entries.add(entry);
                }
            }
            return entries;
        }

        /**
         * Each <entry> yields its first <ref href>, quoted with ' or ", and its first <title> if
         * any; entries without a ref are skipped. Tags match case-insensitively and across line
         * breaks.
         */
        private static List<String[]> parseAsx(String text) {
            List<String[]> entries = new ArrayList<>();
            Matcher entry = Pattern.compile("(?is)<entry\\b[^>]*>(.*?)</entry>").matcher(text);
            while (entry.find()) {
                Matcher ref = Pattern.compile("(?is)<ref\\b[^>]*\\bhref\\s*=\\s*[\"']([^\"']*)[\"']").matcher(entry.group(1));
                Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(entry.group(1));
                if (ref.find()) {
                    entries.add(new String[]{unescape(ref.group(1).trim()), title.find() ? unescape(title.group(1).trim()) : null});
                }
            }
            return entries;
        }

        /**
         * &amp; is replaced last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
         */
        private static String unescape(String s) {
            return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
        }
    }
}
