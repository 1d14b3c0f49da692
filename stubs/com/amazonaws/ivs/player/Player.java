// Stand-in for the Amazon IVS player (com.amazonaws:ivs-player), whose native player cannot run on
// the JVM: only the members that PlayerFragment calls or overrides. A real app build uses the real player.
package com.amazonaws.ivs.player;

import android.net.Uri;

/**
 * Declares only some of the real interface; seeking, volume, mute and quality selection are
 * absent.
 */
public interface Player {
    enum State { IDLE, READY, BUFFERING, PLAYING, ENDED }

    abstract class Listener {
        public Listener() {}

        public abstract void onStateChanged(State state);

        public abstract void onDurationChanged(long duration);

        public abstract void onQualityChanged(Quality quality);

        public abstract void onError(PlayerException exception);

        public abstract void onRebuffering();

        public abstract void onCue(Cue cue);

        public abstract void onSeekCompleted(long position);

        public abstract void onVideoSizeChanged(int width, int height);
    }

    State getState();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void load(Uri uri);

    void play();

    void pause();

    void release();
}
