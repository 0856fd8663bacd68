/*
 * Adds the Volley instrumentation artifact to the first dependency set passed to the pre-resolve
 * hook that already declares Volley, then stops adding. Its coordinate is read from the config
 * store at construction, and a config store failure surfaces as a DependencyException.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

public class VolleyDependencyResolver extends DependencyResolver {
    private static final Logger logger = Logger.newLogger(VolleyDependencyResolver.class);

    static final String VOLLEY_GROUP_ID = "com.android.volley";
    static final String VOLLEY_ARTIFACT_ID = "volley";

    final String embraceVolleySdk;
    /**
     * Shared across all configurations, so this resolver instance adds the artifact at most once.
     */
    boolean didImportDependencies = false;

    public VolleyDependencyResolver(Context context) throws DependencyException {
        super(context);

        ConfigStore configStore = context.getConfigStore();
        try {
            this.embraceVolleySdk = String.format("%s:%s:%s", (String) configStore.get("embrace", "libraries", "volley", "group"),
                                                              (String) configStore.get("embrace", "libraries", "volley", "artifact"),
                                                              (String) configStore.get("embrace", "libraries", "volley", "version"));
        } catch (ConfigStoreException e) {
            throw new DependencyException("Failed to initialize Volley Dependency Resolver.", e);
        }
    }

    @Override
    public void onPreResolve(Project project, DependencySet dependencies) {
        // We only need to add the Embrace Volley dependency once and for all configurations.
        if (!didImportDependencies &&
            dependencies.stream().anyMatch(VolleyDependencyResolver::shouldAddEmbraceVolleyLibrary)) {

            logger.info("Importing dependency: " + embraceVolleySdk);
            // The artifact goes into the same set that declared Volley.
            dependencies.add(project.getDependencies().create(this.embraceVolleySdk));

            didImportDependencies = true;
            logger.info("Successfully imported dependency: " + embraceVolleySdk);
        }
    }

    /**
     * Matches on group and name only; unlike the OkHttp3 checks there is no version test, so a
     * dependency with any version, or none, counts.
     */
    static boolean shouldAddEmbraceVolleyLibrary(Dependency dependency) {
        return VOLLEY_GROUP_ID.equals(dependency.getGroup())
                && VOLLEY_ARTIFACT_ID.equals(dependency.getName());
    }
}
