package io.embrace.android.gradle.swazzler.plugin;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Smart Swazzling configuration persistence class.
 */
public class SmartSwazzlingRulesBuilder {

    /**
     * Location of the smart swazzling rules file.
     */
    private static final String SWAZZLING_RULES_PATH = "%s/embrace-swazzling-rules.json";

    /**
     * Wildcard string for json files
     */
    private static final String JAR_WILDCARD = "*";

    /**
     * Logger instance
     */
    private static final Logger logger = Logger.newLogger(SmartSwazzlingRulesBuilder.class);

    /**
     * Unswazzled items instance
     * Key is a JAR file
     * Value is a list of classes in those jar files
     */
    private TreeMap<String, TreeSet<String>> unswazzledElements;
    private TreeMap<String, TreeSet<String>> swazzledElements;

    private HashMap<String, HashSet<String>> swazzlingRules;

    private Context context;

    /**
     * Constructor
     */
    public SmartSwazzlingRulesBuilder(Context context) {
        unswazzledElements = new TreeMap<>();
        swazzledElements = new TreeMap<>();
        swazzlingRules = new HashMap<>();
        this.context = context;

        // Rules from the previous build are loaded on construction, so the skip checks reflect the
        // last saved file.
        loadSwazzlingRules();
    }

    /**
     * Saves an unswazzled element to be stored in
     * the tree hash-map
     * @param jarLocation JAR the class belongs to
     * @param className name of the class
     */
    public void addUnswazzledClass(String jarLocation, String className) {
        try {
            // Each jar gets its own sorted set on first use; TreeMap and TreeSet keep the saved
            // JSON in stable sorted order.
            if (unswazzledElements.get(jarLocation) == null) {
                unswazzledElements.put(jarLocation, new TreeSet<>());
            }
            unswazzledElements.get(jarLocation).add(className);
        } catch (Exception e) {
            // A null jar key makes the TreeMap throw; the class is then logged and dropped instead
            // of failing the build.
            logger.info("Failed adding jar to unswazzled elements since it is null.");
        }
    }

    public void addSwazzledClass(String jarLocation, String className) {
        try {
            if (swazzledElements.get(jarLocation) == null) {
                swazzledElements.put(jarLocation, new TreeSet<>());
            }

            swazzledElements.get(jarLocation).add(className);

        } catch (Exception e) {
            logger.info("Failed adding jar to unswazzled elements since it is null.");
        }
    }

    /**
     * Get the path to the smart swazzling rules file.
     * @return the path to the smart swazzling rules file
     */
    private String getSwazzlingRulesFilePath()
    {
        return String.format(
                SWAZZLING_RULES_PATH,
                this.context.getProject().getProjectDir().getAbsolutePath());
    }

    /**
     * Deletes the smart swazzling rules file.
     */
    public void deleteSwazzlingRulesFile() {
        // The rules loaded from the file no longer apply, so this build swazzles every jar.
        swazzlingRules = new HashMap<>();
        try {
            Files.delete(Paths.get(getSwazzlingRulesFilePath()));
        } catch (NoSuchFileException e) {
            logger.info("Cannot delete swazzling rules file since it does not exist.");
        } catch (IOException e) {
            logger.info("Failed deleting swazzling rules", e);
        }
    }

    /**
     * Saves unswazzled classes/JARs to the smart swazzling rules file.
     */
    public void saveSwazzlingRules() {
        // Clean up the unswazzledElements
        for (Map.Entry<String, TreeSet<String>> artifact : unswazzledElements.entrySet()) {
            // A jar with no swazzled class at all collapses to the single wildcard entry, e.g.
            // {"a.jar": ["X", "Y"]} becomes {"a.jar": ["*"]} so the whole jar can be skipped next
            // time.
            if (!swazzledElements.containsKey(artifact.getKey())) {
                artifact.getValue().clear();
                artifact.getValue().add(JAR_WILDCARD);
            }
        }

        // The rules file sits in the project directory and is overwritten on every save.
        File swazzleRulesFile = new File(getSwazzlingRulesFilePath());

        try (FileWriter fileWriter = new FileWriter(swazzleRulesFile)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            fileWriter.write(gson.toJson(unswazzledElements));
            fileWriter.flush();
        } catch (IOException e) {
            throw new SwazzlerException("Writing the swazzling rules file failed.", e);
        }
    }

    /**
     * Load swazzling rules.
     */
    private void loadSwazzlingRules() {
        try (FileReader reader = new FileReader(getSwazzlingRulesFilePath())) {
            Gson gson = new Gson();

            // An empty file makes Gson return null, which leaves the rules null; the skip checks
            // treat null as having no rules.
            swazzlingRules = gson.fromJson(reader, new TypeToken<HashMap<String, HashSet<String>>>(){}.getType());
        }
        catch (JsonIOException e)
        {
            // Malformed JSON is logged and rules stay empty, so the build goes on and swazzles
            // everything.
            logger.warn(String.format("Failed decoding Swazzling Rules File %s ; skipping step.", e));
        }
        catch (JsonSyntaxException e)
        {
            logger.warn(String.format("Failed decoding Swazzling Rules File %s ; skipping step.", e));
        }
        catch (FileNotFoundException e)
        {
            // We will just skip with no errors
            logger.info("Smart swazzling rules not found; skipping step.");
        }
        catch (IOException e)
        {
            logger.info("Failed closing the swazzling rules file.", e);
        }
    }

    /**
     * Check if the jar's swazzling rules consist only of the wildcard.  Jar should be skipped in that case.
     *
     * @return whether or not the jar should be skipped
     */
    public boolean shouldSkipJar(String jar) {
        if (swazzlingRules == null) {
            return false;
        }
        // A jar is skipped only when its rule set is exactly the wildcard; a set with the wildcard
        // plus class names does not skip.
        return
                swazzlingRules.containsKey(jar)
                && (swazzlingRules.get(jar).size() == 1)
                && (swazzlingRules.get(jar).contains(JAR_WILDCARD));
    }

    /**
     * Check if the class in the JAR is skipped in the swazzling rules.
     *
     * @return whether or not the class should be skipped
     */
    public boolean shouldSkipClass(String jar, String className) {
        if (swazzlingRules == null) {
            return false;
        }
        // Class names are matched exactly against the jar's stored set.
        return
                swazzlingRules.containsKey(jar)
                        && (swazzlingRules.get(jar).contains(className));
    }
}
