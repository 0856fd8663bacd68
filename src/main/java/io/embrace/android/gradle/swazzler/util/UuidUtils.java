package io.embrace.android.gradle.swazzler.util;

import java.util.UUID;

/**
 * Generates the ids that the plugin hands out, such as a variant's build id.
 */
public final class UuidUtils {

    private UuidUtils() {}

    /**
     * Returns a new random UUID at each call.
     */
    public static String generateEmbraceUuid() {
        return UUID.randomUUID().toString();
    }

}
