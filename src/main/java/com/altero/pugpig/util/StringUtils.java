/*
 * Joins a path and one name with the platform's separator character.
 */
package com.altero.pugpig.util;

import java.io.File;

public class StringUtils
{
    public static String stringByAppendingPathComponent(String path, String component) {
        return new File(path, component).getPath();
    }
}
