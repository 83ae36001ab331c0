/*
 * Builds share URIs with IbisPaintContentProvider.buildContentUri and checks how the application's
 * ContentResolver answers them: the URI's text, the MIME type chosen for each ShareContentType,
 * the refusal of malformed paths and the refusal of every write. A URI is the provider's
 * authority, then a type segment, then the art name with an extension. getType answers only when
 * the segment names a known type and the extension matches it. Each test reads static builders and
 * the resolver only, so no state carries over between tests.
 */
package jp.ne.cytemex.ibispaintx.app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sharing.ShareContentType;

/**
 * The provider as the manifest installs it, reached as a receiving app reaches it: through a
 * ContentResolver and the URIs IbisPaintActivity puts into its share intents.
 */
@RunWith(RobolectricTestRunner.class)
public class IbisPaintContentProviderTest {
    /**
     * Robolectric registers the providers declared in the manifest, so calls on this resolver
     * reach the real provider.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void servesShareFilesOnlyWhereTheEngineNamesThem() {
        // '#' and '%' are escaped so that they stay in the artwork's name.
        assertEquals("content://jp.ne.cytemex.ibispaintx.app.provider.Artwork/Png/Art %231.png",
                IbisPaintContentProvider.buildContentUri("Art #1", ShareContentType.Png).toString());
        // Ipv and Ipcfg both map to application/octet-stream, while the image and video types get
        // their usual media types.
        assertEquals("application/octet-stream", resolver.getType(IbisPaintContentProvider.buildContentUri("Art 1", ShareContentType.Ipv)));
        assertEquals("image/png", resolver.getType(IbisPaintContentProvider.buildContentUri("Art #1", ShareContentType.Png)));
        assertEquals("image/jpeg", resolver.getType(IbisPaintContentProvider.buildContentUri("Art 1", ShareContentType.Jpeg)));
        assertEquals("video/mp4", resolver.getType(IbisPaintContentProvider.buildContentUri("Art 1", ShareContentType.Mp4)));
        assertEquals("image/vnd.adobe.photoshop", resolver.getType(IbisPaintContentProvider.buildContentUri("Art 1", ShareContentType.Psd)));
        assertEquals("application/octet-stream", resolver.getType(IbisPaintContentProvider.buildContentUri("Settings", ShareContentType.Ipcfg)));

        // The engine stand-in names no share file, so there is nothing to describe or open.
        Uri png = IbisPaintContentProvider.buildContentUri("Art 1", ShareContentType.Png);
        // The resolver passes on the provider's IllegalArgumentException from query, while
        // openInputStream reports an unopenable file as FileNotFoundException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(png, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(png));
    }

    @Test
    public void refusesBadUrisAndWrites() {
        // The concatenations below assume the base URI ends with a slash, so each one appends a
        // type segment and a file name.
        String root = IbisPaintContentProvider.getContentUri().toString();
        // The bad cases are: the base URI alone, an unknown type (Gif), an extension that does not
        // match its type, an empty name before the extension, and a missing file name.
        for (String bad : new String[] {root, root + "Gif/Art.gif", root + "Png/Art.jpg", root + "Png/.png", root + "Png/"}) {
            // The URI is the assertion message, so a failure names the case that slipped through.
            assertThrows(bad, IllegalArgumentException.class, () -> resolver.getType(Uri.parse(bad)));
        }
        Uri png = IbisPaintContentProvider.buildContentUri("Art", ShareContentType.Png);
        // The provider is read-only: insert, update and delete each throw
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(png, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(png, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(png, null, null));
    }
}
