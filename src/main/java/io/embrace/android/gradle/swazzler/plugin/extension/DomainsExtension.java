/*
 * Collects per-domain network settings from the build script. Each call to domain(closure)
 * configures a fresh Domain holder through the Gradle project and appends it to an ordered list,
 * which NetworkExtension exposes. A Domain carries a name and an optional capture limit, and both
 * stay null until the closure sets them.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;

/**
 * Gradle configuration extension used to represent Domains DSL for network extension of the Embrace Swazzler plugin.
 */
public class DomainsExtension {
    private final Project project;
    private List<Domain> domains = new ArrayList<>();

    DomainsExtension(Project project) throws ExtensionException {
        try {
            this.project = project;
        } catch (Exception e) {
            throw new ExtensionException("An exception was thrown while initializing DomainsExtension instance.", e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    void domain(@SuppressWarnings("rawtypes") Closure closure) {
        Domain domain = new Domain();
        project.configure(domain, closure);
        domains.add(domain);
    }

    /**
     * Returns the live list, not a copy; entries keep their call order and duplicates are kept.
     */
    List<Domain> getDomains() {
        return domains;
    }

    public class Domain {
        Integer limit;
        String domain;


        public Integer getLimit() {
            return limit;
        }

        public String getDomain() {
            return domain;
        }
    }
}
