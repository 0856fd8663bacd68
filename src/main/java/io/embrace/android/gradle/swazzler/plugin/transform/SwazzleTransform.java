package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.constant.JavaConstants;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.JarUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javassist.ClassPool;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Android transform that swazzles the classes of the project, its sub-projects and its external
 * libraries with the directives of the swazzle manifest.
 */
public final class SwazzleTransform extends Transform {

    private static final Logger logger = Logger.newLogger(SwazzleTransform.class);

    private final Context context;
    private final BaseExtension androidExtension;

    public SwazzleTransform(Context context, BaseExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android extension is null.");
        this.context = context;
        this.androidExtension = androidExtension;
    }

    @Override
    public String getName() {
        return "swazzle";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return Collections.singleton(QualifiedContent.DefaultContentType.CLASSES);
    }

    /**
     * Libraries are included because a class directive matches a class through any of its
     * superclasses.
     */
    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        return EnumSet.of(
                QualifiedContent.Scope.PROJECT,
                QualifiedContent.Scope.SUB_PROJECTS,
                QualifiedContent.Scope.EXTERNAL_LIBRARIES);
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation) throws TransformException, InterruptedException, IOException {
        try {
            TransformOutputProvider outputProvider = invocation.getOutputProvider();
            outputProvider.deleteAll();

            // One pool holds the boot classpath and every input, so superclasses can be walked.
            ClassPool classPool = new ClassPool();
            for (File file : androidExtension.getBootClasspath()) {
                classPool.appendClassPath(file.getAbsolutePath());
            }
            for (TransformInput input : invocation.getInputs()) {
                for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                    classPool.appendClassPath(directoryInput.getFile().getAbsolutePath());
                }
                for (JarInput jarInput : input.getJarInputs()) {
                    classPool.appendClassPath(jarInput.getFile().getAbsolutePath());
                }
            }
            SwazzleExecutor executor = new SwazzleExecutor(context, classPool, new Swazzler(context, classPool));

            for (TransformInput input : invocation.getInputs()) {
                for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                    File outputDir = outputProvider.getContentLocation(directoryInput.getName(),
                            directoryInput.getContentTypes(), directoryInput.getScopes(), Format.DIRECTORY);
                    swazzleDirectory(executor, directoryInput.getFile(), outputDir, null);
                }
                for (JarInput jarInput : input.getJarInputs()) {
                    File outputJar = outputProvider.getContentLocation(jarInput.getName(),
                            jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
                    swazzleJar(executor, jarInput, outputJar, invocation.getContext().getTemporaryDir());
                }
            }
        } catch (Exception e) {
            Sentry.newInstance(context).sendException(e);
            throw new TransformException(e);
        }
    }

    /**
     * Jars that the smart swazzling rules skip whole are copied unchanged; any other jar is
     * extracted, swazzled and packed again.
     */
    private void swazzleJar(SwazzleExecutor executor, JarInput jarInput, File outputJar, File temporaryDir)
            throws IOException {
        String key = jarInput.getName();
        if (context.getSmartSwazzlingRulesBuilder().shouldSkipJar(key)) {
            logger.debug("Skipping swazzling of jar: " + key);
            copy(jarInput.getFile(), outputJar);
            return;
        }
        File workDir = new File(temporaryDir, FileUtils.normalizeFileName(key));
        File extractedDir = new File(workDir, "extracted");
        File swazzledDir = new File(workDir, "swazzled");
        extractedDir.mkdirs();
        try {
            JarUtils.extractJarFileToDirectory(jarInput.getFile(), extractedDir);
            swazzleDirectory(executor, extractedDir, swazzledDir, key);
            outputJar.getParentFile().mkdirs();
            JarUtils.createJarFileFromDirectory(outputJar, swazzledDir);
        } finally {
            FileUtils.removeDirectory(workDir);
        }
    }

    /**
     * Class files go through the executor, unless the rules skip them for the artifact; every
     * other file is copied to the same relative path.
     */
    private void swazzleDirectory(SwazzleExecutor executor, File inputDir, File outputDir, String artifact)
            throws IOException {
        outputDir.mkdirs();
        for (File file : FileUtils.getAllFilesInDirectory(inputDir)) {
            String relativePath = inputDir.toPath().relativize(file.toPath()).toString().replace('\\', '/');
            String className = StringUtils.removeEnd(relativePath, JavaConstants.FILE_EXTENSION_CLASS).replace('/', '.');
            if (relativePath.endsWith(JavaConstants.FILE_EXTENSION_CLASS)
                    && !context.getSmartSwazzlingRulesBuilder().shouldSkipClass(artifact, className)) {
                executor.swazzleFile(file, outputDir, artifact);
            } else {
                copy(file, new File(outputDir, relativePath));
            }
        }
    }

    private static void copy(File source, File destination) throws IOException {
        destination.getParentFile().mkdirs();
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
