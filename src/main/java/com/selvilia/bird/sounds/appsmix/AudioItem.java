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

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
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
                .put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) {
        return new AudioItem(json.optString("uri"), json.optString("title"), json.optString("description"),
                Type.fromName(json.optString("type")));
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
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
