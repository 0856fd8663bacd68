/*
 * For each Android application variant, records build info on the shared context, then hooks
 * plugin tasks into that variant's Gradle task graph. It wires resource injection after Java
 * compilation, ProGuard artifact upload after the ProGuard transform, and the swazzling rules
 * clean and generate tasks around clean, preBuild, the swazzle transform and assemble. Existing
 * Android tasks are found by names built from the capitalized variant name, so variant "debug"
 * looks up names such as "compileDebugJavaWithJavac". Each registration catches its own
 * UnknownTaskException, so a missing task skips only that registration and the later ones still
 * run. Any other exception is sent to Sentry and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.ProguardArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;

/**
 * Run once per application variant; the context and extension are fixed at construction and shared
 * by every variant it handles.
 */
final class TaskRegistrationAction<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> implements Action<Variant> {
    private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);
    private final Context context;
    private final AndroidExtension androidExtension;
    private final TaskContainer projectTasks;

    TaskRegistrationAction(Context context, AndroidExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android Extension is null.");

        this.context = context;
        this.androidExtension = androidExtension;
        // The task container is read once here and used for every name lookup below.
        this.projectTasks = context.getProject().getTasks();
    }

    @Override
    public void execute(Variant variant) {
        try {
            // A null variant throws inside the try, so it is reported to Sentry like any other
            // failure.
            Validate.notNull(variant, "Variant is null.");

            // Build info is registered before the three registrations and stays registered even if
            // one of them later throws.
            context.registerBuildInfo(new BuildInfo(variant));

            registerResourceInjectionTask(variant);
            registerProguardArtifactUploadTask(variant);

            registerSwazzlingRulesTask(variant);
        } catch (Exception e) {
            Sentry.newInstance(context).sendException(e);
            // The rethrow needs no throws clause because the try body throws only unchecked
            // exceptions, which Java's precise rethrow tracks.
            throw e;
        }
    }

    /**
     * Creates the project clean, rules cleaner and rules generator tasks, then orders them.
     * Project clean runs after the project's "clean" and is followed by "preBuild" and the rules
     * cleaner. The rules cleaner is followed by the variant's swazzle transform, and the generator
     * depends on both and on the variant's assemble task.
     */
    private void registerSwazzlingRulesTask(Variant variant) {
        try {
            EmbraceProjectCleanTask embraceProjectCleanTask = GradleTask.createTaskForVariant(context, EmbraceProjectCleanTask.NAME, EmbraceProjectCleanTask.class, androidExtension, variant);
            SwazzlingRulesCleanerTask rulesCleanerTask      = GradleTask.createTaskForVariant(context, SwazzlingRulesCleanerTask.NAME, SwazzlingRulesCleanerTask.class, androidExtension, variant);
            SwazzlingRulesGeneratorTask rulesGenerator      = GradleTask.createTaskForVariant(context, SwazzlingRulesGeneratorTask.NAME, SwazzlingRulesGeneratorTask.class, androidExtension, variant);

            // finalizedBy only schedules preBuild to run after this task when this task runs; it
            // does not make preBuild depend on it.
            embraceProjectCleanTask.finalizedBy(projectTasks.getByName("preBuild"));
            embraceProjectCleanTask.dependsOn(projectTasks.getByName("clean"));
            embraceProjectCleanTask.finalizedBy(rulesCleanerTask);
            logger.debug("Successfully registered Gradle task: " + embraceProjectCleanTask.getName());

            // For variant "release" this looks up "transformClassesWithSwazzleForRelease"; if it
            // is absent the generator is left unwired, while the links already set on the clean
            // task stay in place.
            rulesCleanerTask.finalizedBy(projectTasks.getByName(String.format("transformClassesWithSwazzleFor%s", StringUtils.capitalize(variant.getName()))));
            logger.debug("Successfully registered Gradle task: " + rulesCleanerTask.getName());

            rulesGenerator.dependsOn(embraceProjectCleanTask);
            rulesGenerator.dependsOn(rulesCleanerTask);
            // For variant "debug" the generator also waits for "assembleDebug", so it runs only
            // after that variant is assembled.
            rulesGenerator.dependsOn(projectTasks.getByName(String.format("assemble%s", StringUtils.capitalize(variant.getName()))));
            logger.debug("Successfully registered Gradle task: " + rulesGenerator.getName());
        } catch (UnknownTaskException e) {
            // The message names only the generator task, though any of the four lookups above may
            // be the one that is missing.
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.", SwazzlingRulesGeneratorTask.NAME, variant.getName()));
        }
    }

    /**
     * Places the resource injection task between Java compilation and Java resource processing for
     * the variant.
     */
    private void registerResourceInjectionTask(Variant variant) {
        try {
            ResourceInjectionTask resourceInjectionTask  = GradleTask.createTaskForVariant(context, ResourceInjectionTask.NAME, ResourceInjectionTask.class, androidExtension, variant);

            // findByName returns null instead of throwing, so a missing unit test sources task
            // only leaves the unit-test flag unset and does not skip registration.
            Task unitTestSourcesTask = projectTasks.findByName(String.format("generate%sUnitTestSources", StringUtils.capitalize(variant.getName())));

            if (unitTestSourcesTask != null) {
                resourceInjectionTask.setUnitTestRun(true);
            }

            // Unlike the lookup above, these two are required: if either is missing, getByName
            // throws and the injection task is left unwired.
            Task processJavaResTask = projectTasks.getByName(String.format("process%sJavaRes", StringUtils.capitalize(variant.getName())));
            Task compileJavaSourceTask = projectTasks.getByName(String.format("compile%sJavaWithJavac", StringUtils.capitalize(variant.getName())));

            resourceInjectionTask.dependsOn(compileJavaSourceTask);

            // Making resource processing depend on injection forces injection to finish first,
            // while injection itself waits on compilation.
            processJavaResTask.dependsOn(resourceInjectionTask);

            logger.debug("Successfully registered Gradle task: " + resourceInjectionTask.getName());
        } catch (UnknownTaskException e) {
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.", ResourceInjectionTask.NAME, variant.getName()));
        }
    }

    /**
     * Links the upload task to the variant's ProGuard transform so that an upload follows every
     * ProGuard run.
     */
    private void registerProguardArtifactUploadTask(Variant variant) {
        try {
            ProguardArtifactUploadTask proguardArtifactUploadTask = GradleTask.createTaskForVariant(context, ProguardArtifactUploadTask.NAME, ProguardArtifactUploadTask.class, androidExtension, variant);

            // For variant "release" this is "transformClassesAndResourcesWithProguardForRelease";
            // when no such task exists, the upload is not wired.
            Task proguardArtifactGenerateTask = projectTasks.getByName(String.format("transformClassesAndResourcesWithProguardFor%s", StringUtils.capitalize(variant.getName())));

            proguardArtifactUploadTask.dependsOn(proguardArtifactGenerateTask);

            // dependsOn orders the upload after the transform when the upload is requested
            // directly, and finalizedBy makes the upload run whenever the transform runs.
            proguardArtifactGenerateTask.finalizedBy(proguardArtifactUploadTask);

            logger.debug("Successfully registered Gradle task: " + proguardArtifactUploadTask.getName());
        } catch (UnknownTaskException e) {
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.", ProguardArtifactUploadTask.NAME, variant.getName()));
        }
    }
}
