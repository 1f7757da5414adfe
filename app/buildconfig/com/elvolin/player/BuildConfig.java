package com.elvolin.player;

// Build settings, written by the build from app/pom.xml's properties (pass -Dname=value to change one).
public final class BuildConfig {
    public static final String LICENCE_ENDPOINT = "${licence.endpoint}";
    public static final String UPDATE_ENDPOINT = "${update.endpoint}";
    public static final String RELEASE_FOLDER = "${release.folder}";
    public static final String SUBTITLE_BACKEND = "${subtitle.backend}";
}
