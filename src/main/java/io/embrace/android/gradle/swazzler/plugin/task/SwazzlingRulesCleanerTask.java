/*
 * Per-variant task that, when executed, asks the context's smart swazzling rules builder to delete
 * its rules file. It needs no setup beyond the fields the base task stores. The generator task is
 * its counterpart and saves the rules through the same builder.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;

/**
 * Gradle Task for deleting Swazzling file.
 */
public class SwazzlingRulesCleanerTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    public final static String NAME = "cleanEmbraceSwazzlingRulesFor";

    private final static Logger logger = Logger.newLogger(SwazzlingRulesCleanerTask.class);

    @Override
    public void onInit(Context context,
                       AndroidExtension androidExtension,
                       Variant variant) {
        // nop
    }

    @Override
    public void onRun() {
        logger.info("Deleting existing swazzling rules.");
        context.getSmartSwazzlingRulesBuilder().deleteSwazzlingRulesFile();
    }
}
