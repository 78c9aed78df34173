/*
 * Deletes one file or empty directory, reporting success, and gives the app's absolute cache
 * directory path.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.File;

public class FileManager
{
    public static boolean removeItemAtPath(String path) {
        return new File(path).delete();
    }

    public static String cachesDirectoryPath() {
        return Application.context().getCacheDir().getAbsolutePath();
    }
}
