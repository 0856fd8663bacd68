/*
 * Parses a YAML string with SnakeYAML into a map with String keys and hands that map to
 * ConfigStore through getConfig, which returns the same map on every call. The constructor rejects
 * a null string, turns SnakeYAML parse errors into ConfigStoreException, and requires the document
 * root to be a map; a document that loads to null leaves the map empty. Each top-level value
 * passes through normalizeValue, which recurses into nested maps and lists so that every whole
 * number becomes Long and every decimal number becomes Double.
 */
package io.embrace.android.gradle.swazzler.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * YAML configuration source.
 */
public class YamlConfigStoreSource implements IConfigStoreSource {

    /**
     * YAML configuration.
     */
    final Map<String, Object> config;

    /**
     * Constructs a {@link YamlConfigStoreSource} from the provided YAML string.
     *
     * @param yaml yaml string
     */
    public YamlConfigStoreSource(String yaml) throws ConfigStoreException {
        // Null input raises the unchecked IllegalArgumentException, not the declared
        // ConfigStoreException.
        if (yaml == null) {
            throw new IllegalArgumentException("YAML string is null");
        }

        // The map is created before parsing so a document that loads to null still gives getConfig
        // an empty, non-null map.
        config = new HashMap<>();

        // parse config using snakeyaml
        Object rootObj = null;

        try {
            rootObj = new Yaml().load(yaml);
        }
        catch (YAMLException e) {
            // The SnakeYAML error is kept as the cause.
            throw new ConfigStoreException("Encountered error while parsing YAML", e);
        }

        if (rootObj != null) {
            if (!(rootObj instanceof Map)) {
                // A root that is a scalar or a list, such as "- a", fails here because ConfigStore
                // lookups walk maps by key.
                throw new ConfigStoreException("Provided YAML string is not a root-level map");
            }

            Map<Object, Object> root = (Map<Object, Object>) rootObj;

            for (Object key : root.keySet()) {
                // Keys must be strings; a key that SnakeYAML parses as another type, such as 1,
                // makes this cast throw ClassCastException.
                config.put((String) key, normalizeValue(root.get(key)));
            }
        }
    }

    @Override
    public Map<String, Object> getConfig() {
        return config;
    }

    /**
     * Re-parses a YAML parsed value, converting {@link Integer}s/{@link Long}s to {@link Long}s
     * and {@link Float}s/{@link Double}s to {@link Double}s.
     *
     * @param value value
     * @return normalized value
     */
    static Object normalizeValue(Object value) {
        // longs
        if (value instanceof Integer || value instanceof Long) {
            // For example, 5 (Integer) and 5000000000 (Long) both come back as Long.
            return new Long(((Number) value).longValue());
        }

        // strings and booleans
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }

        // doubles
        if (value instanceof Float || value instanceof Double) {
            return new Double(((Number) value).doubleValue());
        }

        // collections
        if (value instanceof Map) {
            // Nested maps are rebuilt as new HashMaps with String keys, using the same cast rule
            // as the root.
            Map<String, Object> object = new HashMap<>();
            Map<Object, Object> map = (Map<Object, Object>) value;

            for (Object key : map.keySet()) {
                object.put((String) key, normalizeValue(map.get(key)));
            }

            return object;
        }

        if (value instanceof List) {
            List<Object> array = new ArrayList<>();
            List<Object> list = (List<Object>) value;

            for (Object element : list) {
                array.add(normalizeValue(element));
            }

            return array;
        }

        // null
        if (value == null) {
            return null;
        }

        // Types not handled above reach this line, for example a timestamp that SnakeYAML loads as
        // a Date, and the exception leaves the constructor unwrapped.
        throw new IllegalArgumentException("Could not parse value: " + value.toString());
    }

}
