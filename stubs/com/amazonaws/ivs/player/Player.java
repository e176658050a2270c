// Stand-in for com.amazonaws.ivs:ivs-player, whose player needs native Android libraries that
// can't load on the JVM. Only the members that PlayerFragment calls; SourcePlayer does the work.
package com.amazonaws.ivs.player;

import android.net.Uri;

public interface Player {
    enum State { BUFFERING, PLAYING, READY, IDLE, ENDED }

    abstract class Listener {
        public abstract void onStateChanged(State state);
        public abstract void onCue(Cue cue);
        public abstract void onError(PlayerException exception);
        public abstract void onRebuffering();
        public abstract void onSeekCompleted(long position);
        public abstract void onVideoSizeChanged(int width, int height);
        public abstract void onQualityChanged(Quality quality);
        public abstract void onDurationChanged(long duration);
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    void load(Uri uri);
    void play();
    void pause();
    void release();
    State getState();
}
