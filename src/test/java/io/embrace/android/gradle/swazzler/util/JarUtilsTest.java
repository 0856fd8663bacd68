/*
 * Checks packing a directory into a jar and extracting a jar into a directory. A nested class file
 * must come back byte for byte after the round trip. An entry whose name climbs out of the
 * destination with .. must be refused with IOException, and nothing may be written outside.
 */
package io.embrace.android.gradle.swazzler.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aJarIsPackedAndExtractedAgain() throws IOException {
        File src = temp.newFolder("src");
        new File(src, "a/b").mkdirs();
        // Any bytes serve here; the test only checks that they come back unchanged under the same
        // nested path.
        Files.write(new File(src, "a/b/C.class").toPath(), new byte[] {1, 2, 3});
        File jar = new File(temp.getRoot(), "out.jar");
        File dest = temp.newFolder("dest");

        JarUtils.createJarFileFromDirectory(jar, src);
        JarUtils.extractJarFileToDirectory(jar, dest);

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dest, "a/b/C.class").toPath()));
    }

    @Test
    public void anEntryOutsideTheDestinationIsRefused() throws IOException {
        File jar = new File(temp.getRoot(), "evil.jar");
        // The jar is written by hand, since its entry name ../evil.txt would resolve to the
        // temporary root, one level above dest.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("../evil.txt"));
            out.write(1);
            out.closeEntry();
        }
        File dest = temp.newFolder("dest");
        try {
            JarUtils.extractJarFileToDirectory(jar, dest);
            fail("The entry was extracted.");
        } catch (IOException expected) {
            // The file must not exist in the parent of dest. The entry must be refused before
            // anything is written, not cleaned up afterwards.
            assertFalse(new File(temp.getRoot(), "evil.txt").exists());
        }
    }
}
