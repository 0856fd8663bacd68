/*
 * Resolves an application variant's app ID from a BuildConfig field on the merged flavor, then on
 * the build type, then from the plugin extension.
 */
package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ClassField;

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.Map;
import java.util.Optional;

public class VariantUtils {
    private static final String BUILDTYPE_BUILDCONFIG_APP_ID_KEY = "EMBRACE_APP_ID";

    // prevent instantiation
    private VariantUtils() {
    }

    public static String getAppIdForVariant(SwazzlerExtension swazzlerExtension, ApplicationVariant variant) {
        String appId = null;
        if (variant != null) {
            // get app id from buildconfig
            appId = findAppId(variant.getMergedFlavor().getBuildConfigFields()).orElse(
                    findAppId(variant.getBuildType().getBuildConfigFields()).orElse(null));
        }

        if (appId == null && swazzlerExtension != null) {
            // fallback, get from gradle config
            appId = swazzlerExtension.getAppId().getOrNull();
        }
        // Null when the variant is null or lacks the field and the extension is null or unset.
        return appId;
    }

    private static Optional<String> findAppId(Map<String, ClassField> fields) {
        ClassField appIdClassField = fields.get(BUILDTYPE_BUILDCONFIG_APP_ID_KEY);
        if (appIdClassField != null && appIdClassField.getValue() != null) {
            // BuildConfig string values hold quoted literals, so "\"abc\"" yields abc. Every
            // double quote is removed, not only the outer pair.
            return Optional.of(appIdClassField.getValue().replace("\"", ""));
        }

        return Optional.empty();
    }
}
