/*
 * Holds a fixed list of AudioItems together with a mutable playback position and play order, and
 * provides two ways to make one. PlaylistBuilder builds a list from resource arrays and M3U files;
 * PlaylistFile saves a list to JSON and reads it back. moveToNext and moveToPrevious pick the next
 * index from playOrder(), and AudioService then starts that item. When a screen's copy is compared
 * with the service's copy, the other list is snapshotted before this one is locked. A list from
 * either source uses its id as its asset folder, which AudioService needs to open asset tracks.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a shuffle mode and a repeat mode.
 * <p>
 * Indexes: every index taken or returned (getItem, getCurrentIndex, setCurrentIndex, isCurrent,
 * indexOf, getUrl) is a position in the list as built, which is also the row position the
 * PlaylistAdapter shows. shuffle() never reorders that list: it makes a separate random play order
 * of list indexes that starts with the current track, and moveToNext / moveToPrevious walk that
 * play order while shuffleMode is SHUFFLE (the list order while it is SEQUENTIAL). The current
 * index is -1 when no track is current. A list that is built or read starts on its first track.
 * <p>
 * The tracks never change after the list is made; the current index and the play order are
 * guarded by the list's lock, because the screen, the AudioService and the manager thread share
 * lists.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** What asked for a move to the next track: the user, or the end of the playing track. */
    public enum PlaylistTrigger { MANUAL, END_OF_TRACK }

    /** How the list was made. */
    public enum Type { AUTOMATIC }

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /** Asset sub-folder of the asset tracks: they are opened as folder + "/" + url. */
    public String folder;
    /** Name of the screen class that shows the list. */
    public String className;
    /**
     * volatile because these are written and read from several threads outside the list's lock;
     * each read sees the latest write.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.AudioState playbackState = AudioService.AudioState.Stopped;

    private final List<AudioItem> items;
    /** Play order for SHUFFLE (list indexes); null until the first shuffle. */
    private int[] order;
    private int currentIndex;

    Playlist(List<AudioItem> tracks) {
        // The tracks are copied and wrapped as unmodifiable, so later changes to the caller's list
        // never reach this one.
        items = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when the track types array has a "playlist" entry with a file name. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Stops at the shorter of the two arrays. Types {"url", "playlist"} with files {"a.mp3",
        // "list.m3u"} give true; an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.StreamType.fromWord(types[i]) == AudioItem.StreamType.PLAYLIST
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before isEqualTo. Nothing needs preparing: isEqualTo takes a copy of the other list
     * under that list's lock before comparing, so no shared state has to be set up first.
     */
    public static void prepareComparison() {
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at list position index, or null when there is none. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; an index outside the list leaves no current track (-1). */
    public synchronized void setCurrentIndex(int index) {
        // With 4 tracks, setCurrentIndex(4) and setCurrentIndex(-2) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized boolean isCurrent(int index) {
        // -1 never counts as current, even though currentIndex is -1 when no track is current.
        return index != -1 && index == currentIndex;
    }

    public synchronized String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** List position of the first track that is, or isSame as, item; -1 if none. */
    public synchronized int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem it = items.get(i);
            // Identity is checked first, so an item with a null url, which isSame never matches,
            // still finds itself.
            if (it == item || it.isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    /** List position of the first track with this url; -1 if none. */
    public synchronized int indexOf(String url) {
        if (url == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order that starts with the current track; the current track stays current. */
    public synchronized void shuffle() {
        // With 5 tracks and current index 2, rest is [0,1,3,4]; if it is shuffled to [4,0,3,1],
        // the order becomes [2,4,0,3,1]. With no current track, all n indexes are shuffled and
        // none is pinned first.
        int n = items.size();
        List<Integer> rest = new ArrayList<Integer>(n);
        for (int i = 0; i < n; i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        int[] newOrder = new int[n];
        int k = 0;
        if (currentIndex != -1) {
            newOrder[k++] = currentIndex;
        }
        for (Integer i : rest) {
            newOrder[k++] = i;
        }
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order. RepeatMode OFF: after the last track there is no
     * current track (-1). ONE_TRACK: at END_OF_TRACK the current track stays current; a MANUAL
     * move goes on as with OFF. ALL_TRACKS: after the last track the first comes again. With no
     * current track, the first track of the play order becomes current.
     */
    public synchronized void moveToNext(PlaylistTrigger trigger) {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        // ONE_TRACK repeats only when the track ended by itself and a track is current; a MANUAL
        // move, or an index of -1, takes the general path below.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == PlaylistTrigger.END_OF_TRACK
                && currentIndex != -1) {
            return;
        }
        int[] seq = playOrder();
        // In SEQUENTIAL mode with 3 tracks and current 2, pos is 2 and pos + 1 is not below 3, so
        // ALL_TRACKS gives 0 and OFF gives -1. In SHUFFLE with order [2,0,1] and current 0, pos is
        // 1 and track 1 becomes current.
        int pos = positionOf(seq, currentIndex);
        if (pos == -1) {
            currentIndex = seq[0];
        } else if (pos + 1 < n) {
            currentIndex = seq[pos + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = seq[0];
        } else {
            currentIndex = -1;
        }
    }

    /**
     * Moves to the previous track of the play order (always the user's move). RepeatMode OFF and
     * ONE_TRACK: the first track stays current. ALL_TRACKS: before the first track comes the last.
     * With no current track (as after the end of the list), the last track of the play order
     * becomes current.
     */
    public synchronized void moveToPrevious() {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        int[] seq = playOrder();
        // With order [2,0,1], current 0 goes to 2. Current 2 is first in the order, so it stays 2
        // unless ALL_TRACKS gives 1. From -1, the last entry, 1, becomes current.
        int pos = positionOf(seq, currentIndex);
        if (pos == -1) {
            currentIndex = seq[n - 1];
        } else if (pos > 0) {
            currentIndex = seq[pos - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = seq[n - 1];
        } else {
            currentIndex = seq[0];
        }
    }

    /** Same playlist: the same object, or the same non-null id (a reloaded copy counts). */
    public boolean isSameList(Playlist other) {
        if (other == null) {
            return false;
        }
        // Two lists with null ids are the same list only when they are the same object.
        return other == this || (id != null && id.equals(other.id));
    }

    /** True when both lists hold the same tracks and have the same shuffled play order. */
    public boolean isSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // The other list is copied under its own lock and then compared under this list's lock.
        // The two locks are never held at once, so two threads comparing lists in opposite
        // directions cannot block each other.
        Snapshot s = other.snapshot();
        synchronized (this) {
            // Arrays.equals treats two null orders as equal, so two never-shuffled lists with the
            // same tracks match.
            return sameTracks(s.items) && Arrays.equals(order, s.order);
        }
    }

    /** Same playlist (isSameList) with the same tracks in the same places and the same current track. */
    public boolean isEqualTo(Playlist other) {
        if (!isSameList(other)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        Snapshot s = other.snapshot();
        synchronized (this) {
            // Only the current index is compared here, not the play order.
            return sameTracks(s.items) && currentIndex == s.currentIndex;
        }
    }

    /**
     * items is never replaced or changed, so it is read here without the lock.
     */
    private boolean sameTracks(List<AudioItem> others) {
        // Compares position by position with areSame, so the same tracks in another order count as
        // different.
        if (others.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), others.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The order next/previous walk: the shuffled order in SHUFFLE mode, else the list order. */
    private int[] playOrder() {
        int n = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Since the tracks never change, a length mismatch can only mean there is no order
            // yet; it is then made on demand, starting from the current track. This method is
            // called only from synchronized methods, so shuffle() re-enters the same lock.
            if (order == null || order.length != n) {
                shuffle();
            }
            return order;
        }
        // SEQUENTIAL walks a fresh sequence 0 to n-1 and leaves any shuffled order in place for
        // when SHUFFLE is set again.
        int[] seq = new int[n];
        for (int i = 0; i < n; i++) {
            seq[i] = i;
        }
        return seq;
    }

    private static int positionOf(int[] seq, int index) {
        for (int i = 0; i < seq.length; i++) {
            if (seq[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private synchronized Snapshot snapshot() {
        // items can be shared because it is unmodifiable; order is cloned so a later shuffle()
        // cannot change what is being compared.
        return new Snapshot(items, order == null ? null : order.clone(), currentIndex);
    }

    private static final class Snapshot {
        final List<AudioItem> items;
        final int[] order;
        final int currentIndex;

        Snapshot(List<AudioItem> items, int[] order, int currentIndex) {
            this.items = items;
            this.order = order;
            this.currentIndex = currentIndex;
        }
    }

    /**
     * Makes a Playlist from track entries (file, title, description, type word). build() reads
     * each "playlist" entry's M3U file and puts its tracks in the entry's place: an asset in the
     * list's folder when the file has no scheme, else fetched by HTTP GET. Another thread can stop
     * a build with cancel().
     */
    public static class PlaylistBuilder {
        /** Application context for reading asset M3U files; kept from the last Context constructor. */
        private static volatile Context appContext;

        /** The list's id and asset folder, e.g. "Audio478337/playlist_909000_702461_478337". */
        public String cacheDir;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        private String title;
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * Set by cancel() on another thread and polled between entries and between M3U lines. It
         * is never reset, so every later build() on a cancelled builder returns null.
         */
        private volatile boolean cancelled;
        private volatile boolean building;
        private volatile boolean loading;
        private volatile URLConnection connection;

        /**
         * Only records the application context for reading asset M3U files; cacheDir and title
         * stay null.
         */
        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * Does not set appContext, so an asset M3U can be read only if a Context constructor or
         * addTracks(Context, ...) has run before in this process.
         */
        public PlaylistBuilder(String id, String title) {
            this.cacheDir = id;
            this.title = title;
        }

        /** Adds the tracks named by four string-array resources (files, titles, descriptions, type words). */
        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions,
                int types) {
            appContext = context.getApplicationContext();
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Adds one track per file; a missing title, description or type is null ("url" for the type). */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Keeps the raw strings; the type word is resolved only in build(). Files {"a",
                // "b"} with titles {"A"} give the entries {"a","A",null,null} and
                // {"b",null,null,null}.
                entries.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return this;
        }

        private static String at(String[] a, int i) {
            return (a != null && i < a.length) ? a[i] : null;
        }

        /** Makes the Playlist; null when cancelled or when a "playlist" entry cannot be read. */
        public Playlist build() {
            building = true;
            try {
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (String[] e : entries) {
                    if (cancelled) {
                        return null;
                    }
                    AudioItem.StreamType kind = AudioItem.StreamType.fromWord(e[3]);
                    // A "playlist" entry puts all tracks of its M3U file in its own place, so
                    // entries url a, playlist p, url b, with p holding x and y, give the tracks a,
                    // x, y, b. A failed or cancelled read fails the whole build.
                    if (kind == AudioItem.StreamType.PLAYLIST) {
                        try {
                            tracks.addAll(readM3u(e[0]));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    } else {
                        tracks.add(new AudioItem(e[0], e[1], e[2], kind));
                    }
                }
                if (cancelled) {
                    return null;
                }
                // id and folder both come from cacheDir, so asset tracks are later opened relative
                // to the list's id.
                Playlist p = new Playlist(tracks);
                p.id = cacheDir;
                p.folder = cacheDir;
                p.title = title;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                p.className = className;
                p.creator = creator;
                p.info = info;
                p.annotation = annotation;
                p.image = image;
                return p;
            } finally {
                building = false;
            }
        }

        /** Stops a build running on another thread; that build() then returns null. */
        public void cancel() {
            cancelled = true;
            // The field is read once into a local because readM3u may clear it at any moment.
            // Disconnecting ends a fetch blocked on the network, so the other thread need not wait
            // out the 15000 ms timeouts.
            URLConnection c = connection;
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isBuilding() {
            return building;
        }

        /** True while an M3U file is being read. */
        public boolean isLoading() {
            return loading;
        }

        private List<AudioItem> readM3u(String file) throws IOException {
            loading = true;
            try {
                if (hasScheme(file)) {
                    URL base = new URL(file);
                    URLConnection c = base.openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(15000);
                    // Stored so that cancel() on another thread can disconnect it; the finally
                    // below clears it once the fetch ends.
                    connection = c;
                    try {
                        if (c instanceof HttpURLConnection) {
                            int code = ((HttpURLConnection) c).getResponseCode();
                            // Any status outside 200 to 299, including a redirect that was not
                            // followed, fails the read.
                            if (code < 200 || code > 299) {
                                throw new IOException("HTTP " + code + " for " + file);
                            }
                        }
                        InputStream in = c.getInputStream();
                        try {
                            // The fetched URL serves as the base, so relative lines resolve
                            // against it.
                            return parseM3u(in, null, base);
                        } finally {
                            in.close();
                        }
                    } finally {
                        connection = null;
                        if (c instanceof HttpURLConnection) {
                            ((HttpURLConnection) c).disconnect();
                        }
                    }
                }
                Context context = appContext;
                if (context == null) {
                    throw new FileNotFoundException("no context to open asset " + file);
                }
                // The M3U file is looked up in the list's folder, and dir keeps its sub-path: file
                // "sub/list.m3u" gives dir "sub/", so a line "a.mp3" becomes the asset
                // "sub/a.mp3", which is later opened as folder + "/sub/a.mp3".
                String path = AudioService.assetPath(cacheDir, file);
                int slash = file.lastIndexOf('/');
                String dir = slash == -1 ? "" : file.substring(0, slash + 1);
                InputStream in = context.getAssets().open(path);
                try {
                    return parseM3u(in, dir, null);
                } finally {
                    in.close();
                }
            } finally {
                loading = false;
            }
        }

        /**
         * One track per line that is not blank and not a comment. #EXTINF gives the next track's
         * title (the text after the first comma). A line with a scheme is a "url" track; a
         * relative line is resolved against base (a fetched M3U) or is an asset in dir (an asset
         * M3U, dir relative to the list's folder).
         */
        private List<AudioItem> parseM3u(InputStream in, String dir, URL base) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String pendingTitle = null;
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                // A byte order mark at the start of the first line is dropped, so it does not end
                // up inside a track name.
                if (first && line.length() > 0 && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1);
                }
                first = false;
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#")) {
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:215,Artist - Song" gives "Artist - Song", and a line without a
                        // comma clears the pending title. Other comment lines leave a pending
                        // title in place for the next track.
                        pendingTitle = comma == -1 ? null : line.substring(comma + 1).trim();
                    }
                    continue;
                }
                String title = pendingTitle;
                pendingTitle = null;
                String name = line;
                int slash = name.lastIndexOf('/');
                // With no usable title, the last path segment is used: ".../dir/song.mp3" gives
                // "song.mp3".
                if (title == null || title.length() == 0) {
                    title = slash == -1 ? name : name.substring(slash + 1);
                }
                if (hasScheme(line)) {
                    tracks.add(new AudioItem(line, title, null, AudioItem.StreamType.URL));
                } else if (base != null) {
                    // A line "b.mp3" in a list fetched from ".../lists/a.m3u" becomes
                    // ".../lists/b.mp3".
                    tracks.add(new AudioItem(new URL(base, line).toString(), title, null,
                            AudioItem.StreamType.URL));
                } else {
                    tracks.add(new AudioItem(dir + line, title, null, AudioItem.StreamType.ASSET));
                }
            }
            return tracks;
        }

        private static boolean hasScheme(String s) {
            return s != null && s.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*");
        }
    }

    /**
     * Saves a Playlist as JSON in a file of the app's files dir and reads it back. The manager
     * thread drives it; another thread may set loadState to CANCELLED to stop a read.
     */
    public static class PlaylistFile {

        public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Save time of the file (ms since 1970): set by open() and save(). */
        public long timestamp;
        /**
         * volatile so that a CANCELLED written by another thread is seen by the loop in readFile.
         */
        public volatile LoadState loadState = LoadState.IDLE;

        /** The list to save (constructor argument). */
        private Playlist playlist;
        /** The list made by open(). */
        private Playlist loaded;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file. A missing file throws FileNotFoundException; a read error
         * throws IOException; a file that is not a saved playlist makes hasFailed() true.
         */
        public void open(Context context, String file) throws IOException {
            setState(LoadState.READING);
            String text;
            try {
                text = readFile(context, file);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
            // A null text means the read was cancelled; the state stays CANCELLED and nothing is
            // loaded.
            if (text == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = fromJson(json);
                // timestamp and loaded change only after the whole JSON has parsed, so a malformed
                // file leaves their earlier values.
                timestamp = json.getLong("timestamp");
                loaded = p;
                setState(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(LoadState.FAILED);
            }
        }

        /** The Playlist read by open(), or null if nothing was read. */
        public Playlist read(Context context) {
            // Returns the list from the last successful open(), whatever context is passed. It
            // starts on its first track and has no shuffled order, because neither is saved.
            return loaded;
        }

        /** Writes the playlist given to the constructor, with the current time as its timestamp. */
        public void save(Context context, String file) throws IOException {
            setState(LoadState.WRITING);
            try {
                long now = System.currentTimeMillis();
                // The whole JSON is built before the file is opened, so a JSONException leaves the
                // existing file untouched.
                byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                // Without MODE_APPEND, any previous content of the file is replaced.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                timestamp = now;
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                // Rethrown as IOException so callers handle a single failure type.
                throw new IOException(e.toString());
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        public boolean isReading() {
            return loadState == LoadState.READING;
        }

        public boolean isWriting() {
            return loadState == LoadState.WRITING;
        }

        /** A cancel set by another thread is kept. */
        private void setState(LoadState state) {
            if (loadState != LoadState.CANCELLED) {
                loadState = state;
            }
        }

        /** The file's text, or null when cancelled while reading. */
        private String readFile(Context context, String file) throws IOException {
            InputStream in = context.openFileInput(file);
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    // Checked after each chunk, so a cancel stops the read within one 8192-byte
                    // chunk; the check after the loop catches a cancel during the last chunk.
                    if (isCancelled()) {
                        return null;
                    }
                    buf.write(chunk, 0, n);
                }
                return isCancelled() ? null : buf.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p, long time) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", time);
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("className", p.className);
            json.put("creator", p.creator);
            json.put("info", p.info);
            json.put("annotation", p.annotation);
            json.put("image", p.image);
            // Modes are stored by name and read back with valueOf, so renaming a constant makes
            // older files fail to open.
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            JSONArray tracks = new JSONArray();
            int n = p.size();
            for (int i = 0; i < n; i++) {
                AudioItem item = p.getItem(i);
                JSONObject t = new JSONObject();
                t.put("url", item.url);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("album", item.album);
                t.put("year", item.year);
                t.put("artist", item.artist);
                t.put("stream", item.stream.name());
                tracks.put(t);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(str(t, "url"), str(t, "title"), str(t, "description"),
                        AudioItem.StreamType.valueOf(t.getString("stream")));
                item.album = str(t, "album");
                item.year = str(t, "year");
                item.artist = str(t, "artist");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = str(json, "id");
            // folder is not saved separately; it is restored from id, in the same way build() sets
            // both from cacheDir.
            p.folder = p.id;
            p.title = str(json, "title");
            p.className = str(json, "className");
            p.creator = str(json, "creator");
            p.info = str(json, "info");
            p.annotation = str(json, "annotation");
            p.image = str(json, "image");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return p;
        }

        /** The string under key, or null when it is absent (JSONObject.put drops null values). */
        private static String str(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
