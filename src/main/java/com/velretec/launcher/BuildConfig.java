package com.velretec.launcher;

/** Build-time constants. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velretec.launcher";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.1.1";
    public static final String GAME_PACKAGE = "com.velretec.fantasybenchmark";
    public static final String GAME_CERTIFICATE = "fc871813fecb48fc5df6da711004d800a22c8c68d9b26b446dbce99a0ecb601c";
    public static final String REQUIRED_ABI = "arm64-v8a";
}
