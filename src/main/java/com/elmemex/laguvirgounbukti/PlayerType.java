/*
 * One playback mode; new constants must go after STREAM to keep the carried ordinals.
 */
package com.elmemex.laguvirgounbukti;

/**
 * How AudioService plays. Intents and broadcasts carry it as its ordinal in the PLAYER_TYPE
 * extra, so STREAM is 0.
 */
public enum PlayerType {
    STREAM
}
