/*
 * One track: a url, descriptive text fields and a type. The url decides where it plays from: http
 * or https means remote, anything else is an asset path. normalizeUrl and isSame let two items
 * with slightly different urls count as the same track. equals and hashCode compare every field
 * exactly. The Parcelable methods pass the six strings as one array plus the type's name.
 */
package com.drarevan.myapp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

// One track of a Playlist: a bundled asset file (url relative to the playlist's folder) or a remote url.
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem none() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    public boolean isRemote() {
        // The scheme check ignores case and surrounding spaces. A null url counts as an asset.
        String u = url == null ? "" : url.trim().toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset() {
        return !isRemote();
    }

    public boolean isDownloadable() {
        // A null type counts as downloadable. Only a remote url that is not a live stream
        // qualifies.
        return isRemote() && (type == null || !type.isLiveStream());
    }

    // A form for comparing urls: trimmed, scheme and host in lower case, no trailing slash.
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        int schemeEnd = u.indexOf("://");
        if (schemeEnd > 0) {
            int hostEnd = schemeEnd + 3;
            while (hostEnd < u.length() && "/?#".indexOf(u.charAt(hostEnd)) < 0) {
                ++hostEnd;
            }
            u = u.substring(0, hostEnd).toLowerCase(Locale.US) + u.substring(hostEnd);
        }
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * Compares normalized urls and titles only, so items that differ in description, artist,
     * album, year or type still count as the same track.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(normalizeUrl(a.url), normalizeUrl(b.url)) && Objects.equals(a.title, b.title);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSame, this compares exactly, with no url normalization, and includes the type.
        return Arrays.equals(fields(), other.fields()) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal items get equal hashes.
        return 31 * Arrays.hashCode(fields()) + (type == null ? 0 : type.hashCode());
    }

    private String[] fields() {
        return new String[]{url, title, description, artist, album, year};
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The array order set by fields() is the order createFromParcel relies on. A null type is
        // written as a null string.
        out.writeStringArray(fields());
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Indexes 0 to 5 follow fields(): url, title, description, artist, album, year.
            String[] f = in.createStringArray();
            String typeName = in.readString();
            AudioItem item = new AudioItem(f[0], f[1], f[2], typeName == null ? null : Type.valueOf(typeName));
            item.artist = f[3];
            item.album = f[4];
            item.year = f[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
