// Stand-in for the Amazon IVS player (com.amazonaws:ivs-player): the player behind PlayerView. It
// decodes no video; it opens the URI, takes an HLS playlist as a playable stream and reports the
// states, video size and errors as the real player does. Listeners are called on the main looper.
package com.amazonaws.ivs.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Never calls onDurationChanged, onQualityChanged, onCue, onRebuffering or onSeekCompleted, which
 * the real player reports during playback.
 */
class PlaylistPlayer implements Player {
    private static final int TIMEOUT_MS = 5000;
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private State state = State.IDLE;
    private boolean playWhenReady = false;
    /** Counts loads, so that the result of an older load or one after release() is dropped. */
    private int generation = 0;

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void load(Uri uri) {
        int load = ++generation;
        playWhenReady = false;
        setState(State.BUFFERING);
        new Thread(() -> {
            try {
                String playlist = read(uri);
                // Only the first line is checked; unlike the real player, no media segments are
                // fetched or decoded.
                if (!playlist.startsWith("#EXTM3U")) {
                    throw new PlayerException("Not an HLS playlist: " + uri, ErrorType.ERROR_NOT_SUPPORTED);
                }
                main.post(() -> ready(load, playlist));
            } catch (PlayerException error) {
                main.post(() -> fail(load, error));
            }
        }, "PlaylistPlayer").start();
    }

    private static String read(Uri uri) {
        String scheme = String.valueOf(uri.getScheme());
        try {
            InputStream in;
            if (scheme.equals("file")) {
                in = new FileInputStream(uri.getPath());
            } else if (scheme.equals("http") || scheme.equals("https")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int status = connection.getResponseCode();
                if (status >= 400) {
                    throw new PlayerException("HTTP " + status + ": " + uri, ErrorType.ERROR_NOT_AVAILABLE);
                }
                in = connection.getInputStream();
            } else {
                throw new PlayerException("Unsupported scheme: " + uri, ErrorType.ERROR_NOT_SUPPORTED);
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (FileNotFoundException error) {
            throw new PlayerException("Not found: " + uri, ErrorType.ERROR_NOT_AVAILABLE);
        } catch (SocketTimeoutException error) {
            throw new PlayerException("Timed out: " + uri, ErrorType.ERROR_TIMEOUT);
        } catch (ConnectException | UnknownHostException error) {
            throw new PlayerException("No connection: " + uri, ErrorType.ERROR_NETWORK);
        } catch (IOException error) {
            throw new PlayerException("Read failed: " + uri, ErrorType.ERROR_NETWORK_IO);
        }
    }

    private void ready(int load, String playlist) {
        if (load != generation) return;
        Matcher size = RESOLUTION.matcher(playlist);
        // The size comes from the first RESOLUTION attribute in the playlist text, not from
        // decoded frames as in the real player.
        if (size.find()) {
            int width = Integer.parseInt(size.group(1));
            int height = Integer.parseInt(size.group(2));
            notifyListeners(listener -> listener.onVideoSizeChanged(width, height));
        }
        setState(State.READY);
        if (playWhenReady) play();
    }

    private void fail(int load, PlayerException error) {
        if (load != generation) return;
        playWhenReady = false;
        notifyListeners(listener -> listener.onError(error));
    }

    @Override
    public void play() {
        if (state == State.READY) {
            playWhenReady = false;
            // PLAYING is reported at once and then kept, since no frames are decoded.
            setState(State.PLAYING);
        } else if (state == State.BUFFERING) {
            playWhenReady = true;
        }
    }

    @Override
    public void pause() {
        playWhenReady = false;
        if (state == State.PLAYING) setState(State.READY);
    }

    @Override
    public void release() {
        generation++;
        playWhenReady = false;
        listeners.clear();
        state = State.IDLE;
    }

    private void setState(State newState) {
        state = newState;
        notifyListeners(listener -> listener.onStateChanged(newState));
    }

    /** Like the real player, listeners hear of a change later on the main looper, never inside a call. */
    private void notifyListeners(Consumer<Listener> event) {
        main.post(() -> {
            for (Listener listener : listeners) event.accept(listener);
        });
    }
}
