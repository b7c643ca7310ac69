package com.MileLix;

/**
 * How audio is played. Only streaming playback exists.
 */
public enum PlayerType {
    STREAM
}
