package com.lorvatia.anytalk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
