package com.zenmelia.im;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
