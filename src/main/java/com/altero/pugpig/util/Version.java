/*
 * Exposes fixed version constants; displayVersion repeats productVersion and build, with build in
 * parentheses.
 */
package com.altero.pugpig.util;

public class Version
{
    public static final String productVersion = "3.0.0";
    public static final String build = "291690f";
    public static final String displayVersion = "Pugpig 3.0.0 (291690f)";
}
