package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;

/**
 * Gradle Task for deleting all Swazzler project modifications.
 *
 */
public class EmbraceProjectCleanTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    /**
     * Task names are this prefix plus the capitalized variant name.
     */
    private final static Logger logger = Logger.newLogger(EmbraceProjectCleanTask.class);
    public static final String NAME = "cleanEmbraceProjectFor";

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {
        // nop
    }

    /**
     * Only logs; nothing in the project is changed or deleted yet.
     */
    @Override
    public void onRun() {
        logger.info("Enforcing project clean");

        // TODO: reverse and delete all changes made to the project
    }
}
