/*
 * Builds small PNG files byte by byte and passes them to ImageUtil.convertIntentToBitmap through
 * an Intent. One test reads from a temporary file; the other reads a content URI that
 * Robolectric's shadow resolver serves. png() encodes a two-colour bitmap, then splices optional
 * pHYs and eXIf chunks in after the IHDR chunk, with chunk() framing each one. The assertions
 * check the reported dpi, the scaled and rotated size, where each colour lands, and the messages
 * for input that can't be read.
 */
package jp.ne.cytemex.ibispaintx.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Importing a picked image as IbisPaintActivity does: the intent's URI read through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    /**
     * A fresh folder for each test, removed afterwards, holds the picked file.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void importsAPngFromAFileScaledRotatedAndWithItsDpi() throws Exception {
        File file = folder.newFile("picked.png");
        // 3780 pixels per metre times 0.0254 metres per inch is 96.01, which the dpi check expects
        // as 96.
        Files.write(file.toPath(), png(3780, 6)); // 96 dpi, EXIF "rotate 90° clockwise"
        ImageUtil.BitmapInfo info = ImageUtil.convertIntentToBitmap(new Intent().setData(Uri.fromFile(file)), resolver, new Point(10, 10));

        assertEquals(96, info.dpi);
        // 40x20 upright is 20x40, scaled to fit 10x10: 5x10, the left (red) half now on top
        assertEquals(5, info.bitmap.getWidth());
        assertEquals(10, info.bitmap.getHeight());
        // Pixel (2, 1) lies in the top half and (2, 8) in the bottom half of the 5x10 result.
        assertEquals(Color.RED, info.bitmap.getPixel(2, 1));
        assertEquals(Color.BLUE, info.bitmap.getPixel(2, 8));
    }

    @Test
    public void importsAPngFromAContentUriAndRefusesWhatItCannotRead() throws Exception {
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // With no pHYs and no orientation the dpi reads as 0, and a 40x20 image already inside
        // 100x100 keeps its width.
        byte[] png = png(0, 0);
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        ImageUtil.BitmapInfo info = ImageUtil.convertIntentToBitmap(new Intent().setData(uri), resolver, new Point(100, 100));
        assertEquals(0, info.dpi);
        assertEquals(40, info.bitmap.getWidth());
        // x = 30 lies in the right half, which is blue in the source.
        assertEquals(Color.BLUE, info.bitmap.getPixel(30, 10));

        Uri text = Uri.parse("content://media/external/images/media/8");
        shadowOf(resolver).registerInputStreamSupplier(text, () -> new ByteArrayInputStream("not an image".getBytes()));
        // Data the resolver delivers but no decoder accepts gives the decode message; an intent
        // with no data URI gives the other message.
        assertEquals("Can't decode the image.", assertThrows(IOException.class,
                () -> ImageUtil.convertIntentToBitmap(new Intent().setData(text), resolver, new Point(100, 100))).getMessage());
        assertEquals("Can't get the image.", assertThrows(IOException.class,
                () -> ImageUtil.convertIntentToBitmap(new Intent(), resolver, new Point(100, 100))).getMessage());
    }

    /** A 40x20 PNG, red left half and blue right half, with a pHYs chunk and an eXIf orientation if given. */
    private static byte[] png(int pixelsPerMeter, int orientation) {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        int[] red = new int[20 * 20];
        Arrays.fill(red, Color.RED);
        bitmap.setPixels(red, 0, 20, 0, 0, 20, 20);
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, encoded);
        byte[] data = encoded.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PNG signature is 8 bytes and the IHDR chunk is 25 (4 length, 4 type, 13 data, 4
        // CRC), so byte 33 ends them; pHYs and eXIf must come before the image data that follows.
        out.write(data, 0, 33); // signature and IHDR
        if (pixelsPerMeter > 0) {
            // Nine bytes: X and Y pixels per unit as 32-bit big-endian ints, then unit 1, which
            // means metres.
            chunk(out, "pHYs", ByteBuffer.allocate(9).putInt(pixelsPerMeter).putInt(pixelsPerMeter).put((byte) 1).array());
        }
        // The 26-byte body is 8 header bytes ("MM", 42, IFD offset 8), a 2-byte entry count, the
        // 12-byte entry whose SHORT value fills the first half of its 4-byte field, and a zero
        // next-IFD offset.
        if (orientation > 0) {
            // big-endian TIFF header, one IFD entry: Orientation (0x0112), SHORT, 1 value
            chunk(out, "eXIf", ByteBuffer.allocate(26).putShort((short) 0x4D4D).putShort((short) 42).putInt(8)
                    .putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).array());
        }
        out.write(data, 33, data.length - 33);
        return out.toByteArray();
    }

    /**
     * Frames a body as a PNG chunk: a 4-byte big-endian length of the body alone, the 4-byte type,
     * the body, and a CRC-32 over type and body but not the length.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(body);
        out.writeBytes(ByteBuffer.allocate(8).putInt(body.length).put(type.getBytes()).array());
        out.writeBytes(body);
        // Casting the CRC's long value to int keeps its low 32 bits, which is all the 4-byte field
        // holds.
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
