/*
 * A single-constant enum; STREAM is the only value code can pick.
 */
package com.alrelor.mp3.surah.yasin.sudais;

/**
 * How the screens' player plays remote tracks: streamed from their uri.
 */
public enum PlayerType {
    STREAM
}
