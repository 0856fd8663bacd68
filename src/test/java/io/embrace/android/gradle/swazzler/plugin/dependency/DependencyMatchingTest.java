/*
 * Checks which dependencies make the plugin add its OkHttp3 or Volley library. Each case builds a
 * dependency object from a notation string with a test Gradle project. The cases fix the
 * thresholds: okhttp from 3.3.0, retrofit from 2.1.0, and react-native at any stated version.
 * Volley matches only under its own group and name.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import static org.junit.Assert.assertEquals;

import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Test;

public class DependencyMatchingTest {

    /**
     * ProjectBuilder makes an in-memory project, so dependencies.create parses each notation as a
     * build script would.
     */
    private final DependencyHandler dependencies = ProjectBuilder.builder().build().getDependencies();

    private void assertOkHttp3Library(boolean expected, String notation) {
        // The notation doubles as the failure message, so a failing case names itself.
        assertEquals(notation, expected,
                OkHttp3DependencyResolver.shouldAddEmbraceOkHttp3Library(dependencies.create(notation)));
    }

    @Test
    public void okHttp3LibraryIsAddedForSupportedVersions() {
        assertOkHttp3Library(false, "com.squareup.okhttp3:okhttp:3.2.0");
        // A bare major version of 2 lies below 3.3.0 and is refused.
        assertOkHttp3Library(false, "com.squareup.okhttp3:okhttp:2");
        assertOkHttp3Library(true, "com.squareup.okhttp3:okhttp:3.3.0");
        // 3.10.0 is accepted although it sorts before 3.3.0 as text, so versions must be compared
        // part by part as numbers.
        assertOkHttp3Library(true, "com.squareup.okhttp3:okhttp:3.10.0");
        assertOkHttp3Library(true, "com.squareup.okhttp3:okhttp:4.0.0");
        // okhttp-ws has the same group but is a different artifact, so it does not match.
        assertOkHttp3Library(false, "com.squareup.okhttp3:okhttp-ws:3.4.0");
        assertOkHttp3Library(false, "com.squareup.retrofit2:retrofit:2.0.2");
        assertOkHttp3Library(false, "com.squareup.retrofit2:retrofit:1.9.0");
        assertOkHttp3Library(true, "com.squareup.retrofit2:retrofit:2.1.0");
        assertOkHttp3Library(true, "com.squareup.retrofit2:retrofit:2.10.0");
        assertOkHttp3Library(true, "com.facebook.react:react-native:0.1.0");
        // Without a version, react-native is not matched, unlike Volley below.
        assertOkHttp3Library(false, "com.facebook.react:react-native");
    }

    @Test
    public void volleyLibraryIsAddedForAnyVolley() {
        assertEquals(true, VolleyDependencyResolver.shouldAddEmbraceVolleyLibrary(
                dependencies.create("com.android.volley:volley:1.1.0")));
        // Volley matches on group and name even without a version. The fork under another group
        // and name does not.
        assertEquals(true, VolleyDependencyResolver.shouldAddEmbraceVolleyLibrary(
                dependencies.create("com.android.volley:volley")));
        assertEquals(false, VolleyDependencyResolver.shouldAddEmbraceVolleyLibrary(
                dependencies.create("com.mcxiaoke.volley:library:1.0.19")));
    }
}
