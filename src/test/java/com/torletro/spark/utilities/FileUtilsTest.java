/*
 * Checks two static FileUtils helpers against real files in a JUnit temporary folder, which the
 * rule creates before each test and deletes after it.
 */
package com.torletro.spark.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File helpers: loading a saved string, listing a folder by pattern and date. */
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadingAStringLeavesNoDescriptorOpen() throws Exception {
        File file = tmp.newFile("saved.txt");
        Files.write(file.toPath(), "saved text".getBytes("UTF-8"));
        assertEquals("saved text", FileUtils.loadStringFromFile(null, file.getPath()));
        // Each entry in /proc/self/fd is a symbolic link from one of this process's open
        // descriptors to its file, so a count of 0 shows the file was closed after reading; this
        // needs a Linux-style /proc.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertEquals(0, fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file.toPath());
                } catch (Exception gone) {
                    // A descriptor that closes between listing and reading its link counts as no
                    // match.
                    return false;
                }
            }).count());
        }
    }

    @Test
    public void subItemsMatchTheAnyCharacterWildcardAndKeepToTheDateRange() throws Exception {
        long year = 365L * 24 * 3600 * 1000;
        String[] names = { "a.mp4", "b.mp4", "c.mp4", "d.txt" };
        for (int i = 0; i < names.length; i++)
            tmp.newFile(names[i]).setLastModified((30 + 10 * i) * year);    // 2000, 2010, 2020, 2030
        String dir = tmp.getRoot().getPath();

        String[] matched = FileUtils.getDirectorySubItems(null, dir, "@.mp4", null, 0, 0);
        // Sorted so the check does not depend on the order in which the folder is listed.
        Arrays.sort(matched);
        assertArrayEquals(new String[] { "a.mp4", "b.mp4", "c.mp4" }, matched);
        // With "*" only the date decides: the range 35 to 45 years keeps b.mp4 (40 years) and
        // drops the others (30, 50 and 60).
        assertArrayEquals(new String[] { "b.mp4" }, FileUtils.getDirectorySubItems(null, dir, "*", null, 35 * year, 45 * year));
    }
}
