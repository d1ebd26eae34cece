/*
 * Holds a track's description and the numeric figures the loaders fill in, with one shared
 * instance standing for no information.
 */
package com.selberia.radioBanten;

/**
 * What is known about a track beyond its playlist entry: the station's status page figures for a
 * stream, the bitrate and tags of a file. The shared empty() instance means "nothing known" and is
 * compared by reference.
 */
public class TrackMetadata {

    /**
     * Shared and mutable: writing its public fields would change what every caller of empty()
     * sees.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /**
     * Set from the status page's second field, 1 for online and 0 for offline; stays 0 for files.
     */
    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String description;

    TrackMetadata(String description) {
        // Null is stored as "", which is what description() promises.
        this.description = description != null ? description : "";
    }

    /** The song title of a stream, or the tags of a file in one line; never null. */
    public String description() {
        return description;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}
