/*
 * Wires the swazzling build steps into a Gradle project when the plugin is applied. It loads the
 * bundled default YAML into a ConfigStore, creates the "embrace" extension, and bundles the store,
 * project and extension into one Context. That Context is shared by everything registered
 * afterwards: an evaluation listener, a DependencyManager with three resolvers, a SwazzleTransform
 * on the Android extension and, for application projects only, per-variant task registration. Any
 * failure is wrapped in a SwazzlerException, reported through Sentry once a Context exists, and
 * rethrown so the build fails.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceSdkDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.OkHttp3DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.VolleyDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Entry point for the Embrace Swazzler plugin.
 */
public final class SwazzlerPlugin implements Plugin<Project> {

    /**
     * Name of the top-level extension that the plugin will intercept.
     */
    private static final String EXTENSION_EMBRACE = "embrace";

    /**
     * Path to the default configuration resource.
     */
    private static final String CONFIG_DEFAULT_FILE = "/config/default.yaml";

    /**
     * Key used to retrieve the Android extension.
     */
    private static final String PROPERTY_KEY_ANDROID = "android";

    /**
     * Logger instance for this class.
     */
    private static final Logger logger = Logger.newLogger(SwazzlerPlugin.class);

    @Override
    public void apply(Project project) throws SwazzlerException {
        logger.info("Linking sdkvendor.example swazzling operations into build process.");

        // construct config store
        Context context = null;
        // Context stays null until the store and extension exist, so the catch below can tell
        // whether setup got far enough to report.
        try {
            // Reading the resource or parsing it can throw; either failure reaches the catch
            // before any Context exists, so it is rethrown without being reported.
            ConfigStore configStore = new ConfigStore();

            // default config
            configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)));

            // create swazzler extension
            SwazzlerExtension swazzlerExtension = project.getExtensions()
                    .create(EXTENSION_EMBRACE, SwazzlerExtension.class, project);

            // build context
            context = new Context(configStore, project, swazzlerExtension);


            // Register project evaluation listener
            logger.info("Registering the project evaluation listener.");
            // The listener is added to the Gradle build object, so afterEvaluate fires for each
            // project Gradle evaluates after this point, not only this one.
            project.getGradle().addProjectEvaluationListener(
                    new SwazzlerProjectEvaluationListener(context));
            logger.info("Successfully registered project evaluation listener.");


            // Register the dependency resolvers.
            logger.info("Registering dependency resolvers.");
            // All three resolvers share the one Context and are attached before the manager is
            // handed to Gradle below.
            DependencyManager dependencyManager = new DependencyManager(context);
            dependencyManager.addDependencyResolver(new OkHttp3DependencyResolver(context));
            dependencyManager.addDependencyResolver(new EmbraceSdkDependencyResolver(context));
            dependencyManager.addDependencyResolver(new VolleyDependencyResolver(context));
            project.getGradle().addListener(dependencyManager);
            logger.info("Successfully registered dependency resolvers.");


            // Register transforms
            logger.info("Registering Swazzle transform.");
            // perform AGP related registrations

            BaseExtension androidExtension = (BaseExtension) project.getProperties().get(PROPERTY_KEY_ANDROID);
            // The Android plugin must be applied before this one; otherwise the "android" lookup
            // yields null and this call throws, which ends in the catch.
            androidExtension.registerTransform(new SwazzleTransform(context, androidExtension));
            logger.info("Successfully registered Swazzle transform.");

            // Register the task actions
            if (!project.getPlugins().withType(AppPlugin.class).isEmpty()) {
                // Library modules skip this block, since only projects with AppPlugin have
                // application variants.
                logger.info("Executing task registration actions.");

                // The cast holds because the extension of a project with AppPlugin is an
                // AppExtension.
                AppExtension appExtension = (AppExtension) androidExtension;

                // Register all of the task actions.
                appExtension.getApplicationVariants().all(new TaskRegistrationAction<>(context, appExtension));

                // all() runs the action for existing variants and for variants added later, so
                // this message can print before every variant has been handled.
                logger.info("Successfully completed task registration.");
            }

            logger.info("Successfully linked sdkvendor.example swazzling operations into build process.");
        }
        catch (Exception e) {
            // Wrapping gives callers one exception type and keeps the original exception as the
            // cause.
            SwazzlerException exception =
                    new SwazzlerException("An exception was thrown while establishing the swazzler process.", e);
            if (context != null) {
                // The report is sent before the rethrow because the rethrow stops the build.
                Sentry.newInstance(context).sendException(exception);
            }
            throw exception;
        }
    }

}
