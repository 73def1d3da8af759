package com.cyvotec.gwoneui;

/**
 * What Android's build would generate for this app; the Maven build has no such step.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cyvotec.gwoneui";
}
