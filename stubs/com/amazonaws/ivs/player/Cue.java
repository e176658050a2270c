// Stand-in for the IVS Cue (see Player.java); SourcePlayer reports no cues.
package com.amazonaws.ivs.player;

public class Cue {
}
