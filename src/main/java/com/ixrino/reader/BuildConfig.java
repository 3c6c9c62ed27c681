package com.ixrino.reader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
