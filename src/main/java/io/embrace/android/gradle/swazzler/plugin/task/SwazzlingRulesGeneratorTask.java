/*
 * Per-variant task that logs and then asks the context's smart swazzling rules builder to save its
 * rules file. Its onInit does nothing, so it relies on the context stored by the base class init,
 * which createTaskForVariant runs before execution.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;

/**
 * Gradle Task for generating swazzling rules.
 */
public class SwazzlingRulesGeneratorTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    public final static String NAME = "generateEmbraceSwazzlingRulesFor";

    private final static Logger logger = Logger.newLogger(SwazzlingRulesGeneratorTask.class);

    @Override
    public void onInit(Context context,
                       AndroidExtension androidExtension,
                       Variant variant) {
        // nop
    }

    @Override
    public void onRun() {
        logger.info("Generating smart swazzling rules file.");
        context.getSmartSwazzlingRulesBuilder().saveSwazzlingRules();
    }
}
