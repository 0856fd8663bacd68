package io.embrace.android.gradle.swazzler.plugin.extension;

import org.gradle.api.Project;

/**
 * Gradle configuration extension used to represent Session DSLs for the Embrace Swazzler plugin.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SessionExtension {

    /**
     * Null means no session limit was configured; the 60-second minimum is checked only when build
     * info is written.
     */
    private Integer maxSessionSeconds;

    SessionExtension(Project project) {
        // nop
    }

    public Integer getMaxSessionSeconds() {
        return maxSessionSeconds;
    }
}
