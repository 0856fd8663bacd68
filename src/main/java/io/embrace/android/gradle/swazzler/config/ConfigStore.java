package io.embrace.android.gradle.swazzler.config;

import io.embrace.android.gradle.swazzler.util.MapUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Datastore for configuration that can load data from multiple configurable sources.
 */
public class ConfigStore {

    /**
     * Logger used by this class.
     */
    private static final Logger log = Logger.getLogger(ConfigStore.class);

    /**
     * Active configuration.
     */
    Map<String, Object> config;

    /**
     * Constructs an empty ConfigStore.
     */
    public ConfigStore() {
        config = new HashMap<>();
    }

    /**
     * Subscribes and loads data from all provided sources into this ConfigStore.
     *
     * @param sources configuration sources
     */
    @SuppressWarnings("unchecked")
    public ConfigStore(IConfigStoreSource... sources) {
        this();
        // Sources are merged in argument order, so a later source is deep-merged over the
        // configuration built from the earlier ones.
        load(sources);
    }

    /**
     * Subscribes and loads data from all provided sources into this ConfigStore.
     *
     * @param sources configuration sources
     */
    @SuppressWarnings("unchecked")
    public void load(IConfigStoreSource... sources) {
        for (IConfigStoreSource source : sources) {
            if (source != null) {
                Map<String, Object> sourceConfig = source.getConfig();

                if (sourceConfig != null) {
                    // The merged result replaces the active map, so each non-null source builds on
                    // everything loaded before it; a source returning null adds nothing.
                    config = MapUtils.deepMerge(config, sourceConfig);
                }
            }
            else {
                // A null source is logged and skipped, so the remaining sources in the same call
                // still load.
                log.warn("Encountered null configuration source.  Ignoring.");
            }
        }
    }

    /**
     * Exports the state of this {@link ConfigStore} to a {@link ConfigStoreSource} instance.
     *
     * @return exported configuration
     */
    public ConfigStoreSource export() {
        // The exported source wraps the active map itself, not a copy.
        return new ConfigStoreSource(config);
    }

    /**
     * Retrieves a configuration value by providing a path of hierarchical keys that lead to the final
     * value.
     *
     * @param keys ordered keys
     * @return fetched value
     * @throws ConfigStoreException if no value exists for the key ordering
     */
    public Object get(String... keys) throws ConfigStoreException {
        Object value = getNullable(keys);

        if (value == null) {
            // Absent keys and keys mapped to an explicit null both end up here; the message lists
            // the whole key path.
            throw new ConfigStoreException("No non-null value exists for key mapping: " + Arrays.toString(keys));
        }

        return value;
    }

    /**
     * Retrieves a configuration value by providing a path of hierarchical keys that lead to the final
     * value.  Will return {@code null} if no value exists for the mapping.
     *
     * @param keys ordered keys
     * @return fetched value
     */
    public Object getNullable(String... keys) {
        // With no keys the whole configuration is never returned; null is returned instead.
        if (keys == null || keys.length == 0) {
            return null;
        }

        return get(config, 0, keys);
    }

    @SuppressWarnings("unchecked")
    Object get(Object value, int idx, String... keys) {
        // if final index reached, return current value
        if (idx == keys.length) {
            // Reaching the end of the path returns whatever sits there, which may itself be a
            // nested map.
            return value;
        }

        // if current value is not a map, cannot traverse further
        if (value == null || !(value instanceof Map)) {
            // A missing key yields null on the next step and ends traversal here, so
            // get(["a","b"]) on {"a": 5} gives null rather than failing.
            return null;
        }

        // traverse
        Map<String, Object> config = (Map<String, Object>) value;
        return get(config.get(keys[idx]), idx + 1, keys);
    }

}
