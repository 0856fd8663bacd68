package io.embrace.android.gradle.swazzler.plugin;

import com.android.builder.model.Version;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.ProjectState;

/**
 * Event handler for the project evaluation lifecycle.
 */
final class SwazzlerProjectEvaluationListener implements ProjectEvaluationListener {

    /**
     * Sentry tag name for the Embrace App ID.
     */
    private static final String SENTRY_TAG_APP_ID = "app-id";

    /**
     * Sentry tag name for the Embrace API token.
     */
    private static final String SENTRY_TAG_API_TOKEN = "api-token";

    /**
     * Sentry tag name for the Gradle version.
     */
    private static final String SENTRY_TAG_GRADLE_VERSION = "gradle-version";

    /**
     * Sentry tag name for the Android Gradle Plugin version.
     */
    private static final String SENTRY_TAG_AGP_VERSION = "gradle-plugin-version";

    /**
     * Sentry tag name for the Embrace Swazzle version.
     */
    private static final String SENTRY_TAG_SWAZZLE_VERSION = "swazzle-version";

    /**
     * Global build process context.
     */
    private final Context context;

    /**
     * Constructs a project evaluation listener.
     *
     * @param context build process context
     * @throws NullPointerException if the provided context is {@code null}
     */
    SwazzlerProjectEvaluationListener(Context context) {
        // Context is required because failures are reported through Sentry with it.
        Validate.notNull(context, "Context is null.");

        this.context = context;
    }

    @Override
    public void beforeEvaluate(Project project) {}

    @Override
    public void afterEvaluate(Project project, ProjectState projectState) {
        try {
            // if evaluation did not fail, set global Sentry tags
            if (projectState.getFailure() == null) {
                // Tags are set only after a successful evaluation, when extension values such as
                // the API token can be read.
                setGlobalSentryTags(project);
            }
        }
        catch (Exception e) {
            // The exception is sent to Sentry and then rethrown so Gradle still fails the build.
            Sentry.newInstance(context).sendException(e);
            throw e;
        }
    }

    /**
     * Sets Embrace Sentry tags globally.
     *
     * @param project Gradle project
     */
    private void setGlobalSentryTags(Project project) {
        SwazzlerExtension swazzlerExtension = context.getSwazzlerExtension();

        Sentry.addGlobalTag(SENTRY_TAG_GRADLE_VERSION, project.getGradle().getGradleVersion());
        // A null variant asks for the App ID with no particular variant, as a global tag.
        Sentry.addGlobalTag(SENTRY_TAG_APP_ID, VariantUtils.getAppIdForVariant(swazzlerExtension, null));
        // getOrNull keeps an unset token from throwing; the tag then gets null.
        Sentry.addGlobalTag(SENTRY_TAG_API_TOKEN, swazzlerExtension.getApiToken().getOrNull());
        Sentry.addGlobalTag(SENTRY_TAG_AGP_VERSION, Version.ANDROID_GRADLE_PLUGIN_VERSION);
        Sentry.addGlobalTag(SENTRY_TAG_SWAZZLE_VERSION, context.getSwazzleManifest().getVersion());
    }

}
