package app.barcode.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.util.Map;

/**
 * This object renders a Data Matrix code as a BitMatrix 2D array of greyscale values.
 */
public final class DataMatrixWriter implements Writer {

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    /**
     * Encodes the specified contents as a matrix.
     *
     * @param contents the text to encode
     * @param format the type of matrix to generate (only supports {@link BarcodeFormat#DATA_MATRIX}!)
     * @param width the target scaling width (use 0 for no scaling)
     * @param height the target scaling height (use 0 for no scaling)
     * @param hints additional parameters to encode with (shape, minimum and maximum size)
     * @return the generated matrix 1=black 0=white
     */
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width,
                                    int height, Map<EncodeHintType,?> hints) {

        // Empty text is rejected before any encoding work starts.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        
        if (format != BarcodeFormat.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }
        
        // Zero is allowed for either dimension. scaleMatrix then keeps the symbol at its natural
        // size with a scale of 1.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions can't be negative: " + width
                    + 'x' + height);
        }
        
        // Try to get force shape & min / max size
        SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
        Dimension minSize = null;
        Dimension maxSize = null;
        // With null hints, or with keys that are absent, the shape stays FORCE_NONE and both size
        // bounds stay null.
        if (hints != null) {
            SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }
        	Dimension requestedMinSize = (Dimension)hints.get(EncodeHintType.MIN_SIZE);
            if (requestedMinSize != null) {
            	minSize = requestedMinSize;
            }
        	Dimension requestedMaxSize = (Dimension)hints.get(EncodeHintType.MAX_SIZE);
            if (requestedMaxSize != null) {
            	maxSize = requestedMaxSize;
            }
        }

        //1. step: Data encodation
        String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);
        
        SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shape, minSize, maxSize, true);

        //2. step: ECC generation
        String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);
        
        //3. step: Module placement in Matrix
        DefaultPlacement placement = new DefaultPlacement(codewords,
                            symbolInfo.getSymbolDataWidth(),
                            symbolInfo.getSymbolDataHeight());
        placement.place();

        //4. step: low-level encoding
        return placeModules(placement, symbolInfo, width, height);
    }

    /**
     * Encode the given symbol info to a bit matrix.
     *
     * @param placement  The DataMatrix placement.
     * @param symbolInfo The symbol info to encode.
     * @return The bit matrix generated.
     */
    private static BitMatrix placeModules(DefaultPlacement placement, SymbolInfo symbolInfo, int width, int height) {
        int symbolWidth = symbolInfo.getSymbolDataWidth();
        int symbolHeight = symbolInfo.getSymbolDataHeight();

        ByteMatrix matrix =
                new ByteMatrix(symbolInfo.getSymbolWidth(),
                        symbolInfo.getSymbolHeight());

        // matrixY advances separately from y because edge rows are inserted between data rows.
        // Every write must stay within the height given by symbolInfo.getSymbolHeight().
        int matrixY = 0;

        for (int y = 0; y < symbolHeight; y++) {
            // Fill the top edge with alternate 0 / 1
            int matrixX;
            // A top edge row is written before every symbolInfo.matrixHeight data rows. It spans the full
            // matrix width symbolInfo.getSymbolWidth(), which includes the edge columns.
            if ((y % symbolInfo.matrixHeight) == 0) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    matrix.set(matrixX, matrixY, (x % 2) == 0);
                    matrixX++;
                }
                matrixY++;
            }
            matrixX = 0;
            // Each data module is written at matrixX, not at x, because edge columns are inserted.
            // With d = 12 and symbolWidth = 24, edge columns sit before x = 0 and x = 12 and after
            // x = 11 and x = 23, so the row is 28 modules wide.
            for (int x = 0; x < symbolWidth; x++) {
                // Fill the left edge with full 1
                if ((x % symbolInfo.matrixWidth) == 0) {
                    matrix.set(matrixX, matrixY, true);
                    matrixX++;
                }
                matrix.set(matrixX, matrixY, placement.getBit(x, y));
                matrixX++;
                // Fill the right edge with alternate 0 / 1
                if ((x % symbolInfo.matrixWidth) == (symbolInfo.matrixWidth - 1)) {
                    matrix.set(matrixX, matrixY, (y % 2) == 0);
                    matrixX++;
                }
            }
            matrixY++;
            // Fill the bottom edge with full 1
            if ((y % symbolInfo.matrixHeight) == (symbolInfo.matrixHeight - 1)) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    matrix.set(matrixX, matrixY, true);
                    matrixX++;
                }
                matrixY++;
            }
        }

        return scaleMatrix(matrix, width, height);
    }

    private static BitMatrix scaleMatrix(ByteMatrix matrix, int width, int height) {
        int sourceWidth = matrix.getWidth();
        int sourceHeight = matrix.getHeight();
        
        // This is the largest whole scale that fits both requested dimensions. It is never below
        // 1, because each Math.max is at least the source size. For example, a 14x14 source at
        // 100x60 gives min(7, 4) = 4.
        int multiple = Math.min(Math.max(width, sourceWidth) / sourceWidth, Math.max(height, sourceHeight) / sourceHeight);
            
        // The leftover space is split evenly to center the symbol. In the same example, left =
        // (100 - 56) / 2 = 22 and top = (60 - 56) / 2 = 2.
        int left = (width - sourceWidth * multiple) / 2;
        int top = (height - sourceHeight * multiple) / 2;
            
        BitMatrix output;
        // If either requested dimension is smaller than the symbol, multiple is already 1. The
        // offsets would be negative, so they are reset and the output is exactly the source size.
        if (height < sourceHeight || width < sourceWidth) {
            output = new BitMatrix(sourceWidth, sourceHeight);
            top = left = 0;
        } else {
            output = new BitMatrix(width, height);
        }
        output.clear();
        
        // Output positions step by multiple, so each source module maps to a multiple-by-multiple
        // block.
        for (int inputY = 0, outputY = top; inputY < sourceHeight; inputY++, outputY += multiple) {
            // Write the contents of this row of the bitmap
            for (int inputX = 0, outputX = left; inputX < sourceWidth; inputX++, outputX += multiple) {
                if (matrix.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }
}
