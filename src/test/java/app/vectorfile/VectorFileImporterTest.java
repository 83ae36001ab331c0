/*
 * Feeds five temporary files (ipv, ttf, zip, psd, txt) to VectorFileImporter.importLocalFile. For
 * each it checks the toast shown, whether the file was deleted, and which of the registered
 * listeners were told about it.
 */
package app.vectorfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Local files handed to the importer, with the stand-in engine's plain answers (no result, nothing installed). */
@RunWith(RobolectricTestRunner.class)
public class VectorFileImporterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void importsEachKindOfLocalFileAndTellsTheListeners() throws Exception {
        List<String> told = new ArrayList<>();
        // told.add returns true, so this listener answers false and stays registered for all five
        // files.
        VectorFileImporter.VectorFileListener keeps = path -> !told.add(path);
        List<String> once = new ArrayList<>();
        // once.add answers true, and this listener hears only the first file, so a true answer
        // ends its registration.
        VectorFileImporter.VectorFileListener leaves = once::add;
        VectorFileImporter importer = VectorFileImporter.getInstance();
        importer.addListener(keeps);
        // Adding the same listener again does not make it heard twice: told ends with exactly one
        // entry per file.
        importer.addListener(keeps);
        importer.addListener(leaves);
        try {
            // Each file gets three bytes of content so that none is empty.
            String ipv = file("art.ipv"), font = file("font.ttf"), zip = file("fonts.zip"), psd = file("art.psd"), other = file("notes.txt");
            importer.importLocalFile(ipv);
            assertEquals("Download_ImportError_IpvFileFailed to get the result data.\n", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(ipv).exists());
            importer.importLocalFile(font);
            assertFalse(new File(font).exists());
            // The font import deletes the file yet shows no toast of its own, so the count stays
            // at one.
            assertEquals(1, ShadowToast.shownToastCount());
            importer.importLocalFile(zip);
            assertEquals("Download_ImportError_Storage\nFree_Up_Storage\n", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(zip).exists());
            importer.importLocalFile(psd);
            assertEquals("Download_ImportError", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(psd).exists());
            // The .txt file stays on disk and, by the final count of three, brings no toast.
            importer.importLocalFile(other);
            assertTrue(new File(other).exists());
            assertEquals(3, ShadowToast.shownToastCount());

            assertEquals(Arrays.asList(ipv, font, zip, psd, other), told);
            assertEquals(Arrays.asList(ipv), once);
        } finally {
            // The importer is a shared instance, so the listeners are removed even when an
            // assertion fails, keeping later tests unaffected.
            importer.removeListener(keeps);
            importer.removeListener(leaves);
        }
    }

    private String file(String name) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file.getPath();
    }
}
