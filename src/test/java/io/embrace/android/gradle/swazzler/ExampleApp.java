package io.embrace.android.gradle.swazzler;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A copy of example/ pointed at the stand-ins, built by a gradle subprocess. All copies share one
 * daemon in their own Gradle user home; a build that needs its own environment runs without it.
 */
final class ExampleApp {

    static final File ROOT = new File(System.getProperty("user.dir"));
    static final File WORK = new File(ROOT, "build/example-app-tests");
    static final File GRADLE_HOME = new File(WORK, "gradle-home");
    static final File SYMBOL_STORE = new File(WORK, "symbol-store");
    static final String APP_ID = "exmpl";
    static final String API_TOKEN = "0123456789abcdef0123456789abcdef";

    final File dir;
    String output;

    private ExampleApp(File dir) {
        this.dir = dir;
    }

    static ExampleApp copy(String name) throws IOException {
        File dir = new File(WORK, name);
        if (dir.exists()) {
            io.embrace.android.gradle.swazzler.util.FileUtils.removeDirectory(dir);
        }
        Path example = new File(ROOT, "example").toPath();
        for (String part : new String[] {"src", "build.gradle", "settings.gradle", "proguard-rules.pro"}) {
            try (Stream<Path> paths = Files.walk(example.resolve(part))) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path target = dir.toPath().resolve(example.relativize(path));
                    Files.createDirectories(target.getParent());
                    Files.copy(path, target);
                }
            }
        }
        write(new File(dir, "local.properties"), "sdk.dir=" + new File(ROOT, "build/android-sdk") + "\n");
        write(new File(dir, "gradle.properties"),
                "swazzlerRepo=" + new File(ROOT, "build/repo") + "\n"
                + "embraceRepo=" + new File(ROOT, "stubs/maven-repo") + "\n"
                + "org.gradle.jvmargs=-Djavax.net.ssl.trustStore=" + new File(SYMBOL_STORE, "truststore.p12")
                + " -Djavax.net.ssl.trustStorePassword=changeit\n");
        return new ExampleApp(dir);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    File file(String path) {
        return new File(dir, path);
    }

    String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces a piece of the copy's build.gradle.
     */
    ExampleApp edit(String from, String to) throws IOException {
        String buildFile = read("build.gradle");
        assertTrue("build.gradle lacks: " + from, buildFile.contains(from));
        write(file("build.gradle"), buildFile.replace(from, to));
        return this;
    }

    /**
     * Runs gradle with the given arguments; with an environment, in a daemon of its own that
     * takes it. Returns whether the build succeeded; its output is kept in {@link #output}.
     */
    boolean run(Map<String, String> env, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                "gradle", "--gradle-user-home", GRADLE_HOME.getPath(), "--stacktrace"));
        if (env != null) {
            command.add("--no-daemon");
        }
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        builder.environment().remove("SENTRY_DSN");
        builder.environment().remove("EMBRACE_SWAZZLER_MODE");
        if (env != null) {
            builder.environment().putAll(env);
        }
        File log = file("build-" + System.nanoTime() + ".log");
        int exitCode = builder.redirectOutput(log).start().waitFor();
        output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return exitCode == 0;
    }

    boolean run(String... args) throws IOException, InterruptedException {
        return run(null, args);
    }

    /**
     * Starts the stand-in symbol store, which knows the example's app id and token.
     */
    static Process startSymbolStore() throws IOException, InterruptedException {
        WORK.mkdirs();
        Process store = new ProcessBuilder("bash", "stubs/symbol-store.sh", SYMBOL_STORE.getPath(), APP_ID + "=" + API_TOKEN)
                .directory(ROOT).redirectErrorStream(true)
                .redirectOutput(new File(WORK, "symbol-store.log")).start();
        for (int i = 0; i < 60 && !new String(Files.readAllBytes(new File(WORK, "symbol-store.log").toPath())).contains("listening"); i++) {
            assertTrue("The symbol store stopped.", store.isAlive());
            Thread.sleep(1000);
        }
        return store;
    }

    static void stopDaemons() throws IOException, InterruptedException {
        new ProcessBuilder("gradle", "--gradle-user-home", GRADLE_HOME.getPath(), "--stop").inheritIO().start().waitFor();
    }
}
