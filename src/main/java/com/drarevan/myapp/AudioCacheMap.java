/*
 * Keeps, per url, the audio cache record: file path, downloaded flag, state, position and
 * progress. Reads and writes go through the map's own monitor. Setters create a record on first
 * use, while getters return a shared empty record for unknown urls. read and write turn the whole
 * map into a JSON file in app storage and back. setState is the one setter that notifies
 * statusListener, and only on a real change.
 */
package com.drarevan.myapp;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

// The audio cache: url -> CacheItem. Every access locks the map, so any thread may use it.
public class AudioCacheMap {
    /**
     * Called with the url, the file path and whether removal succeeded. Nothing in this class
     * calls it, and maps built by read have none.
     */
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * A shared map with no delete listener. It is the same instance for every user, so whatever is
     * stored in it is seen by all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes a copy of the other map under that map's lock, then inserts under this map's lock. The
     * two locks are never held together, so two maps merging into each other can't deadlock. Urls
     * already present here keep their own record. New ones share the other map's CacheItem object
     * rather than a copy.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    /**
     * An untracked url gets the single shared CacheItem.empty() instance, so a caller must not
     * change the returned item, or every later miss would see the change.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    public synchronized String getFilePath(String url) {
        String path = getItem(url).filename;
        return (path != null) ? path : "";
    }

    /**
     * A fixed folder under external storage, independent of the map's contents. Paths from
     * generateFileName always point into it.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.drarevan.myapp/audio_cache").getPath();
    }

    // A name derived from the whole url, keeping the extension of its last path segment
    public String generateFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        String extension = (segment != null) && segment.matches(".*\\.[A-Za-z0-9]{1,8}")
                ? segment.substring(segment.lastIndexOf('.')) : "";
        // A name-based UUID of the url's UTF-8 bytes, so the same url always maps to the same file
        // name and different urls almost never collide.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name + extension).getPath();
    }

    public synchronized void setFileName(String url, String path) {
        track(url).filename = path;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        track(url).downloaded = downloaded;
    }

    public synchronized void setProgress(String url, int percentage) {
        track(url).progress = percentage;
    }

    /**
     * The item is updated under the lock, but the listener is called after the lock is released.
     * The field is read once into a local, and the listener is called only when the state actually
     * differs from the stored one.
     */
    public void setState(String url, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(url);
            changed = item.state != state;
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized void setPosition(String url, int ms) {
        track(url).position = ms;
    }

    /**
     * Only called from synchronized methods. It adds a fresh CacheItem for an unknown url, which
     * is why every setter also starts tracking the url.
     */
    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    // The cache file (app-private, JSON: url -> item), shared by AudioCacheLoader, AudioCacheSaver
    // and AudioCacheUpdater. A missing file throws FileNotFoundException.
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            // Each key is a url and each value an object. A value that is not an object throws
            // JSONException. Missing fields default to false, "", NONE and 0. Progress is never
            // stored, so it starts at 0.
            JSONObject json = new JSONObject(Playlist.readText(in));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                String url = urls.next();
                JSONObject entry = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.downloaded = entry.optBoolean("downloaded");
                item.filename = entry.optString("filename", "");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as an IOException like a JSON error.
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
                // a download that was running when the file was written is queued again
                if (item.state == CacheItem.CacheState.DOWNLOADING) item.state = CacheItem.CacheState.QUEUED;
                item.position = entry.optInt("position");
                map.items.put(url, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * The JSON is built inside the lock, and the file is written outside it, so other threads wait
     * only for the copy, not for disk I/O. Progress is not saved.
     */
    void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("downloaded", item.downloaded)
                            .put("filename", item.filename)
                            .put("state", item.state.name())
                            .put("position", item.position));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // written beside the file, then put in its place: a reader never sees half a file
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A failed rename leaves the old file as it was and reports the failure as an IOException.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }
}
