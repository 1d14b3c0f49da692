// Stand-in for the Amazon IVS player (com.amazonaws:ivs-player): a view that owns one player and
// shows no video.
package com.amazonaws.ivs.player;

import android.content.Context;
import android.widget.FrameLayout;

public class PlayerView extends FrameLayout {
    private final Player player = new PlaylistPlayer();

    public PlayerView(Context context) {
        super(context);
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Ignored here; the real view shows or hides its built-in playback controls.
     */
    public void setControlsEnabled(boolean enabled) {}
}
