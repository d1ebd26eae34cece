package com.selberia.radioBanten;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or station of a playlist. Parcelable, so it can travel as an intent extra and be kept
 * in the instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Parsed from the track-types array: "stream" is a live stream, anything else a file.
     */
    public enum TrackType {
        STREAM,
        FILE;

        public boolean isStream() {
            return this == STREAM;
        }

        static TrackType parse(String s) {
            return s != null && s.trim().equalsIgnoreCase("stream") ? STREAM : FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.FILE;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private boolean isRemote() {
        String lower = uri != null ? uri.trim().toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A remote address can be shared with others, so it is shown in the share text.
     */
    public boolean showsUri() {
        return isRemote();
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * A uri without a scheme names a file in the app's assets, under the playlist's folder.
     */
    public boolean isLocalAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return EqualityUtils.areEqual(uri, other.uri)
                && EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(description, other.description)
                && EqualityUtils.areEqual(artist, other.artist)
                && EqualityUtils.areEqual(album, other.album)
                && EqualityUtils.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return EqualityUtils.areEqual(a, b);
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /**
     * Trims the uri and drops trailing slashes, so "http://a/b/" and "http://a/b" match.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
