/*
 * Adds the OkHttp3 instrumentation artifact to a configuration that already declares OkHttp 3.3.0
 * or later, Retrofit 2.1.0 or later, or React Native. The artifact coordinate is read from the
 * config store at construction. On each pre-resolve call the given set is scanned, and the
 * artifact is added to the first set where a match is found; a flag then stops any further
 * additions.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

public class OkHttp3DependencyResolver extends DependencyResolver {
    private static final Logger logger = Logger.newLogger(OkHttp3DependencyResolver.class);

    static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";
    static final String OKHTTP3_ARTIFACT_ID = "okhttp";

    static final String RETROFIT_GROUP_ID = "com.squareup.retrofit2";
    static final String RETROFIT_ARTIFACT_ID = "retrofit";

    static final String REACT_NATIVE_GROUP_ID = "com.facebook.react";
    static final String REACT_NATIVE_ARTIFACT_ID = "react-native";

    /**
     * A version matches, and so is rejected, when it starts with 0, 1 or 2, or with 3.0, 3.1 or
     * 3.2, followed by a dot or the end. "3.2.1" matches, "3.3.0" does not, and "3.10.0" does not
     * because "3.1" must be followed by a dot.
     */
    static final Pattern OKHTTP3_VERSION_UNSUPPORTED = Pattern.compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$"); // OkHttp3 3.3.0+ is supported
    /**
     * Rejects majors 0 and 1 and every 2.0 release: "2.0.2" matches, while "2.1.0" and "2.10.0" do
     * not.
     */
    static final Pattern RETROFIT_VERSION_UNSUPPORTED = Pattern.compile("^(([0-1](\\..*)?)|(2\\.0(\\..*)?))$"); // Retrofit 2.1.0+ is supported

    final String embraceOkHttp3Sdk;
    boolean didImportDependencies = false;

    public OkHttp3DependencyResolver(Context context) throws DependencyException {
        super(context);

        ConfigStore configStore = context.getConfigStore();
        try {
            this.embraceOkHttp3Sdk = String.format("%s:%s:%s", (String)configStore.get("embrace", "libraries", "okhttp3", "group"),
                                                               (String)configStore.get("embrace", "libraries", "okhttp3", "artifact"),
                                                               (String)configStore.get("embrace", "libraries", "okhttp3", "version"));
        } catch (ConfigStoreException e) {
            throw new DependencyException("Failed to initialize OkHttp3 Dependency Resolver.", e);
        }
    }

    @Override
    public void onPreResolve(Project project, DependencySet dependencies) {
        // We only need to add the Embrace OkHttp3 dependency once and for all configurations.
        if (!didImportDependencies &&
            dependencies.stream().anyMatch(OkHttp3DependencyResolver::shouldAddEmbraceOkHttp3Library)) {

            logger.info("Importing dependency: " + embraceOkHttp3Sdk);
            // The artifact goes into the same set in which the matching dependency was found.
            dependencies.add(project.getDependencies().create(this.embraceOkHttp3Sdk));

            didImportDependencies = true;
            logger.info("Successfully imported dependency: " + embraceOkHttp3Sdk);
        }
    }

    /**
     * Any one of the three checks is enough.
     */
    static boolean shouldAddEmbraceOkHttp3Library(Dependency dependency) {
        return isSupportedOkHttp3Library(dependency) || isSupportedRetrofitLibrary(dependency) || isReactNativeProject(dependency);
    }

    static boolean isSupportedOkHttp3Library(Dependency dependency) {
        String version = dependency.getVersion();
        // A blank or null version fails the check, so a dependency declared without a version does
        // not count even when group and name match.
        return !StringUtils.isBlank(version)
                && OKHTTP3_GROUP_ID.equals(dependency.getGroup())
                && OKHTTP3_ARTIFACT_ID.equals(dependency.getName())
                && !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches();
    }

    static boolean isSupportedRetrofitLibrary(Dependency dependency) {
        String version = dependency.getVersion();
        return !StringUtils.isBlank(version)
                && RETROFIT_GROUP_ID.equals(dependency.getGroup())
                && RETROFIT_ARTIFACT_ID.equals(dependency.getName())
                && !RETROFIT_VERSION_UNSUPPORTED.matcher(version).matches();
    }

    // React Native projects of any version also get the OkHttp3 instrumentation.
    private static boolean isReactNativeProject(Dependency dependency) {
        // Same blank-version rule as the checks above, but any non-blank version counts.
        return !StringUtils.isBlank(dependency.getVersion())
                && REACT_NATIVE_GROUP_ID.equals(dependency.getGroup())
                && REACT_NATIVE_ARTIFACT_ID.equals(dependency.getName());
    }
}
