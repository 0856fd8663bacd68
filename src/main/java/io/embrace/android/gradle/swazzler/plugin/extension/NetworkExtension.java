/*
 * Holds the network block of the plugin DSL: an optional default capture limit plus one nested
 * DomainsExtension. Both domains overloads hand that extension to the caller's closure or Action
 * for configuring. getDomains forwards to the nested extension, so the list it returns grows as
 * domain entries are added.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import groovy.lang.Closure;

import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.util.ConfigureUtil;

/**
 * Gradle configuration extension used to represent network DSL for the Embrace Swazzler plugin.
 */
public class NetworkExtension {
    private Integer defaultCaptureLimit;

    private DomainsExtension domains;

    /**
     * Any failure while building the nested extension is rethrown as ExtensionException, with the
     * original as its cause.
     */
    NetworkExtension(Project project) {
        try {
            domains = new DomainsExtension(project);
        } catch (Exception e) {
            throw new ExtensionException("An exception was thrown while initializing NetworkExtension instance.", e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    void domains(@SuppressWarnings("rawtypes") Closure closure) {
        ConfigureUtil.configure(closure, domains);
    }

    void domains(Action<? super DomainsExtension> action) {
        action.execute(domains);
    }

    public Integer getDefaultCaptureLimit() {
        return defaultCaptureLimit;
    }

    public List<DomainsExtension.Domain> getDomains() {
        return domains.getDomains();
    }
}
