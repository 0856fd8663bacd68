package io.embrace.android.gradle.swazzler.constant;

import okhttp3.MediaType;

/**
 * Constants related to HTTP functionality.
 */
public final class HttpConstants {

    /**
     * Media type for plain text.
     */
    public static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain");

    /**
     * Private constructor to prevent instantiation.
     */
    private HttpConstants() {}

}
