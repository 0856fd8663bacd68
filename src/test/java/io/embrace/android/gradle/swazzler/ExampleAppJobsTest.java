package io.embrace.android.gradle.swazzler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlFileConfigStoreSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.Modifier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test for each job of the plugin, through a real build of a copy of example/.
 */
public class ExampleAppJobsTest {

    private static Process symbolStore;

    @BeforeClass
    public static void startSymbolStore() throws Exception {
        symbolStore = ExampleApp.startSymbolStore();
    }

    @AfterClass
    public static void stop() throws Exception {
        symbolStore.destroy();
        symbolStore.waitFor();
        ExampleApp.stopDaemons();
    }

    private static Map<String, Object> json(String text) {
        return new Gson().fromJson(text, new TypeToken<Map<String, Object>>(){}.getType());
    }

    private static CtClass swazzledActivity(ExampleApp app, String variant) throws Exception {
        File[] folders = app.file("build/intermediates/transforms/swazzle/" + variant + "/folders/1/1").listFiles();
        assertEquals(1, folders.length);
        try (InputStream in = new FileInputStream(new File(folders[0], "io/embrace/example/MainActivity.class"))) {
            return new ClassPool().makeClass(in);
        }
    }

    @Test
    public void applyRegistersTheTasksAndNeedsTheAndroidPlugin() throws Exception {
        ExampleApp app = ExampleApp.copy("apply");
        assertTrue(app.output, app.run("tasks", "--all"));
        for (String task : new String[] {"injectEmbraceResources", "uploadEmbraceProguardArtifact",
                "cleanEmbraceProjectFor", "cleanEmbraceSwazzlingRulesFor", "generateEmbraceSwazzlingRulesFor"}) {
            assertTrue(task, app.output.contains(task + "Release"));
        }

        app.edit("apply plugin: 'com.android.application'", "");
        assertFalse(app.run("tasks"));
        assertTrue(app.output, app.output.contains("An exception was thrown while establishing the swazzler process."));
    }

    @Test
    public void swazzleRewritesTheActivity() throws Exception {
        ExampleApp app = ExampleApp.copy("swazzle");
        assertTrue(app.output, app.run("transformClassesWithSwazzleForDebug"));

        String suffix = (String) new ConfigStore(new YamlFileConfigStoreSource(
                new File(ExampleApp.ROOT, "src/main/resources/config/default.yaml").getPath())).get("swazzler", "method-suffix");
        CtClass activity = swazzledActivity(app, "debug");
        assertNotNull(activity.getDeclaredField("$_classId"));
        assertNotNull(activity.getDeclaredMethod("$_getClassId"));
        assertTrue(Modifier.isPrivate(activity.getDeclaredMethod("onCreate" + suffix + "0").getModifiers()));
        assertTrue(Modifier.isProtected(activity.getDeclaredMethod("onCreate").getModifiers()));
    }

    @Test
    public void buildInfoIsInjectedIntoTheAssets() throws Exception {
        ExampleApp app = ExampleApp.copy("build-info");
        assertTrue(app.output, app.run("assembleDebug"));

        String text = app.read("build/intermediates/assets/debug/build-info.json");
        Map<String, Object> buildInfo = json(text);
        assertEquals(ExampleApp.APP_ID, buildInfo.get("app-id"));
        assertEquals("debug", buildInfo.get("build-type"));
        assertEquals("", buildInfo.get("build-flavor"));
        UUID.fromString((String) buildInfo.get("build-id"));
        assertEquals(json("{\"default-capture-limit\": 100, \"domains\": "
                + "[{\"domain-name\": \"api.example.com\", \"domain-limit\": 20}]}"), buildInfo.get("network-config"));
        assertEquals(json("{\"max-session-seconds\": 300}"), buildInfo.get("session-config"));
        try (ZipFile apk = new ZipFile(app.file("build/outputs/apk/example-debug.apk"))) {
            assertNotNull(apk.getEntry("assets/build-info.json"));
        }

        app.edit("maxSessionSeconds = 300", "maxSessionSeconds = 59");
        assertFalse(app.run("assembleDebug"));
        assertTrue(app.output, app.output.contains("SessionMaxSeconds cannot be shorter than 60 seconds."));
    }

    @Test
    public void theMappingIsUploadedToTheSymbolStore() throws Exception {
        ExampleApp app = ExampleApp.copy("mapping-upload");
        assertTrue(app.output, app.run("assembleRelease"));

        String buildId = (String) json(app.read("build/intermediates/assets/release/build-info.json")).get("build-id");
        File stored = new File(ExampleApp.SYMBOL_STORE, "mappings/" + ExampleApp.APP_ID + "/" + buildId + "/mapping.txt");
        assertTrue(app.output, stored.exists());
        assertArrayEquals(Files.readAllBytes(app.file("build/outputs/mapping/release/mapping.txt").toPath()),
                Files.readAllBytes(stored.toPath()));

        app.edit(ExampleApp.API_TOKEN, "wrong");
        assertFalse(app.run("assembleRelease"));
        assertTrue(app.output, app.output.contains(
                "The Embrace API token (wrong) is invalid for the App ID (" + ExampleApp.APP_ID + ")."));
    }

    @Test
    public void theSdkLibrariesAreAddedToTheDependencies() throws Exception {
        ExampleApp app = ExampleApp.copy("dependencies");
        Files.write(app.file("build.gradle").toPath(), ("\ntask compileFiles { doLast { "
                + "configurations.compile.each { println 'compile file: ' + it.name } } }\n").getBytes(), java.nio.file.StandardOpenOption.APPEND);
        assertTrue(app.output, app.run("dependencies", "--configuration", "compile", "compileFiles"));
        assertTrue(app.output, app.output.contains("io.embrace:core:1.0.0"));
        assertTrue(app.output, app.output.contains("compile file: core-1.0.0-sources.jar"));
        assertTrue(app.output, app.output.contains("compile file: core-1.0.0-javadoc.jar"));
        assertTrue(app.output, app.output.contains("io.embrace:okhttp3:1.0.0"));
        assertFalse(app.output, app.output.contains("io.embrace:volley"));

        app.edit("compile 'com.squareup.okhttp3:okhttp:3.12.13'", "");
        assertTrue(app.output, app.run("dependencies", "--configuration", "compile"));
        assertTrue(app.output, app.output.contains("io.embrace:core:1.0.0"));
        assertFalse(app.output, app.output.contains("io.embrace:okhttp3"));
    }

    @Test
    public void smartRulesSkipTheJarsThatNothingSwazzled() throws Exception {
        ExampleApp app = ExampleApp.copy("smart-rules");
        assertTrue(app.output, app.run("generateEmbraceSwazzlingRulesForDebug"));

        Map<String, Object> rules = json(app.read("embrace-swazzling-rules.json"));
        assertTrue(rules.toString(), rules.size() >= 2);
        for (Map.Entry<String, Object> rule : rules.entrySet()) {
            assertEquals(rule.getKey(), Collections.singletonList("*"), rule.getValue());
        }

        // The next build copies those jars unchanged (the swazzler's repacking drops the manifest).
        assertTrue(app.output, app.run("clean", "assembleDebug"));
        for (String jar : rules.keySet()) {
            try (JarFile copied = new JarFile(app.file("build/intermediates/transforms/swazzle/debug/jars/1/10/" + jar + ".jar"))) {
                assertNotNull(jar, copied.getManifest());
            }
        }
        assertNotNull(swazzledActivity(app, "debug").getDeclaredField("$_classId"));

        assertTrue(app.output, app.run("cleanEmbraceSwazzlingRulesForDebug"));
        assertFalse(app.file("embrace-swazzling-rules.json").exists());
    }

    @Test
    public void failuresAreReportedToSentryOutsideDebugMode() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        HttpServer sentry = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sentry.createContext("/api/1/store/", exchange -> {
            try (InputStream in = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
                events.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        sentry.start();
        try {
            ExampleApp app = ExampleApp.copy("error-reports").edit("maxSessionSeconds = 300", "maxSessionSeconds = 59");
            String dsn = "http://public:secret@127.0.0.1:" + sentry.getAddress().getPort() + "/1";

            assertFalse(app.run(Collections.singletonMap("SENTRY_DSN", dsn), "assembleDebug"));
            for (int i = 0; i < 30 && events.isEmpty(); i++) {
                Thread.sleep(500);
            }
            assertEquals(1, events.size());
            assertTrue(events.get(0), events.get(0).contains("SessionMaxSeconds cannot be shorter than 60 seconds."));
            assertTrue(events.get(0), events.get(0).contains("\"app-id\":\"" + ExampleApp.APP_ID + "\""));

            events.clear();
            Map<String, String> debug = new java.util.HashMap<>(Collections.singletonMap("SENTRY_DSN", dsn));
            debug.put("EMBRACE_SWAZZLER_MODE", "DEBUG");
            assertFalse(app.run(debug, "assembleDebug"));
            Thread.sleep(5000);
            assertEquals(Collections.emptyList(), events);
        } finally {
            sentry.stop(0);
        }
    }
}
