package com.altero.pugpigaudio.service;

import android.content.Context;

import com.altero.pugpigaudio.io.AudioPlayerCache;

import java.util.Collections;

public class AudioPlayerService {
    /**
     * Removes the cached tracks, so no audio is left to show.
     */
    public static void removeTracks(Context context) {
        AudioPlayerCache.setTracks(Collections.emptyList());
    }
}
