package io.embrace.android.gradle.swazzler.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.apache.commons.lang3.Validate;

/**
 * Packs a directory tree into a JAR and unpacks a JAR into an existing directory. The File
 * overloads only null-check and convert to Path before delegating. Packing walks the tree and
 * writes a directory entry before that directory's contents. Unpacking streams entries in archive
 * order and rejects any entry that would land outside the destination. Both copy data through a
 * 1024-byte buffer.
 */
public final class JarUtils {

    private JarUtils() {}

    public static void createJarFileFromDirectory(File jarFile, File srcDir) throws IOException {
        Validate.notNull(jarFile, "Destination JAR file is null.");
        Validate.notNull(srcDir, "Source directory file is null.");
        createJarFileFromDirectory(Paths.get(jarFile.getPath()), Paths.get(srcDir.getPath()));
    }

    public static void createJarFileFromDirectory(Path jarFile, Path srcDir) throws IOException {
        Validate.notNull(jarFile, "Destination JAR file is null.");
        Validate.notNull(srcDir, "Source directory file is null.");
        // The source is validated before the FileOutputStream is opened, so a bad source leaves no
        // output file behind.
        Validate.isTrue(srcDir.toFile().exists(), "Source directory does not exist: " + srcDir);
        Validate.isTrue(srcDir.toFile().isDirectory(), "Source directory is not a directory: " + srcDir);
        try (
            JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile.toFile()));
        ) {
            Files.walkFileTree(srcDir, new SimpleFileVisitor<Path>(){
                @Override
                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
                    // A directory entry is written with no data, only to record the folder in the
                    // archive.
                    JarEntry entry = getJarEntry(path);
                    if (entry != null) {
                        out.putNextEntry(entry);
                        out.closeEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                    JarEntry entry = getJarEntry(path);
                    if (entry != null) {
                        byte[] buffer = new byte[1024];
                        out.putNextEntry(entry);
                        try (
                            BufferedInputStream in = new BufferedInputStream(new FileInputStream(path.toFile()));
                        ) {
                            int len;
                            while ((len = in.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                            }
                        }
                        out.closeEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }
                JarEntry getJarEntry(Path path) {
                    // Names are relative to srcDir and use forward slashes even on Windows.
                    // Directories get a trailing slash, so src/com/a becomes "com/a/". srcDir
                    // itself relativizes to "", which becomes "/" and is skipped.
                    String relativePath = srcDir.relativize(path).toString().replace('\\', '/');
                    if (path.toFile().isDirectory() && !relativePath.endsWith("/")) {
                        relativePath = relativePath + "/";
                    }
                    return relativePath.equals("/") ? null : new JarEntry(relativePath);
                }
            });
        }
    }

    public static void extractJarFileToDirectory(File jarFile, File destDir) throws IOException {
        Validate.notNull(jarFile, "Source JAR file is null.");
        Validate.notNull(destDir, "Destination directory file is null.");
        extractJarFileToDirectory(Paths.get(jarFile.getPath()), Paths.get(destDir.getPath()));
    }

    public static void extractJarFileToDirectory(Path jarFile, Path destDir) throws IOException {
        Validate.notNull(jarFile, "Source JAR file is null.");
        Validate.notNull(destDir, "Destination directory file is null.");
        Validate.isTrue(jarFile.toFile().exists(), "Source JAR file does not exist: " + jarFile);
        Validate.isTrue(destDir.toFile().exists(), "Destination directory does not exist: " + destDir);
        Validate.isTrue(destDir.toFile().isDirectory(), "Destination directory is not a directory: " + destDir);
        byte[] buffer = new byte[1024];
        // Absolute and normalized once, so the startsWith check below compares like with like.
        Path destRoot = destDir.toAbsolutePath().normalize();
        try (
            JarInputStream in = new JarInputStream(new FileInputStream(jarFile.toFile()));
        ) {
            for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
                // Normalizing collapses ".." segments. With destRoot /out, the entry "../x"
                // resolves to /x, fails startsWith, and stops extraction with an IOException.
                Path destPath = Paths.get(destRoot.toString(), entry.getName()).normalize();
                if (!destPath.startsWith(destRoot)) {
                    throw new IOException("JAR entry resolves outside of the destination directory: " + entry.getName());
                }
                File destFile = destPath.toFile();
                if (entry.isDirectory()) {
                    destFile.mkdirs();
                } else {
                    (new File(destFile.getParent())).mkdirs();
                    try (
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
                    ) {
                        int len;
                        // JarInputStream.read returns -1 at the end of the current entry, so each
                        // loop copies exactly one entry.
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
            }
        }
    }

}
