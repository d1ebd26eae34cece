/*
 * The two playback modes a user's player setting can select between.
 */
package com.selberia.radioBanten;

/**
 * How audio is played: STREAM plays straight from the source, DOWNLOAD plays a downloaded copy.
 * Stored by name in PodcastPreferences.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
