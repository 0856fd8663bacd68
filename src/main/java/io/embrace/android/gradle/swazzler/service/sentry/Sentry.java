/*
 * Abstract error-reporting entry point: newInstance reads the implementation name from the config
 * path services/sentry/impl and builds the matching subclass. Tags added through addGlobalTag go
 * into a static map shared by all instances, which subclasses copy when they are constructed.
 */
package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public abstract class Sentry {

    /**
     * Shared by every instance. It is written only by addGlobalTag and read by subclass
     * constructors, both under the class lock.
     */
    protected static final Map<String, String> globalTags = new HashMap<>();

    /* Disable Default Constructor Except for Subclasses */
    Sentry(Context context) {
        Validate.notNull(context, "Context is null.");
        this.context = context;
    }

    protected final Context context;

    public abstract void addTag(Object key, Object value);

    public abstract Map<String, String> getTags();

    public abstract void sendException(Throwable throwable);

    public static synchronized Sentry newInstance(Context context) {
        Validate.notNull(context, "Context is null.");
        try {
            String impl = (String) context.getConfigStore().get("services", "sentry", "impl");
            Validate.notBlank(impl, "Sentry implementation is null or blank.");

            // Only "default" is recognised. A null or blank name from Validate, an unknown name,
            // or a failing constructor are all caught below, so callers only ever see
            // SentryException.
            switch (impl) {
                case "default": {
                    return new DefaultSentryImpl(context);
                }
                default: {
                    throw new UnsupportedOperationException("Unknown Sentry implementation: " + impl);
                }
            }
        } catch (Exception ex) {
            throw new SentryException("An exception was thrown while creating the Sentry instance.", ex);
        }
    }

    public static synchronized void addGlobalTag(Object key, Object value) {
        if (key != null) {
            String tagKey = key.toString();
            if (StringUtils.isNotBlank(tagKey)) {
                // Same key rule as addTag: blank keys are ignored, and a repeated key replaces the
                // earlier value.
                globalTags.put(tagKey, String.valueOf(value));
            }
        }
    }

}
