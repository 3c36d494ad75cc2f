/* Build flags of the music screen's package (no Android Gradle build here to generate it). */
package com.jalrivik.tv;

final class BuildConfig {
    static final boolean DEBUG = false;

    private BuildConfig() {}
}
