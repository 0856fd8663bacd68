/*
 * Provides a left-to-right deep merge of nested raw maps that can optionally concatenate lists and
 * union sets. It also has getIn for a lookup along a chain of keys that falls back to a default,
 * and compute-style helpers. Those helpers accept a null map as a no-op and take callbacks that
 * may throw checked exceptions.
 */
package io.embrace.android.gradle.swazzler.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MapUtils {

    /**
     * Bit flags combined with |. deepMergeMap tests each one with a bitwise AND.
     */
    private static final int FLAG_MERGE_LISTS = 1;
    private static final int FLAG_MERGE_SETS = 2;

    private MapUtils() { }

    /**
     * The flags apply at every depth: nested maps are merged with the same flags, so lists and sets
     * one level down are combined too.
     */
    public static Map deepMergeIncludingListsAndSets(Map... maps) {
        if (maps == null) {
            throw new IllegalArgumentException("Map array is null");
        }
        return deepMergeMap(Arrays.asList(maps), FLAG_MERGE_LISTS | FLAG_MERGE_SETS);
    }

    public static Map deepMerge(Map... maps) {
        if (maps == null) {
            throw new IllegalArgumentException("Map array is null");
        }
        return deepMergeMap(Arrays.asList(maps), 0);
    }

    /**
     * Later maps win. Three or more maps fold from the left, so [a, b, c] is merged as
     * merge(merge(a, b), c).
     */
    static Map deepMergeMap(List<Map> maps, int flags) {
        if (maps == null) {
            throw new IllegalArgumentException("Map list is null");
        }
        if (maps.contains(null)) {
            throw new IllegalArgumentException("Map list contains null map");
        }
        switch (maps.size()) {
            case 0: {
                /* No Maps */
                return new HashMap();
            }
            // A shallow copy: nested maps, lists and sets stay shared with the input.
            case 1: {
                /* Single Map */
                return new HashMap(maps.get(0));
            }
            case 2: {
                /* Standard case of two maps to merge */
                Map map1 = maps.get(0);
                Map map2 = maps.get(1);
                Map mergedMap = new HashMap();
                boolean mergeLists = (flags & FLAG_MERGE_LISTS) != 0;
                boolean mergeSets = (flags & FLAG_MERGE_SETS) != 0;

                /* Merge distinct keys from both maps into new map */
                Set<Object> keys = new HashSet<>();
                keys.addAll(map1.keySet());
                keys.addAll(map2.keySet());

                /* Merge values from both maps into new map */
                for (Object key : keys) {

                    if (map1.containsKey(key)) {
                        if (map2.containsKey(key)) {
                            /* Key exists in both */
                            Object value1 = map1.get(key);
                            Object value2 = map2.get(key);
                            // For example, {x: {a: 1}} and {x: {b: 2}} give {x: {a: 1, b: 2}}. {x:
                            // [1]} and {x: [2]} give [1, 2] with the list flag and [2] without it.
                            if (value1 instanceof Map && value2 instanceof Map) {
                                /* Keys from both maps are Maps, attempt to recursively merge */
                                mergedMap.put(key, deepMergeMap(Arrays.asList((Map) value1, (Map) value2), flags));
                            } else if (mergeLists && value1 instanceof List && value2 instanceof List) {
                                /* Keys from both maps are Lists, attempt to merge lists… */
                                List mergedValue = new ArrayList();
                                // List merging keeps duplicates and order; set merging below
                                // removes duplicates.
                                mergedValue.addAll((List) value1);
                                mergedValue.addAll((List) value2);
                                mergedMap.put(key, mergedValue);
                            } else if (mergeSets && value1 instanceof Set && value2 instanceof Set) {
                                /* Keys from both maps are Sets, attempt to merge sets… */
                                Set mergedValue = new HashSet();
                                mergedValue.addAll((Set) value1);
                                mergedValue.addAll((Set) value2);
                                mergedMap.put(key, mergedValue);
                            } else {
                                /* Key from second map overrides the existing key in the merged map */
                                mergedMap.put(key, value2);
                            }
                        } else {
                            /* Key only exists in first map */
                            mergedMap.put(key, map1.get(key));
                        }
                    } else {
                        /* Key only exists in second map */
                        mergedMap.put(key, map2.get(key));
                    }
                }
                return mergedMap;
            }
            default: {
                /* Recursive case */
                List<Map> mapsList = new ArrayList<>();
                // The first two maps are merged with the same flags and put back at the front,
                // which shrinks the list by one on each pass until the two-map case ends the
                // recursion.
                mapsList.add(deepMergeMap(maps.subList(0, 2), flags));
                mapsList.addAll(maps.subList(2, maps.size()));
                return deepMergeMap(mapsList, flags);
            }
        }
    }

    /**
     * For {a: {b: "x"}}, getIn(m, "d", "a", "b") returns "x", and a missing key returns "d". The
     * cast to T is unchecked, so a value of the wrong type fails at the caller, not here.
     */
    public static <T> T getIn(Map map, T defaultValue, Object... keys) {
        return getIn(map, 0, defaultValue, keys);
    }

    public static <K, V, R> R compute(Map map, K key, IRemappingBiFunction<K, V, R> remappingFunction) throws Exception{
        if (remappingFunction == null) {
            throw new IllegalArgumentException("IRemappingFunction instance is null.");
        }
        // With a null map the function is never called and null is returned. A null result removes
        // the key only when it held a non-null value.
        V oldValue = map != null ? (V) map.get(key) : null;
        R newValue = null;
        if (map != null) {
            newValue = remappingFunction.apply(key, oldValue);
            if (newValue != null) {
                map.put(key, newValue);
            } else if (oldValue != null) {
                map.remove(key);
            }
        }
        return newValue;
    }

    public static <K, R> R computeIfAbsent(Map map, K key, IRemappingFunction<K, R> remappingFunction) throws Exception {
        if (remappingFunction == null) {
            throw new IllegalArgumentException("IRemappingFunction instance is null.");
        }
        R value = null;
        // A key that maps to null counts as absent here, and the stored value is returned only
        // when it was just computed; an existing value yields null.
        if (map != null && map.get(key) == null) {
            value = remappingFunction.apply(key);
            if (value != null) {
                map.put(key, value);
            }
        }
        return value;
    }

    public static <K, V, R> R computeIfPresent(Map map, K key, IRemappingBiFunction<K, V, R> remappingFunction) throws Exception {
        if (remappingFunction == null) {
            throw new IllegalArgumentException("IRemappingBiFunction instance is null.");
        }
        R value = null;
        // Unlike computeIfAbsent, this uses containsKey, so a key that maps to null is present and
        // the function receives null. A null result removes the key.
        if (map != null && map.containsKey(key)) {
            value = remappingFunction.apply(key, (V) map.get(key));
            if (value != null) {
                map.put(key, value);
            } else {
                map.remove(key);
            }
        }
        return value;
    }

    /**
     * Read-only: the map is never changed, and the result is just the function's return value.
     */
    public static <K, R> R executeIfAbsent(Map map, K key, IRemappingFunction<K, R> remappingFunction) throws Exception {
        if (remappingFunction == null) {
            throw new IllegalArgumentException("IRemappingBiFunction instance is null.");
        }
        if (map != null && !map.containsKey(key)) {
            return remappingFunction.apply(key);
        }
        return null;
    }

    /**
     * The function runs only when the key is present, even if it maps to null. The map is left
     * unchanged.
     */
    public static <K, V, R> R executeIfPresent(Map map, K key, IRemappingBiFunction<K, V, R> remappingFunction) throws Exception {
        if (remappingFunction == null) {
            throw new IllegalArgumentException("IRemappingBiFunction instance is null.");
        }
        if (map != null && map.containsKey(key)) {
            return remappingFunction.apply(key, (V) map.get(key));
        }
        return null;
    }

    static <T> T getIn(Map map, int index, T defaultValue, Object... keys) {
        // With no keys there is nothing to look up, so the default is returned.
        if (keys.length == 0) {
            return defaultValue;
        }
        try {
            Object key = keys[index];
            if (!map.containsKey(key)) {
                return defaultValue;
            }
            Object value = map.get(key);
            // An intermediate value that is not a Map, or is null, throws ClassCastException or
            // NullPointerException. The catch below turns that into the default.
            return (index < keys.length - 1) ? getIn((Map) value, index + 1, defaultValue, keys) : (T) value;
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Mirrors java.util.function.Function but may throw checked exceptions, which the compute
     * helpers pass through.
     */
    public interface IRemappingFunction<T, R> {
        R apply(T t) throws Exception;
    }

    public interface IRemappingBiFunction<T, U, R> {
        R apply(T t, U u) throws Exception;
    }

}
