// Stand-in for the Amazon IVS player (com.amazonaws:ivs-player): a stream quality, never reported here.
package com.amazonaws.ivs.player;

/**
 * Empty, unlike the real class, which carries the name, size and bitrate of a rendition.
 */
public class Quality {}
