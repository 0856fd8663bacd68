/*
 * Top-level plugin DSL object. It creates lazy Gradle String properties for the app id and API
 * token through the project's ObjectFactory, and it builds the nested network and session
 * extensions once in the constructor. The closure and Action overloads only hand those same nested
 * instances to the caller, so values set in several blocks accumulate on one object. Tasks read
 * the settings back through the getters after the build script has run.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import groovy.lang.Closure;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;
import org.gradle.util.ConfigureUtil;

/**
 * Gradle configuration extension access layer for the Embrace Swazzler plugin.
 */
public class SwazzlerExtension {
    private Property<String> appId;
    private Property<String> apiToken;
    private NetworkExtension network;
    private SessionExtension session;

    /**
     * Construction fails with ExtensionException wrapping the cause if a property or a nested
     * extension cannot be created.
     */
    public SwazzlerExtension(Project project) throws ExtensionException {
        ObjectFactory objectFactory = project.getObjects();

        try {
            this.appId = objectFactory.property(String.class);
            this.apiToken = objectFactory.property(String.class);
            this.network = new NetworkExtension(project);
            this.session = new SessionExtension(project);
        } catch (Exception e) {
            throw new ExtensionException("An exception was thrown while initializing SwazzlerExtension instance.", e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    void network(@SuppressWarnings("rawtypes") Closure closure) {
        if (network != null) {
            ConfigureUtil.configure(closure, network);
        }
    }

    void network(Action<? super NetworkExtension> action) {
        if (network != null) {
            action.execute(network);
        }
    }

    @SuppressWarnings("WeakerAccess")
    void session(@SuppressWarnings("rawtypes") Closure closure) {
        if (session != null) {
            ConfigureUtil.configure(closure, session);
        }
    }

    void session(Action<? super SessionExtension> action) {
        if (session != null) {
            action.execute(session);
        }
    }

    public Property<String> getAppId() {
        return appId;
    }

    /**
     * Unset until the build script assigns it; the Proguard upload task reads it with getOrNull
     * and fails its init when the result is blank.
     */
    public Property<String> getApiToken() {
        return apiToken;
    }

    public NetworkExtension getNetwork() {
        return network;
    }

    public SessionExtension getSession() {
        return session;
    }
}
