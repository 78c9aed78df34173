package com.altero.pugpig.app;

import android.content.Context;

import com.altero.pugpigaudio.domain.AudioFloaterManager;

import java.io.File;

/**
 * The app that the manifest names. It registers the one AudioFloaterManager for every activity
 * and gives the running app to code that has no context of its own.
 */
public class Application extends android.app.Application
{
    private static Application sharedInstance = null;

    private final AudioFloaterManager audioFloaterManager = new AudioFloaterManager();

    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = this;
        registerActivityLifecycleCallbacks(audioFloaterManager);
    }

    public static Context context() {
        return sharedInstance;
    }

    /**
     * The files directory, or null before the app exists.
     */
    public static File filesDir() {
        return sharedInstance == null ? null : sharedInstance.getFilesDir();
    }

    public static AudioFloaterManager audioFloaterManager() {
        return sharedInstance.audioFloaterManager;
    }
}
