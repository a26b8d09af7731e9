package com.gmail.snowboylab.photohacker;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
