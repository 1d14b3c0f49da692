// Stand-in for the Amazon IVS player (com.amazonaws:ivs-player): timed metadata, never reported here.
package com.amazonaws.ivs.player;

public class Cue {}
