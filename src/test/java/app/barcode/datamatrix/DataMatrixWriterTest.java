/*
 * Checks the app's DataMatrixWriter against the ZXing library's own writer, requiring the same
 * BitMatrix at the natural size and when scaled into a requested box. It also requires an
 * IllegalArgumentException for a wrong format, empty contents or a negative size.
 */
package app.barcode.datamatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

public class DataMatrixWriterTest {

    @Test
    public void encodesTheSymbolThatTheLibraryDraws() {
        BitMatrix expected = new com.google.zxing.datamatrix.DataMatrixWriter()
                .encode("Hello, 123", BarcodeFormat.DATA_MATRIX, 0, 0);
        BitMatrix symbol = new DataMatrixWriter().encode("Hello, 123", BarcodeFormat.DATA_MATRIX, 0, 0);
        assertEquals(expected, symbol);

        // Scaled to the largest whole multiple that fits, centred.
        BitMatrix scaled = new DataMatrixWriter().encode("Hello, 123", BarcodeFormat.DATA_MATRIX, 100, 60);
        // The matrix takes the requested 100 by 60 size, not the symbol's own, so the comparison
        // that follows also covers the padding around the scaled symbol.
        assertEquals(100, scaled.getWidth());
        assertEquals(60, scaled.getHeight());
        assertEquals(new com.google.zxing.datamatrix.DataMatrixWriter()
                .encode("Hello, 123", BarcodeFormat.DATA_MATRIX, 100, 60), scaled);
    }

    @Test
    public void refusesWrongRequests() {
        DataMatrixWriter writer = new DataMatrixWriter();
        // Each call differs from a valid request in one argument: the format, then the contents,
        // then the width.
        assertThrows(IllegalArgumentException.class, () -> writer.encode("x", BarcodeFormat.QR_CODE, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> writer.encode("", BarcodeFormat.DATA_MATRIX, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> writer.encode("x", BarcodeFormat.DATA_MATRIX, -1, 0));
    }
}
