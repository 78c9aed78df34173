package com.altero.pugpigaudio.io;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks that the host app has cached for the audio player.
 */
public class AudioPlayerCache {
    private static final List<String> tracks = new ArrayList<>();

    public static boolean hasAudio() {
        return !tracks.isEmpty();
    }

    /**
     * Replaces the cached tracks with these track URLs.
     */
    public static void setTracks(List<String> trackURLs) {
        tracks.clear();
        tracks.addAll(trackURLs);
    }
}
