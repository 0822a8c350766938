/*
 * Names the two sources a track can be played from.
 */
package com.ixlevan.usakentucky;

/**
 * How tracks are played: streamed from their address, or from the audio cache.
 */
public enum PlayerType {
    STREAM,
    CACHE
}
