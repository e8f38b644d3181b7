package com.almedor.be_npero;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named in the track types array.
     */
    enum Type {
        /** a file under the playlist's folder in the app's assets */
        ASSET,
        /** a file on a server; it can be downloaded into the cache */
        REMOTE_FILE,
        /** a stream on a server, neither downloaded nor tagged */
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() always answers this single shared instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String title;
    String description;
    String artist;
    String album;
    String extraInfo;
    String uri;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * The uri without surrounding blanks or a trailing slash, for comparing two uris.
     */
    static String normalizeUri(String uri) {
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * The asset's path: the uri under the playlist's folder, or the uri alone without a folder.
     */
    String getAssetPath(String folder) {
        // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder gives
        // "a.mp3".
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    boolean hasUrl() {
        // An asset never has a url, even when its uri starts with http. The prefix check is
        // case-sensitive.
        return type != Type.ASSET && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isCacheable() {
        return type == Type.REMOTE_FILE && hasUrl();
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Equality uses uri, title, description and type. Artist, album and extraInfo are ignored.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing on uri alone agrees with equals, because equal items have equal uris.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order has to match the read order in createFromParcel. type goes by name, so a
        // null type throws.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(extraInfo);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.extraInfo = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
