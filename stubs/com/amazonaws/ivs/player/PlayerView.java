// Stand-in for the IVS PlayerView (see Player.java): a plain FrameLayout that draws no video and
// hands out a SourcePlayer.
package com.amazonaws.ivs.player;

import android.content.Context;
import android.widget.FrameLayout;

public class PlayerView extends FrameLayout {
    private final Player player = new SourcePlayer();

    public PlayerView(Context context) {
        super(context);
    }

    public Player getPlayer() {
        return player;
    }

    /** The stand-in shows no controls of its own, so there is nothing to turn off. */
    public void setControlsEnabled(boolean enabled) {
    }
}
