package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

/**
 * Represents a source of configuration data.
 */
public interface IConfigStoreSource {

    /**
     * Retrieves all configuration from the source.
     *
     * @return configuration
     */
    Map<String, Object> getConfig();

}
