package com.dorranix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
