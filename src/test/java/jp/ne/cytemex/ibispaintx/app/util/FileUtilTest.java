/*
 * Runs FileUtil against a JUnit TemporaryFolder that is removed after each test: copying with and
 * without overwrite and time keeping, moving, measuring files and directories, deleting
 * recursively, formatting sizes, checking names and checking whether a file lies inside a
 * directory. The first test chains its steps on the same files, so each step depends on the one
 * before it.
 */
package jp.ne.cytemex.ibispaintx.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copiesMovesMeasuresAndDeletesFiles() throws Exception {
        File dir = folder.newFolder("art");
        File source = new File(dir, "a.ipv");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        // A fixed modification time lets the test check that the four-argument copy keeps it.
        source.setLastModified(1000000000000L);
        File copy = new File(dir, "sub/b.ipv");
        // The target's parent directory is made first, so the test does not depend on copyFile
        // creating it.
        copy.getParentFile().mkdirs();

        assertTrue(FileUtil.copyFile(source.getPath(), copy.getPath(), false, true));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertEquals(1000000000000L, copy.lastModified());
        File moved = new File(dir, "c.ipv");
        assertTrue(FileUtil.moveFile(copy.getPath(), moved.getPath()));
        assertFalse(copy.exists());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(moved.toPath()));

        Files.write(new File(dir, "sub/d.bin").toPath(), new byte[10]);
        assertEquals(3, FileUtil.getFileStorageSize(moved.getPath()));
        // 16 = a.ipv (3) + c.ipv (3) + sub/d.bin (10); sub/b.ipv was moved out.
        assertEquals(16, FileUtil.getDirectoryStorageSize(dir.getPath()));
        FileUtil.deleteFile(dir);
        assertFalse(dir.exists());

        // 1536/1024 = 1.5 shows as 1.50; 1048575/1024 = 1023.999 stays in kbytes as 1023, so
        // digits are cut, not rounded up; 123456789/1048576 ≈ 117.7 shows as 117; 12.5 GiB shows
        // as 12.5.
        assertEquals("1.50kbytes", FileUtil.getFileSizeString(1536));
        assertEquals("1023kbytes", FileUtil.getFileSizeString(1048575));
        assertEquals("117Mbytes", FileUtil.getFileSizeString(123456789));
        assertEquals("12.5Gbytes", FileUtil.getFileSizeString(12L * 1024 * 1024 * 1024 + 512 * 1024 * 1024));
    }

    @Test
    public void refusesMissingSourcesTakenTargetsAndBadNames() throws Exception {
        File source = folder.newFile("a.png");
        File taken = folder.newFile("b.png");
        Files.write(source.toPath(), new byte[] {1});
        // With overwrite false, an existing target is refused and left untouched at 0 bytes; with
        // true it is replaced.
        assertFalse(FileUtil.copyFile(source.getPath(), taken.getPath(), false));
        assertEquals(0, taken.length());
        assertTrue(FileUtil.copyFile(source.getPath(), taken.getPath(), true));
        assertEquals(1, taken.length());
        // A move onto an existing file fails and keeps the source.
        assertFalse(FileUtil.moveFile(source.getPath(), taken.getPath()));
        assertTrue(source.exists());
        File missing = new File(folder.getRoot(), "missing.png");
        // A missing source fails both copy and move and creates no target.
        assertFalse(FileUtil.copyFile(missing.getPath(), new File(folder.getRoot(), "c.png").getPath(), true));
        assertFalse(FileUtil.moveFile(missing.getPath(), new File(folder.getRoot(), "c.png").getPath()));
        assertFalse(new File(folder.getRoot(), "c.png").exists());

        // A colon is refused, as is the no-media file name; an ordinary name with spaces passes.
        assertTrue(FileUtil.isInvalidStringAsFileName("a:b"));
        assertTrue(FileUtil.isInvalidStringAsFileName(FileUtil.getNoMediaFileName()));
        assertFalse(FileUtil.isInvalidStringAsFileName("My art 1"));
        File dir = folder.newFolder("app");
        // Containment works on resolved paths: .. that climbs out is refused, and app2 is not
        // counted as inside app even though it shares the prefix.
        assertTrue(FileUtil.checkIsFileInDirectory(new File(dir, "x/y.png"), dir));
        assertFalse(FileUtil.checkIsFileInDirectory(new File(dir, "../a.png"), dir));
        assertFalse(FileUtil.checkIsFileInDirectory(new File(folder.getRoot(), "app2/y.png"), dir));
    }
}
