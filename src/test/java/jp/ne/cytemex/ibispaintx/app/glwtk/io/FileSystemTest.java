/*
 * Checks the static FileSystem queries the engine makes per storage index. Index 0 is internal
 * storage, rooted at the parent of the app's files directory. Index 1 is the first external files
 * directory. Sizes come from ShadowStatFs block counts, and mount state and removability come from
 * ShadowEnvironment. An index past the last storage gives null paths, -1 free size and state 0.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import jp.ne.cytemex.ibispaint.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The storage facts the engine asks for, per storage index: 0 internal, 1 the first external volume. */
@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The first entry of getExternalFilesDirs is the primary external volume's directory, which
     * serves as storage 1.
     */
    private final File external = context.getExternalFilesDirs(null)[0];

    @Test
    public void reportsDirectoriesSizesAndStateOfEachStorage() {
        File internalRoot = context.getFilesDir().getParentFile();
        // The counts are total, free and available blocks: 100, 50 and 40 for internal storage.
        ShadowStatFs.registerStats(internalRoot, 100, 50, 40);
        ShadowStatFs.registerStats(external, 200, 20, 10);
        ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_MOUNTED);

        // One internal and one external volume give a count of 2.
        assertEquals(2, FileSystem.getStorageCount());
        assertEquals(context.getFilesDir().getPath(), FileSystem.getDocumentDirectoryPath(0));
        assertEquals(internalRoot.getPath(), FileSystem.getStoragePath(0)); // "files" stepped up
        assertEquals(context.getCacheDir().getPath(), FileSystem.getTemporaryDirectoryPath(0));
        assertEquals("/", FileSystem.getStorageMountPath(0));
        // Free size uses available blocks, not free blocks: 40 × BLOCK_SIZE, where 50 × BLOCK_SIZE
        // would be wrong.
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, FileSystem.getStorageFreeSize(0));
        // Total size is the block count: 100 × BLOCK_SIZE.
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, FileSystem.getStorageSize(0));
        // Internal storage reports 7, the same code that external storage reports for
        // MEDIA_MOUNTED below.
        assertEquals(7, FileSystem.getStorageState(0));
        assertFalse(FileSystem.isStorageRemovable(0));

        assertEquals(external.getPath(), FileSystem.getDocumentDirectoryPath(1));
        assertEquals(context.getExternalCacheDirs()[0].getPath(), FileSystem.getCacheDirectoryPath(1));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), FileSystem.getStorageMountPath(1));
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, FileSystem.getStorageFreeSize(1));
        assertEquals(7, FileSystem.getStorageState(1));
        // A storage that is not removable takes an internal-storage name: internal1 for index 0,
        // and internal2 for index 1 with the capitalized variant when the flag is true.
        assertEquals(context.getString(R.string.storage_type_internal1), FileSystem.getStorageName(0, false));
        assertEquals(context.getString(R.string.storage_type_internal2_capitalize), FileSystem.getStorageName(1, true));
    }

    @Test
    public void mapsStatesAndRemovableVolumesAndRefusesAnIndexPastTheLast() {
        ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_MOUNTED_READ_ONLY);
        // The state string maps to a code: MEDIA_MOUNTED_READ_ONLY gives 6 and MEDIA_BAD_REMOVAL
        // gives 1.
        assertEquals(6, FileSystem.getStorageState(1));
        ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_BAD_REMOVAL);
        assertEquals(1, FileSystem.getStorageState(1));

        ShadowEnvironment.setExternalStorageRemovable(external, true);
        assertTrue(FileSystem.isStorageRemovable(1));
        // Once the volume is reported removable, its name switches to the external-storage string.
        assertEquals(context.getString(R.string.storage_type_external), FileSystem.getStorageName(1, false));

        assertNull(FileSystem.getDocumentDirectoryPath(2));
        assertNull(FileSystem.getCacheDirectoryPath(2));
        assertNull(FileSystem.getStorageMountPath(2));
        assertEquals(-1, FileSystem.getStorageFreeSize(2));
        assertEquals(0, FileSystem.getStorageState(2));
    }
}
