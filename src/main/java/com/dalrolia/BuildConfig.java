package com.dalrolia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
