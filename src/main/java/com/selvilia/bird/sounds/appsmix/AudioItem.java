package com.selvilia.bird.sounds.appsmix;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: an asset in the playlist's folder, a file, a remote file, a live stream,
 * or a podcast feed that a PlaylistBuilder expands into its episodes.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, by the names the track_types arrays use. */
    public enum Type {
        ASSET, FILE, REMOTE, STREAM, PODCAST;

        /** Reads a track_types entry; an unknown or empty one is an asset. */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    /** The last part of the uri: the track's file name. */
    public final String fileName;
    /** The tags a podcast episode carries: its feed's author and title, the year it came out. */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.fileName = uri.substring(uri.lastIndexOf('/') + 1);
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /** The same track: the same uri under the same title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && String.valueOf(title).equals(String.valueOf(other.title));
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    /** A remote track's uri is worth showing and sharing; an asset's or a file's is not. */
    public boolean showsUri() {
        return isRemote();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM || type == Type.PODCAST;
    }

    /** Only a remote file can be kept in the offline cache; a live stream has no end. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("type", type.name()).put("artist", artist).put("album", album).put("year", year);
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"), json.optString("description"),
                Type.fromName(json.optString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
