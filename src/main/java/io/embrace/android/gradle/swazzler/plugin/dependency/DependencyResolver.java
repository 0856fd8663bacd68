/*
 * Base for hooks that the dependency manager calls with the project and one configuration's
 * dependency set, before and after resolution. Both hooks do nothing by default, so subclasses
 * override only the ones they need.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

public abstract class DependencyResolver {
    protected final Context context;

    public DependencyResolver(Context context) throws DependencyException {
        Validate.notNull(context, "Context is null.");
        this.context = context;
    }

    public void onPreResolve(Project project, DependencySet dependencies) { }

    public void onPostResolve(Project project, DependencySet dependencies) { }
}
