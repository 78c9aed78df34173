package com.altero.pugpig.sharing;

import android.net.Uri;

import com.altero.pugpig.app.Application;

import java.io.File;

/**
 * The provider that the manifest declares: it serves the shared files under the caches folder to
 * other apps.
 */
public class FileProvider extends androidx.core.content.FileProvider
{
    private static final String AUTHORITY = "com.altero.pugpig.sharing.fileprovider";

    /**
     * A content Uri that another app can read for the file that the file URL names.
     */
    public static Uri externalUriForURL(Uri fileURL) {
        return getUriForFile(Application.context(), AUTHORITY, new File(fileURL.getPath()));
    }
}
