/*
 * Base for the plugin's per-variant tasks. createTaskForVariant registers a task under the given
 * name plus the capitalized variant name, then calls init. init stores the context, Android
 * extension and variant in protected fields and runs the subclass hook onInit, turning any failure
 * into TaskException. When Gradle executes the task it calls run, which delegates to onRun.
 * Subclasses read the stored fields there, so init must precede execution.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Abstract Gradle task class for gradle task standardization.
 */
@SuppressWarnings("WeakerAccess")
public abstract class GradleTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends DefaultTask {
    protected Context context;
    protected AndroidExtension androidExtension;
    protected Variant variant;

    public static <T extends GradleTask,
            Variant extends ApplicationVariant,
            AndroidExtension extends AppExtension> T createTaskForVariant(
            Context context,
            String name,
            Class<T> clazz,
            AndroidExtension androidExtension,
            Variant variant) {

        Validate.notNull(context, "Context is null.");
        Validate.notBlank(name, "Task name is null or blank.");
        Validate.notNull(clazz, "Task class reference is null.");
        Validate.notNull(variant, "Android extension is null.");
        Validate.notNull(variant, "Variant is null.");

        // For example, name "uploadEmbraceProguardArtifact" and variant "freeDebug" give
        // "uploadEmbraceProguardArtifactFreeDebug"; create fails if a task with that name is
        // already registered.
        String taskName = name + StringUtils.capitalize(variant.getName());
        T task = context.getProject()
                .getTasks()
                .create(taskName, clazz);

        task.init(context, androidExtension, variant);

        return task;
    }

    // Task generic initializer
    void init(Context context, AndroidExtension androidExtension, Variant variant) throws TaskException {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(context, "Android extension is null.");
        Validate.notNull(variant, "Variant is null.");

        this.context = context;
        this.androidExtension = androidExtension;
        this.variant = variant;

        try {
            onInit(context, androidExtension, variant);
        } catch (Exception e) {
            throw new TaskException("An exception was thrown while initializing task: " + this.getName(), e);
        }
    }

    @TaskAction
    public final void run() {
        try {
            onRun();
        } catch (Exception e) {
            // Errors from onRun are reported through the Sentry helper and then rethrown
            // unchanged, so the build still fails.
            Sentry.newInstance(context).sendException(e);
            throw e;
        }
    }

    /**
     * The default hook does nothing; subclasses override it to read configuration and fail fast
     * before execution.
     */
    @SuppressWarnings("unused")
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws Exception {
        // NOP
    }

    public abstract void onRun();
}
