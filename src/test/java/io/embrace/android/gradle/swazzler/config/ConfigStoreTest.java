/*
 * Checks how configuration is loaded from YAML. Several sources are deep-merged into one store,
 * and later sources win. A lookup path either fails with that path in the message or returns null.
 * YAML numbers are widened to Long and Double. YAML that is not a map, fails to parse, or holds a
 * date is refused.
 */
package io.embrace.android.gradle.swazzler.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class ConfigStoreTest {

    @Test
    public void laterSourcesAreDeepMergedOverEarlierOnes() {
        // A null source sits between the two YAML sources and is accepted. The third source still
        // overrides the first.
        ConfigStore store = new ConfigStore(
                new YamlConfigStoreSource("a:\n  b: 1\n  c: one\nd: [1, 2]"),
                null,
                new YamlConfigStoreSource("a:\n  c: two\n  e: true\nd: [3]"));

        // Key b appears only in the first source, so it survives the merge of map a. Key c is
        // replaced by the later "two", and e is added.
        assertEquals(1L, store.get("a", "b"));
        assertEquals("two", store.get("a", "c"));
        assertEquals(true, store.get("a", "e"));
        // Lists are not merged element by element. The later [3] replaces [1, 2] whole, giving [3]
        // rather than [1, 2, 3] or [3, 2].
        assertEquals(Arrays.asList(3L), store.get("d"));
    }

    @Test
    public void lookupOfAMissingPathFails() {
        ConfigStore store = new ConfigStore(new YamlConfigStoreSource("a:\n  b: 5\nn: null"));

        // Where get throws, getNullable gives null: for a path that descends into the number 5,
        // and for no keys at all.
        assertNull(store.getNullable("a", "b", "c"));
        assertNull(store.getNullable());
        // Three failing paths: a key missing under a, a key whose value is an explicit YAML null,
        // and a path that goes on past a leaf value.
        for (String[] keys : new String[][] {{"a", "x"}, {"n"}, {"a", "b", "c"}}) {
            try {
                store.get(keys);
                fail("No failure for " + Arrays.toString(keys));
            } catch (ConfigStoreException e) {
                // The message must name the path as Arrays.toString prints it, for example "[a,
                // x]".
                assertTrue(e.getMessage().contains(Arrays.toString(keys)));
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void yamlValuesAreNormalised() {
        Map<String, Object> config = new YamlConfigStoreSource(
                "int: 42\nfloat: 1.5\nmap:\n  list: [1, 2.5, x, {k: 7}]\n").getConfig();

        // Integers come back as Long and floats as Double, also inside lists and inside maps
        // nested in lists.
        assertEquals(42L, config.get("int"));
        assertEquals(1.5d, config.get("float"));
        Map<String, Object> map = (Map<String, Object>) config.get("map");
        assertEquals(Arrays.asList(1L, 2.5d, "x", java.util.Collections.singletonMap("k", 7L)), map.get("list"));
        // Empty YAML text yields an empty map, not null and not a failure.
        assertTrue(new YamlConfigStoreSource("").getConfig().isEmpty());
    }

    @Test
    public void yamlThatIsNotAMapOrCannotBeParsedIsRefused() {
        // A top-level sequence, an unclosed flow list and a plain scalar are each rejected with
        // ConfigStoreException.
        for (String yaml : new String[] {"- a\n- b", "a: [1, 2", "just text"}) {
            try {
                new YamlConfigStoreSource(yaml);
                fail("No failure for " + yaml);
            } catch (ConfigStoreException expected) {
                // expected
            }
        }
        // A date is valid YAML, yet it is refused with IllegalArgumentException rather than
        // ConfigStoreException.
        try {
            new YamlConfigStoreSource("when: 2020-01-01");
            fail("A date was accepted.");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }
}
