package com.selralia.woootrip;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
