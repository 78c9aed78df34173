/*
 * Looks up a resource id by name and type (id, layout or style) in the running app's own package,
 * so the app must be created first.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;

import com.altero.pugpig.app.Application;

/**
 * The app's resource ids looked up by name.
 */
public class ResourceUtil {
    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getStyleId(String name) {
        return getIdentifier(name, "style");
    }

    /**
     * Gives 0 when no such resource exists.
     */
    private static int getIdentifier(String name, String type) {
        Context context = Application.context();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
