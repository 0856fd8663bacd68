package io.embrace.android.gradle.swazzler.config;

import io.embrace.android.gradle.swazzler.util.MapUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents configuration data that can be loaded into a {@link ConfigStore}.
 */
public class ConfigStoreSource implements IConfigStoreSource, Serializable {

    /**
     * Builder for constructing a {@link ConfigStoreSource} instance.
     */
    public static class Builder {

        /**
         * Work in progress configuration.
         */
        Map<String, Object> config = new HashMap<>();

        /**
         * Places a value into the {@link ConfigStoreSource} under a mapping of the provided keys.  If the mapping
         * results in existing configuration, the provided value will be deep-merged into the existing configuration.
         *
         * @param value value
         * @param keys path of keys
         * @return this builder
         * @throws IllegalArgumentException if no keys are provided or if a key is {@code null} or blank
         */
        public Builder put(Object value, String... keys) {
            if (keys.length == 0) {
                throw new IllegalArgumentException("No key path provided.");
            }
            else if (StringUtils.isAnyBlank(keys)) {
                throw new IllegalArgumentException("Key path contains null or blank key.");
            }

            // construct object to be merged
            Map<String, Object> root = new HashMap<>();
            Map<String, Object> parent = root;

            // Builds one nested map per key except the last, e.g. put(v, "a", "b", "c") gives
            // {"a": {"b": {"c": v}}}.
            for (int idx = 0; idx < keys.length - 1; idx++) {
                Map<String, Object> child = new HashMap<>();
                parent.put(keys[idx], child);
                parent = child;
            }

            // The last key holds the value, so a single-key path puts the value straight into the
            // root map.
            parent.put(keys[keys.length - 1], value);

            // merge with current object
            config = MapUtils.deepMerge(config, root);

            return this;
        }

        /**
         * Constructs a {@link ConfigStoreSource} from the current build state.
         *
         * @return configuration source
         */
        public ConfigStoreSource build() {
            // The built source shares the builder's current map, so later put calls may also show
            // up in sources built earlier.
            return new ConfigStoreSource(config);
        }

    }

    /**
     * Constructed configuration.
     */
    final Map<String, Object> config;

    /**
     * Constructs a {@link ConfigStoreSource} that uses the provided map as internal configuration.
     *
     * @param config configuration
     * @throws IllegalArgumentException if the provided configuration map is {@code null}
     */
    ConfigStoreSource(Map<String, Object> config) {
        if (config == null) {
            // A null map is rejected here so getConfig never returns null for this type.
            throw new IllegalArgumentException("Configuration map is null");
        }

        this.config = config;
    }

    @Override
    public Map<String, Object> getConfig() {
        return config;
    }

}
