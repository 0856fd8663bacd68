package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.constant.JavaConstants;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;

/**
 * Swazzles one class file.
 */
@SuppressWarnings("PMD.DataflowAnomalyAnalysis")
public class SwazzleExecutor {

    /**
     * Instance of the compiler context.
     */
    final Context context;

    /**
     * Instance of the classpool we use for CtClass resolution.
     */
    final ClassPool classPool;

    /**
     * Instance of the Swazzler we use to perform the swazzling.
     */
    final Swazzler swazzler;

    /**
     * Constructor.
     *
     * @param context   The compiler context instance.
     * @param classPool The class pool instance.
     * @param swazzler  The swazzler instance.
     */
    public SwazzleExecutor(Context context, ClassPool classPool, Swazzler swazzler) {
        if (classPool == null) {
            throw new IllegalArgumentException("Class pool instance is null.");
        }
        if (swazzler == null) {
            throw new IllegalArgumentException("Swazzler instance is null.");
        }
        this.context = context;
        this.classPool = classPool;
        this.swazzler = swazzler;
    }

    /**
     * Swazzles a {@code .class} file and writes the resulting class into the provided output directory.
     *
     * @param classFile Class file.
     * @param outputDir Output directory.
     * @throws SwazzlerException Exception.
     */
    public void swazzleFile(File classFile, File outputDir) throws SwazzlerException {
        swazzleFile(classFile, outputDir, null);
    }

    /**
     * Swazzles a {@code .class} file and writes the resulting class into the provided output directory.
     * The class is recorded as swazzled or unswazzled for the given artifact.
     *
     * @param classFile Class file.
     * @param outputDir Output directory.
     * @param artifact  Artifact the class belongs to, may be null.
     * @throws SwazzlerException Exception.
     */
    public void swazzleFile(
        File classFile,
        File outputDir,
        String artifact)
        throws SwazzlerException {

        if (outputDir == null) {
            throw new IllegalArgumentException("Destination directory is null.");
        }

        if (classFile == null) {
            throw new IllegalArgumentException("Class file is null.");
        }

        if (!outputDir.exists()) {
            throw new IllegalArgumentException("Destination directory does not exist: " + outputDir.getPath());
        }

        if (!classFile.exists()) {
            throw new SwazzlerException("Input file does not exist: " + classFile);
        }

        if (!classFile.getName().endsWith(JavaConstants.FILE_EXTENSION_CLASS)) {
            throw new SwazzlerException("Input file is not a Java class file: " + classFile);
        }

        // Load the class from the file.
        try {
            CtClass clazz;
            // The stream is closed before any swazzling starts, so the file handle is released
            // even if a later step throws.
            try (InputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(classFile)))) {
                clazz = classPool.makeClass(in);
            }

            if (clazz == null) {
                throw new SwazzlerException("Class could not be loaded from file: " + classFile.getPath());
            }

            List<ClassDirective> classSwazzleDirectives = swazzler.getClassDirectives(clazz);
            List<InterfaceDirective> interfaceSwazzleDirectives = swazzler.getInterfaceDirectives(clazz);

            // Apply class or interface swazzle directives, if found.
            if (classSwazzleDirectives.isEmpty() && interfaceSwazzleDirectives.isEmpty()) {
                // Classes with no matching directive are still written to the output directory
                // unchanged; only the rules builder records them as unswazzled, keyed by the
                // possibly null artifact.
                context.getSmartSwazzlingRulesBuilder()
                    .addUnswazzledClass(artifact, clazz.getName());
            } else {

                // The class may be frozen by the pool after loading; it must be defrosted before
                // fields and methods can be added.
                clazz.defrost();
                // The class id field and its getter are added once per class, before any directive
                // runs, because the inject checks inserted into swazzled methods call
                // $_getClassId() and read $_classId.
                swazzler.onPreSwazzleClass(clazz);

                // Class directives run before interface directives, and each one edits the same
                // CtClass in place, so a later directive sees the fields and renamed methods left
                // by earlier ones.
                for (ClassDirective swazzleClass : classSwazzleDirectives) {
                    swazzler.swazzleClass(clazz, swazzleClass);
                }
                for (InterfaceDirective swazzleInterface : interfaceSwazzleDirectives) {
                    swazzler.swazzleClass(clazz, swazzleInterface);
                }
                context.getSmartSwazzlingRulesBuilder()
                    .addSwazzledClass(artifact, clazz.getName());
            }
            clazz.writeFile(outputDir.getPath());

        } catch (Exception e) {
            // Every failure, including the SwazzlerException thrown above for a null class, is
            // wrapped again, so callers always see a SwazzlerException with the cause attached.
            throw new SwazzlerException("An exception was thrown while swazzling the class.", e);
        }

    }

}
