// Stand-in for the IVS Quality (see Player.java); SourcePlayer reports no quality changes.
package com.amazonaws.ivs.player;

public class Quality {
}
