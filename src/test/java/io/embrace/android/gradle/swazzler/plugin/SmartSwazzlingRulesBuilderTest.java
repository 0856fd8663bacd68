/*
 * Checks the rules that record which classes of each jar were swazzled. The rules are saved to
 * embrace-swazzling-rules.json in the project directory and read back by a fresh context, and the
 * file can then be deleted. A jar whose recorded classes were all unswazzled is skipped whole.
 * Unknown jars and classes are not skipped, and a rules file that fails to parse skips nothing.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.Contexts;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmartSwazzlingRulesBuilderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void jarsWithoutSwazzledClassesCollapseToTheWildcard() throws Exception {
        File projectDir = temp.getRoot();
        SmartSwazzlingRulesBuilder builder = Contexts.newContext(projectDir).getSmartSwazzlingRulesBuilder();
        builder.addUnswazzledClass("lib", "a.A");
        builder.addUnswazzledClass("lib", "a.B");
        builder.addUnswazzledClass("app", "b.Plain");
        builder.addSwazzledClass("app", "b.Activity");
        // A null jar name is accepted when recording a class.
        builder.addUnswazzledClass(null, "c.Project");
        builder.saveSwazzlingRules();

        // A second context loads the saved file, so the assertions see what survived saving, not
        // what the first builder holds in memory.
        SmartSwazzlingRulesBuilder rules = Contexts.newContext(projectDir).getSmartSwazzlingRulesBuilder();
        // The rules file is closed once it is read.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("embrace-swazzling-rules.json"));
        }
        // lib recorded only unswazzled classes, so the whole jar is skipped. app mixes b.Plain and
        // b.Activity, so it is judged class by class.
        assertTrue(rules.shouldSkipJar("lib"));
        assertFalse(rules.shouldSkipJar("app"));
        assertFalse(rules.shouldSkipJar("other"));
        assertTrue(rules.shouldSkipClass("app", "b.Plain"));
        assertFalse(rules.shouldSkipClass("app", "b.Activity"));
        assertFalse(rules.shouldSkipClass("other", "b.Plain"));

        rules.deleteSwazzlingRulesFile();
        assertFalse(new File(projectDir, "embrace-swazzling-rules.json").exists());
        // Once the file is deleted, the loaded rules no longer skip anything either.
        assertFalse(rules.shouldSkipJar("lib"));
    }

    @Test
    public void aBrokenRulesFileSkipsNothing() throws Exception {
        // The JSON is cut off inside an array, so parsing it fails.
        Files.write(new File(temp.getRoot(), "embrace-swazzling-rules.json").toPath(), "{\"lib\": [".getBytes());

        SmartSwazzlingRulesBuilder rules = Contexts.newContext(temp.getRoot()).getSmartSwazzlingRulesBuilder();

        assertFalse(rules.shouldSkipJar("lib"));
        assertEquals(false, rules.shouldSkipClass("lib", "a.A"));
    }
}
