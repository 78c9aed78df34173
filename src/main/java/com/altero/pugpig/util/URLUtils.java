/*
 * Builds a file-scheme Uri for a path on the local file system.
 */
package com.altero.pugpig.util;

import android.net.Uri;

import java.io.File;

public class URLUtils
{
    public static Uri fileURLWithPath(String path) {
        return Uri.fromFile(new File(path));
    }
}
