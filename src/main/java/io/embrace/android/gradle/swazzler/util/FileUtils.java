/*
 * Stateless static helpers for files. They read classpath resources as text, list entries of the
 * JAR this class is loaded from, and collect or delete directory trees recursively. They also make
 * file names portable and test whether a path is a regular file.
 */
package io.embrace.android.gradle.swazzler.util;

import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;

public final class FileUtils {

    /**
     * Character class matching < > : " / \ | ? and *. For example, "a/b:c" normalizes to "a_b_c".
     */
    static final String FILE_NAME_ILLEGAL_CHARS_REGEX = "[<>:\"/\\\\\\|\\?\\*]";
    static final String FILE_NAME_ILLEGAL_CHARS_REPLACEMENT = "_";

    private FileUtils() {
    }

    /**
     * The path resolves relative to this class's package unless it starts with "/", as
     * Class.getResourceAsStream does. A missing resource yields a null stream, which
     * InputStreamReader rejects with a NullPointerException.
     */
    public static String readFileFromResources(String path) throws IOException {
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("Path is null or blank.");
        }
        try (
            InputStream inputStream = FileUtils.class.getResourceAsStream(path);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedInReader = new BufferedReader(inputStreamReader);
        ) {
            // Lines are decoded with the platform default charset and rejoined with "\n", so a
            // trailing newline is lost.
            return bufferedInReader.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * An empty prefix matches every non-directory entry.
     */
    public static List<String> getResourceFiles() throws SwazzlerException {
        return getResourceFiles("");
    }

    public static List<String> getResourceFiles(String prefixPath) throws SwazzlerException {
        if (prefixPath == null) {
            throw new IllegalArgumentException("Prefix filepath cannot be null.");
        }
        List<String> files = new ArrayList<>();
        try {
            try (
                ZipFile jarFile = new ZipFile(new File(FileUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsoluteFile());
            ) {
                Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) jarFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String filepath = entry.getName();
                    // This is a plain string prefix test, so "res" matches both "res/a.txt" and
                    // "resources/b.txt".
                    if (!entry.isDirectory() && filepath.startsWith(prefixPath)) {
                        files.add(filepath);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new SwazzlerException("Failed to obtain resources file list registered with the JAR file.", e);
        }
        return files;
    }

    public static List<File> getAllFilesInDirectory(File dir) throws IOException {
        return getAllFilesInDirectory(dir, new ArrayList<>());
    }

    /**
     * Depth-first and accumulating: the given list is mutated and returned. Only regular files are
     * added; directories contribute only their contents.
     */
    public static List<File> getAllFilesInDirectory(File dir, List<File> files) throws IOException {
        if (dir == null) {
            throw new IllegalArgumentException("File reference is null.");
        }
        if (files == null) {
            throw new IllegalArgumentException("Files list is null.");
        }
        if (!dir.exists()) {
            throw new IOException("No resource exists at location: " + dir.getAbsolutePath());
        }
        if (!dir.isDirectory()) {
            throw new IOException("Resource is not a directory: " + dir.getAbsolutePath());
        }
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                files.add(file);
            } else if (file.isDirectory()) {
                getAllFilesInDirectory(file, files);
            }
        }
        return files;
    }

    public static void removeDirectory(String dir) throws IOException {
        removeDirectory(new File(dir));
    }

    public static void removeDirectory(File dir) throws IOException {
        // walkFileTree calls postVisitDirectory after all of a directory's children are visited,
        // so every directory is already empty when it is deleted, and the root goes last. If a
        // delete fails, the IOException stops the walk and leaves the tree partly removed.
        Files.walkFileTree(Paths.get(dir.getPath()), new SimpleFileVisitor<Path>(){
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult postVisitDirectory(Path path, IOException exc) throws IOException {
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static String normalizeFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // A null name stays null; every other name has each illegal character replaced by one
        // underscore.
        return fileName.replaceAll(FILE_NAME_ILLEGAL_CHARS_REGEX, FILE_NAME_ILLEGAL_CHARS_REPLACEMENT);
    }

    public static boolean fileExistsAtPath(String path) {
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("Filepath is null or blank.");
        }
        File file = new File(path);
        // Returns false for directories as well as for missing paths.
        return file.exists() && file.isFile();
    }

    public static File getFileAtPath(String path) {
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("Filepath is null or blank.");
        }
        // Returns null for a missing path and for a directory.
        return fileExistsAtPath(path) ? new File(path) : null;
    }

}
