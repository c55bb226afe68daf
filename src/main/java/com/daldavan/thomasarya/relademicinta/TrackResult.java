/*
 * Holds the device path of a track that TrackLoader found ready to play.
 */
package com.daldavan.thomasarya.relademicinta;

/**
 * A track ready to play: the file on the device.
 */
public class TrackResult {
    public final String path;

    public TrackResult(String path) {
        this.path = path;
    }
}
