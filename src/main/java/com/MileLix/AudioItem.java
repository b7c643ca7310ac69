package com.MileLix;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. For an asset track, url holds the asset's file name, relative to the
 * playlist folder when one is set.
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from. */
    public enum Source {
        ASSET, // A file in the app's assets
        FILE, // A remote file URL, which can be cached
        STREAM; // A live stream URL

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /** Shared stand-in with no url, so it matches no row. */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String url;
    public Source source;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        url = in.readString();
        String sourceName = in.readString();
        // A null source comes back as null; a name that is not a Source makes valueOf throw.
        source = (sourceName != null) ? Source.valueOf(sourceName) : null;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** An asset's path in the app's assets: under the playlist's folder when one is set. */
    public String getAssetPath(String folder) {
        // For folder "music" and url "a.mp3" this gives "music/a.mp3"; with a null or empty folder
        // it gives url unchanged.
        return (folder != null && folder.length() > 0) ? folder + "/" + url : url;
    }

    public boolean isCacheable() {
        return source == Source.FILE;
    }

    /** Assets have no URL worth showing; remote files and streams do. */
    public boolean showUrl() {
        return !isAsset();
    }

    /** An empty item that matches no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both items are given and either equal or point at the same URL (normalized,
     * compared ignoring case). Null never matches.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        // This URL check is only reached when equals fails. Items with the same URL but different
        // titles still match here.
        return a.url != null && b.url != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * Trims the URL, lower-cases its scheme and host and drops a trailing slash, so that
     * "HTTP://Host/a/" and "http://host/a" give the same string. Null stays null.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        int schemeEnd = result.indexOf("://");
        // Only text with a scheme before "://" has its scheme and host lower-cased; a string
        // starting with "://" is left as is.
        if (schemeEnd > 0) {
            int hostEnd = result.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0) {
                hostEnd = result.length();
            }
            result = result.substring(0, hostEnd).toLowerCase(Locale.ROOT) + result.substring(hostEnd);
        }
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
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
        return Objects.equals(title, other.title)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year)
                && Objects.equals(description, other.description)
                && Objects.equals(url, other.url)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // This uses the same fields as equals. Items that only isSame matches can have different
        // hashes, so they stay separate keys in a hash map.
        return Objects.hash(title, artist, album, year, description, url, source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in the order the Parcel constructor reads them; a change to one
        // needs the same change to the other.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
