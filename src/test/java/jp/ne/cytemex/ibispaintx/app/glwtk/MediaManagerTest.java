/*
 * Tests, under Robolectric, how the painting screen's media manager adapter saves a picture to the
 * gallery and registers it with the media scanner. Before each test, an in-memory provider is put
 * under the MediaStore authority, external storage is reported mounted, and the painting activity
 * is started so its view's adapter can be called directly. The provider numbers rows from 1 in
 * insert order and keeps each row's bytes in a file named by that number. So "1" is the adapter's
 * save and "2" is the later save through SaveToDeviceActivity.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.ne.cytemex.ibispaintx.app.jni.MediaManagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Saving to the gallery and registering with the media scanner, through the adapter GlapeView creates. */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MediaStoreProvider mediaStore;
    private ActivityController<IbisPaintActivity> painting;
    private MediaManagerAdapter adapter;
    private File picture;

    @Before
    public void setUp() throws Exception {
        // Registers the provider under MediaStore.AUTHORITY so that media-store inserts, updates
        // and file opens made by the app's content resolver land here instead of on a real store.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Must be set before any save, since openFile resolves every row's file inside this
        // folder.
        mediaStore.folder = folder.newFolder();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through create, start and resume, so its view and adapter
        // exist before a test calls them.
        painting = Robolectric.buildActivity(IbisPaintActivity.class).setup();
        adapter = painting.get().glapeView.mediaManagerAdapter;
        picture = folder.newFile("art.png");
        // Three known bytes that the tests later compare against the copies written into the
        // provider's folder.
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
    }

    @After
    public void tearDown() {
        // Drives the activity to its destroyed state so no live painting screen carries over into
        // the next test.
        painting.pause().stop().destroy(); // unregisters it from VectorFileImporter
    }

    @Test
    public void savesAFileIntoTheMediaCollection() throws Exception {
        // From API 29 the media store needs no legacy write grant.
        adapter.saveFileToLibrary(5, picture.getPath(), "image/png");
        // The first insert is row 1: its URI ends in "1", so its bytes go to the file "1" checked
        // below.
        ContentValues row = mediaStore.inserted.get(0);
        assertEquals("art.png", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The stored row has update's values merged in by putAll, so this checks the pending flag
        // the row ends with, not only what was inserted.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(mediaStore.folder, "1").toPath()));

        // The share-dialog path finishes its activity once it has saved; it inserts a second row,
        // stored as index 1 and file "2".
        assertTrue(saveToDevice().isFinishing());
        assertEquals("art.png", mediaStore.inserted.get(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(mediaStore.folder, "2").toPath()));
    }

    @Test
    public void savesNothingWithoutAFile() throws Exception {
        // A path to a file that was never created must not add any row to the store.
        adapter.saveFileToLibrary(5, new File(folder.getRoot(), "missing.png").getPath(), "image/png");
        assertEquals(0, mediaStore.inserted.size());
    }

    @Test
    public void registersAFileWithTheMediaScanner() throws Exception {
        // Registration is seen only through the scanner shadow, which records each path and MIME
        // type handed to it.
        adapter.registerFileToSystem(3, picture.getPath(), "image/png");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/png"));

        // a missing file and a missing type are not scanned
        ShadowMediaScannerConnection.reset();
        // Because the shadow was just reset, an empty list below proves that neither the missing
        // file nor the empty type was scanned.
        adapter.registerFileToSystem(3, new File(folder.getRoot(), "missing.png").getPath(), "image/png");
        adapter.registerFileToSystem(3, picture.getPath(), "");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    /** Starts SaveToDeviceActivity with the intent GlapeActivity.openFileShareDialog offers: the path, no type. */
    private SaveToDeviceActivity saveToDevice() {
        // Only the "filePath" extra is set; no MIME type is passed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveToDeviceActivity.class).putExtra("filePath", picture.getPath());
        return Robolectric.buildActivity(SaveToDeviceActivity.class, intent).setup().get();
    }

    /** The device's media store for the test: rows in memory, each row's file named by its id. */
    public static final class MediaStoreProvider extends ContentProvider {
        /**
         * Rows in insert order; a row's id is its index plus 1.
         */
        final List<ContentValues> inserted = new ArrayList<>();
        File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes the caller makes to its own ContentValues do not
            // alter the recorded row.
            inserted.add(new ContentValues(values));
            // The returned id is the new row count: the second insert into a collection URI
            // returns that URI with "/2" appended.
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Turns the id back into an index by subtracting 1. A URI whose last segment is not a
            // number throws NumberFormatException here.
            inserted.get(Integer.parseInt(uri.getLastPathSegment()) - 1).putAll(values);
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // parseMode turns the resolver's mode string, such as "w", into the flags open needs;
            // the file is named by the row id.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No rows are ever reported to queries.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
