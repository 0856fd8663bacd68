/*
 * Computes the CRC32 checksum of a string's bytes, returned as an unsigned value between 0 and
 * 2^32-1 inside a long. Blank input is rejected. getBytes uses the platform default charset, so a
 * non-ASCII string can hash differently on machines with different defaults.
 */
package io.embrace.android.gradle.swazzler.util;

import java.util.zip.CRC32;

import org.apache.commons.lang3.StringUtils;

public final class HashUtils {

    private HashUtils() {}

    public static long generateCrc32Hash(String sourceString) {
        if (StringUtils.isBlank(sourceString)) {
            throw new IllegalArgumentException("Source string is null or empty.");
        }
        byte[] classNameBytes = sourceString.getBytes();
        CRC32 checksum = new CRC32();
        checksum.update(classNameBytes, 0, classNameBytes.length);
        return checksum.getValue();
    }

}
