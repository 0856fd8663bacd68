/*
 * Gradle dependency resolution listener that lets each registered resolver add dependencies to the
 * project's "api", "compile" and "implementation" configurations. The constructor captures the
 * dependency set of each of those configurations that exists, and null for the rest. Before
 * resolution, each resolver in registration order is handed every present set in the order api,
 * compile, implementation. After resolution the same traversal calls the post-resolve hook, and
 * the manager then removes itself from Gradle's listeners. Failures in either hook are sent to
 * Sentry and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;

public class DependencyManager implements DependencyResolutionListener {
    static final String CONFIGURATION_API            = "api";
    static final String CONFIGURATION_COMPILE        = "compile";
    static final String CONFIGURATION_IMPLEMENTATION = "implementation";

    final Context context;
    /**
     * Each of these is null when the project has no configuration of that name, and both hooks
     * skip null sets.
     */
    final DependencySet apiDependencies;
    final DependencySet compileDependencies;
    final DependencySet implementationDependencies;

    /**
     * Resolvers are called in the order they were added.
     */
    final List<DependencyResolver> resolvers = new ArrayList<>();

    public DependencyManager(Context context) throws DependencyException {
        try {
            Validate.notNull(context, "Context is null.");
            this.context = context;

            ConfigurationContainer configContainer = context.getProject().getConfigurations();
            // findByName returning null marks a missing configuration, so getByName is reached
            // only when the name exists.
            this.apiDependencies            = configContainer.findByName(CONFIGURATION_API) != null ? configContainer.getByName(CONFIGURATION_API).getDependencies() : null;
            this.compileDependencies        = configContainer.findByName(CONFIGURATION_COMPILE) != null ? configContainer.getByName(CONFIGURATION_COMPILE).getDependencies() : null;
            this.implementationDependencies = configContainer.findByName(CONFIGURATION_IMPLEMENTATION) != null ? configContainer.getByName(CONFIGURATION_IMPLEMENTATION).getDependencies() : null;
        } catch (Exception e) {
            // Any failure here, including a null context, surfaces as a DependencyException.
            throw new DependencyException("An exception was thrown while initializing the DependencyManager.", e);
        }
    }

    public synchronized void addDependencyResolver(DependencyResolver resolver) {
        if (resolver == null) {
            throw new IllegalArgumentException("Dependency resolver is null.");
        }
        resolvers.add(resolver);
    }

    @Override
    public void beforeResolve(ResolvableDependencies resolvableDependencies) {
        try {
            Project proj = context.getProject();
            // The event argument is not used; the three captured sets are passed no matter which
            // configuration is being resolved, and resolvers keep their own flags to avoid adding
            // twice.
            resolvers.forEach(resolver -> {
                if (apiDependencies != null) {
                    resolver.onPreResolve(proj, apiDependencies);
                }
                if (compileDependencies != null) {
                    resolver.onPreResolve(proj, compileDependencies);
                }
                if (implementationDependencies != null) {
                    resolver.onPreResolve(proj, implementationDependencies);
                }
            });
        } catch (Exception e) {
            Sentry.newInstance(context).sendException(e);

            throw e;
        }
    }

    @Override
    public void afterResolve(ResolvableDependencies resolvableDependencies) {
        try {
            Project proj = context.getProject();
            // Same traversal as in beforeResolve, calling the post-resolve hook instead.
            resolvers.forEach(resolver -> {
                if (apiDependencies != null) {
                    resolver.onPostResolve(proj, apiDependencies);
                }
                if (compileDependencies != null) {
                    resolver.onPostResolve(proj, compileDependencies);
                }
                if (implementationDependencies != null) {
                    resolver.onPostResolve(proj, implementationDependencies);
                }
            });

            // Remove listeners once complete as they should only happen once.
            proj.getGradle().removeListener(this);
        } catch (Exception e) {
            Sentry.newInstance(context).sendException(e);

            throw e;
        }
    }
}
