/*
 * Pairs a required build variant with a build id generated at construction, and prints both as a
 * brace-delimited string.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.util.UuidUtils;

import org.apache.commons.lang3.Validate;

public final class BuildInfo {

    private static final String FORMAT_STRING = "{variant=%s, build-id=%s}";

    final BaseVariant variant;
    final String buildId;


    public BuildInfo(final BaseVariant variant) {
        Validate.notNull(variant, "Variant is null or blank.");
        this.variant = variant;
        // The id is generated per instance, not per variant, so a second BuildInfo for the same
        // variant calls the generator again.
        buildId = UuidUtils.generateEmbraceUuid();
    }


    public BaseVariant getVariant() {
        return variant;
    }


    public String getBuildId() {
        return buildId;
    }


    @Override
    public String toString() {
        return String.format(FORMAT_STRING, variant.getName(), buildId);
    }

}
