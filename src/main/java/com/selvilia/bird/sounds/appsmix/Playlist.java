package com.selvilia.bird.sounds.appsmix;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its modes. Built by a PlaylistBuilder from the screen's resource
 * arrays, where podcast feeds are expanded into their episodes, and saved to and loaded from a
 * file by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the service plays on from a track to the next by itself. */
    public enum LoadMode { MANUAL, AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of a track. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** The owner screen's class name. */
    public final String id;
    public final String title;
    /** The assets folder of the playlist's asset tracks. */
    public final String folder;
    public final String description;
    public final String author;
    public final String artwork;
    public final String category;
    public final String link;
    public final String language;
    public final LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The player's state for this playlist, as a screen last saw it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /** The play order: track indices, shuffled in SHUFFLE mode; position is the place in it. */
    private int[] order;
    private int position;

    Playlist(PlaylistBuilder builder, List<AudioItem> items) {
        id = builder.id;
        title = builder.title;
        folder = builder.key;
        description = builder.description;
        author = builder.author;
        artwork = builder.artwork;
        category = builder.category;
        link = builder.link;
        language = builder.language;
        loadMode = builder.loadMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        this.items = Collections.unmodifiableList(items);
        shuffle();
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    /** The position of the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same screen's playlist, whatever its tracks. */
    public boolean matches(Playlist other) {
        return other != null && String.valueOf(id).equals(String.valueOf(other.id));
    }

    /** This very playlist object. */
    public boolean isSameListAs(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isCurrentIndex(int index) {
        return index == getCurrentIndex();
    }

    public int getCurrentIndex() {
        return items.isEmpty() ? -1 : order[position];
    }

    public AudioItem getCurrentItem() {
        return items.isEmpty() ? AudioItem.empty() : items.get(order[position]);
    }

    public void setCurrentIndex(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                position = i;
            }
        }
    }

    /**
     * Moves to the next track in the play order. A finished track repeats in ONE_TRACK mode; past
     * the last track the order starts again in ALL_TRACKS mode (reshuffled when shuffling), and
     * otherwise the playlist stays where it is.
     *
     * @return whether there is a track to play next
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < order.length) {
            position++;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
            int first = order[0];
            order[0] = order[order.length - 1];
            order[order.length - 1] = first;
        }
        position = 0;
        return true;
    }

    /** Moves to the track before; before the first, to the last in ALL_TRACKS mode. */
    public boolean previous() {
        if (position > 0) {
            position--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && order.length > 1) {
            position = order.length - 1;
            return true;
        }
        return false;
    }

    /**
     * Makes the play order for the shuffle mode: in SHUFFLE a random order that starts with the
     * current track, else the list's order at the current track.
     */
    public void shuffle() {
        int current = order == null || items.isEmpty() ? 0 : order[position];
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        position = current;
        if (shuffleMode == ShuffleMode.SHUFFLE && order.length > 1) {
            Random random = new Random();
            for (int i = order.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            setCurrentIndex(current);
            order[position] = order[0];
            order[0] = current;
            position = 0;
        }
    }

    /** A playlist needs expanding when one of its tracks is a podcast feed. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from tracks; each podcast feed among them is fetched and its episodes are
     * added in its place, and the feed's details fill those the builder was not given. A feed
     * that can't be read adds nothing.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String key;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String link;
        public String language;
        public LoadMode loadMode = LoadMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /** A screen's builder; its id, key, modes and tracks are set by the screen. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type != AudioItem.Type.PODCAST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    addFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    // A feed that can't be read adds no episodes; the other tracks stay.
                    e.printStackTrace();
                }
            }
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String itemTitle = null, itemDescription = null, itemUri = null, itemYear = null, feedTitle = null;
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            itemTitle = itemDescription = itemUri = itemYear = null;
                        } else if ("enclosure".equals(name)) {
                            itemUri = parser.getAttributeValue(null, "url");
                        } else if ("image".equals(name) && artwork == null) {
                            artwork = parser.getAttributeValue(null, "href");
                        } else if (inItem && "title".equals(name)) {
                            itemTitle = parser.nextText();
                        } else if (!inItem && "title".equals(name) && feedTitle == null) {
                            feedTitle = parser.nextText();
                        } else if (inItem && "pubDate".equals(name)) {
                            Matcher year = Pattern.compile("\\b\\d{4}\\b").matcher(parser.nextText());
                            itemYear = year.find() ? year.group() : null;
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if (!inItem && "description".equals(name) && description == null) {
                            description = parser.nextText();
                        } else if ("author".equals(name) && author == null) {
                            author = parser.nextText();
                        } else if ("category".equals(name) && category == null) {
                            category = parser.nextText();
                        } else if (!inItem && "link".equals(name) && link == null) {
                            link = parser.nextText();
                        } else if ("language".equals(name) && language == null) {
                            language = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        if (itemUri != null) {
                            AudioItem episode = new AudioItem(itemUri, itemTitle, itemDescription, AudioItem.Type.REMOTE);
                            episode.artist = author;
                            episode.album = feedTitle;
                            episode.year = itemYear;
                            items.add(episode);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when it was cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.DONE;
            return new Playlist(this, new ArrayList<>(items));
        }

        /** Cancels the build while it is pending or running; a finished one stays as it ended. */
        public void cancel() {
            if (isPending() || isRunning()) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to a file in the app's files folder, with the time it was saved, and loads
     * it back.
     */
    public static class PlaylistLoader {
        /** The state of a loader's or a builder's work; cancelling sets CANCELLED from another thread. */
        public enum LoaderState { PENDING, LOADING, SAVING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, an unreadable one IOException. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /** The playlist of the file that load read. */
        public Playlist createPlaylist(Context context) {
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
            builder.key = json.optString("folder", null);
            builder.description = json.optString("description", null);
            builder.author = json.optString("author", null);
            builder.artwork = json.optString("artwork", null);
            builder.category = json.optString("category", null);
            builder.link = json.optString("link", null);
            builder.language = json.optString("language", null);
            builder.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.MANUAL.name()));
            builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = json.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                builder.items.add(AudioItem.fromJson(tracks.optJSONObject(i)));
            }
            return new Playlist(builder, builder.items);
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(item.toJson());
                }
                JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("category", playlist.category)
                        .put("link", playlist.link).put("language", playlist.language)
                        .put("loadMode", playlist.loadMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
