/*
 * Adds the core SDK artifact and its sources and javadoc artifacts in the pre-resolve hook. The
 * coordinate is read from the config store at construction, and a config store failure becomes a
 * DependencyException. All three artifacts go into the first dependency set the hook receives, and
 * a flag keeps later calls from adding them again. Given the manager's order, they land in "api"
 * when that configuration exists, otherwise in "compile", otherwise in "implementation".
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

public class EmbraceSdkDependencyResolver extends DependencyResolver {
    private static final Logger logger = Logger.newLogger(EmbraceSdkDependencyResolver.class);

    final String embraceSdk;
    final String sources;
    final String javadoc;

    /**
     * Set only after all three adds succeed, so an exception from create or add leaves it false.
     */
    boolean didImportDependencies = false;

    public EmbraceSdkDependencyResolver(Context context) throws DependencyException {
        super(context);

        ConfigStore configStore = context.getConfigStore();
        try {
            // The coordinate is built as "group:artifact:version" from the config store. The
            // sources and javadoc strings add a classifier to the whole coordinate, giving
            // "group:artifact:version:sources".
            this.embraceSdk = String.format("%s:%s:%s", (String)configStore.get("embrace", "libraries", "core", "group"),
                                                        (String)configStore.get("embrace", "libraries", "core", "artifact"),
                                                        (String)configStore.get("embrace", "libraries", "core", "version"));
            this.sources    = this.embraceSdk + ":sources";
            this.javadoc    = this.embraceSdk + ":javadoc";
        } catch (ConfigStoreException e) {
            throw new DependencyException("Failed to initialize Embrace SDK Dependency Resolver.", e);
        }
    }

    @Override
    public void onPreResolve(Project project, DependencySet dependencies) {
        // We only need to add the Embrace dependency once and for all configurations.
        if (!didImportDependencies) {
            logger.info("Importing dependency: " + embraceSdk);

            // create turns each coordinate string into a dependency, and all three go into the
            // same set.
            dependencies.add(project.getDependencies().create(this.embraceSdk));
            dependencies.add(project.getDependencies().create(this.sources));
            dependencies.add(project.getDependencies().create(this.javadoc));
            didImportDependencies = true;

            logger.info("Successfully imported dependency: " + embraceSdk);
        }
    }
}
