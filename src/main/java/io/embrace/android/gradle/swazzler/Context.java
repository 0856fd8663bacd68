/*
 * Holds the state the plugin shares per project: the Gradle project, the plugin extension, the
 * config store, one HTTP client, the rules builder, the swazzle manifest and a map from each
 * variant to its BuildInfo. The constructor builds the manifest eagerly from the config store, so
 * a missing or invalid manifest configuration fails when the context is created. BuildInfo entries
 * are registered per variant and looked up later by the same variant.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.plugin.SmartSwazzlingRulesBuilder;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

public final class Context {

    private static final String ENV_EMBRACE_SWAZZLER_MODE = "EMBRACE_SWAZZLER_MODE";


    private static final Logger logger = Logger.newLogger(Context.class);


    final Project project;
    final SwazzlerExtension swazzlerExtension;
    final ConfigStore configStore;
    final OkHttpClient okHttpClient;
    final SmartSwazzlingRulesBuilder smartSwazzlingRulesBuilder;
    final SwazzleManifest swazzleManifest;
    /**
     * True only when the environment variable holds exactly "DEBUG"; when the variable is unset,
     * getenv returns null and the comparison yields false instead of throwing.
     */
    final boolean isDebugMode = "DEBUG".equals(System.getenv(ENV_EMBRACE_SWAZZLER_MODE));
    final Map<BaseVariant, BuildInfo> buildInfos = new HashMap<>();


    public Context(final ConfigStore configStore,
                          final Project project,
                          final SwazzlerExtension swazzlerExtension)
    {
        Validate.notNull(configStore, "ConfigStore is null.");
        Validate.notNull(project, "Project is null.");
        Validate.notNull(swazzlerExtension, "SwazzlerExtension is null.");

        this.configStore = configStore;
        this.project = project;
        this.swazzlerExtension = swazzlerExtension;
        // The three required values are assigned before the builders run, because buildManifest
        // reads the config store back through this context.
        this.smartSwazzlingRulesBuilder = new SmartSwazzlingRulesBuilder(this);
        this.okHttpClient = new OkHttpClient();
        this.swazzleManifest = SwazzleManifest.buildManifest(this);
    }


    public ConfigStore getConfigStore() {
        return configStore;
    }


    public Project getProject() {
        return project;
    }


    public SwazzlerExtension getSwazzlerExtension() {
        return swazzlerExtension;
    }


    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }


    public SmartSwazzlingRulesBuilder getSmartSwazzlingRulesBuilder() {
        return smartSwazzlingRulesBuilder;
    }


    public SwazzleManifest getSwazzleManifest() {
        return swazzleManifest;
    }


    public boolean isDebugMode() {
        return isDebugMode;
    }


    public BuildInfo getBuildInfo(final BaseVariant variant) {
        Validate.notNull(variant, "Variant is null.");
        // Returns null when no BuildInfo has been registered for the variant.
        return buildInfos.getOrDefault(variant, null);
    }


    public void registerBuildInfo(final BuildInfo buildInfo) {
        Validate.notNull(buildInfo, "BuildInfo is null.");
        // A second registration for the same variant replaces the first.
        buildInfos.put(buildInfo.getVariant(), buildInfo);
        logger.info(String.format("Registered BuildInfo: %s.", buildInfo.toString()));
    }
}
