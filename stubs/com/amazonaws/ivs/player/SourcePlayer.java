// Stand-in player behind PlayerView (see Player.java). It plays no video: it opens the source on
// this machine (a file, or http(s) on loopback) off the main thread and reports the states and
// errors that follow from what it finds. Listeners are called on the main thread.
package com.amazonaws.ivs.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class SourcePlayer implements Player {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private State state = State.IDLE;
    private boolean ready;
    /** Counts loads and releases, so the answer of a superseded load is dropped. */
    private int loads;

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
        final int load = ++loads;
        ready = false;
        setState(State.BUFFERING);
        new Thread(() -> {
            PlayerException error = open(uri);
            main.post(() -> {
                if (load != loads) return;
                if (error != null) {
                    state = State.IDLE;
                    for (Listener l : listeners) l.onError(error);
                } else {
                    ready = true;
                    setState(State.READY);
                }
            });
        }, "SourcePlayer-load").start();
    }

    @Override
    public void play() {
        if (ready) setState(State.PLAYING);
    }

    @Override
    public void pause() {
        if (ready) setState(State.IDLE);
    }

    @Override
    public void release() {
        loads++;
        ready = false;
        state = State.IDLE;
        listeners.clear();
    }

    @Override
    public State getState() {
        return state;
    }

    private void setState(State newState) {
        state = newState;
        main.post(() -> {
            for (Listener l : listeners) l.onStateChanged(newState);
        });
    }

    /** Reads the first byte of the source; null when it can be read. */
    private static PlayerException open(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        try {
            switch (scheme) {
                case "file":
                    File file = new File(uri.getPath());
                    if (!file.isFile()) return new PlayerException("Source not found: " + uri, ErrorType.ERROR_NOT_AVAILABLE);
                    try (InputStream in = new FileInputStream(file)) {
                        in.read();
                    }
                    return null;
                case "http":
                case "https":
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    try {
                        int code = connection.getResponseCode();
                        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                            return new PlayerException("Source not found: " + uri, ErrorType.ERROR_NOT_AVAILABLE);
                        }
                        if (code >= 400) return new PlayerException("HTTP " + code + ": " + uri, ErrorType.ERROR_NETWORK);
                        connection.getInputStream().read();
                        return null;
                    } finally {
                        connection.disconnect();
                    }
                default:
                    return new PlayerException("Unsupported source: " + uri, ErrorType.ERROR_NOT_SUPPORTED);
            }
        } catch (IOException e) {
            return new PlayerException("No answer from " + uri + ": " + e.getMessage(), ErrorType.ERROR_NETWORK);
        }
    }
}
