/*
 * Immutable holder whose four strings are fixed in the constructor; the player screen reads title
 * for display and path for loading and track info.
 */
package com.daldavan.thomasarya.relademicinta;

/**
 * One track of a playlist: its title and its path, a file on the device or an http URL.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
