/*
 * Loads an image from a content, file or other URI into a Bitmap, reads its PNG pixels-per-meter
 * density, applies its Exif orientation and then scales it down to fit a target size.
 * convertIntentToBitmap takes the URI from an Intent and calls loadBitmapFromUrl. That method
 * opens the URI through the resolver up to three separate times: for Exif on Android 10 and later,
 * for density through getDpm, and for decoding. The result then passes through resizeBitmap.
 * Results travel in BitmapInfo, which pairs the bitmap with its density and the DPI derived from
 * it; the returned bitmap is left for the caller to recycle. Internal failures are raised as
 * ImportException and turned into IOException before leaving a public method, while
 * hasPermissionsToImportImageFrom is a separate check for storage read permission.
 */
package jp.ne.cytemex.ibispaintx.app.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import app.diagnostics.DebugLog;
import app.diagnostics.ErrorMessages;
import app.diagnostics.EventLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * 画像用のユーティリティです。
 */
public final class ImageUtil {
    /**
     * ログ出力用のタグです。
     */
    private static final String TAG = "ImageUtil";

    /**
     * 発生させる例外です。
     */
    private static class ImportException extends Exception {
        /**
         * コンストラクタです。
         * @param message 例外メッセージ。
         */
        public ImportException(String message) {
            // Checked exception used only inside this class; every throw site sits inside a try
            // whose catch turns it into an IOException with the same message.
            super(message);
        }
    };

    /**
     * Intent がデータ (URI) を含むことを確認します。
     * @param intent Intent。
     * @return Intent がデータを含む場合は true、そうでない場合は false。
     */
    private static boolean hasIntentData(Intent intent) {
        // A null Intent is logged and treated as carrying no data, so
        // hasPermissionsToImportImageFrom then reports that no permission is needed.
        if(intent == null) {
            EventLogger.logEvent(false, "ImageUtil.willPermissionRequredToImportImageFrom invalid argument (intent == null)");
            return false;
        }
        // Intent がデータを含む場合は true
        return (intent.getData() != null);
    }

    /**
     * Intent が示す URL からビットマップを生成します。
     * @param intent Intent。
     * @param resolver Intent からビットマップを読み取るために使用するコンテンツリゾルバー。
     * @param targetSize ターゲットの大きさ。画像の大きさが大きすぎる場合はここで指定された大きさに縮小されます。
     * @return Intent が示すビットマップ。
     * @throws IOException ビットマップの読み取りに失敗した場合。
     * @throws OutOfMemoryError メモリが不足した場合。
     */
    public static BitmapInfo convertIntentToBitmap(Intent intent, ContentResolver resolver, Point targetSize) throws IOException, OutOfMemoryError {
        // ImportException from this block, including the missing-data check, is rethrown as
        // IOException; IOException and OutOfMemoryError from loadBitmapFromUrl or resizeBitmap
        // pass through unchanged.
        try {
            // Intent がデータを含まない場合は例外
            if(intent == null || intent.getData() == null) {
                DebugLog.logError(TAG, "Intent data is null.");
                throw new ImportException("Can't get the image.");
            }

            // Image を取得します。
            BitmapInfo source = loadBitmapFromUrl(intent.getData(), resolver);

            Bitmap bitmap = null;
            try {
                int bitmapWidth = source.bitmap.getWidth();
                int bitmapHeight = source.bitmap.getHeight();
                DebugLog.logDebug(TAG, "image width=" + bitmapWidth + " height=" + bitmapHeight);

                // ターゲットの大きさに収まるように画像を縮小します。
                float xScale = (float)targetSize.x / bitmapWidth;
                float yScale = (float)targetSize.y / bitmapHeight;
                // The smaller ratio keeps the aspect ratio while fitting both bounds, e.g. a
                // 4000x3000 image with a 1000x1000 target gives xScale 0.25, yScale 0.333, scale
                // 0.25 and a 1000x750 result.
                float scale = Math.min(xScale, yScale);
                // Images already within the target (scale 1 or more) are never enlarged; the size
                // is kept and resizeBitmap is still called, with factors of 1.
                Point resizedSize = (scale >= 1.0f ?
                    new Point(bitmapWidth, bitmapHeight) :
                    new Point(
                        (int)(bitmapWidth*scale),
                        (int)(bitmapHeight*scale)
                    )
                );
                // The int cast truncates and can reach 0 for thin images, e.g. 5000x3 at scale 0.2
                // gives 1000x0, so each side is clamped to at least 1 pixel.
                resizedSize.set(
                    Math.max(1, resizedSize.x),
                    Math.max(1, resizedSize.y)
                );
                bitmap = resizeBitmap(source.bitmap, resizedSize);

                // The density read from the source carries over unchanged, and the constructor
                // derives dpi from it again.
                BitmapInfo result = new BitmapInfo(source.pixelsPerMeter);
                result.bitmap = bitmap;
                return result;
            } finally {
                // 元の Bitmap は不要なのでここで消します。
                if (bitmap != null && bitmap != source.bitmap) {
                    // The source is recycled only when resizing produced a different object, so
                    // the returned bitmap is never recycled here; if resizeBitmap throws, bitmap
                    // stays null and the source is not recycled.
                    source.bitmap.recycle();
                }
            }
        } catch(ImportException ex) {
            // IOException に変換します。
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * 指定された PNG データの pHYs チャンクから Pixels Per Meter を取得します。
     * @param inStream PNG データ。このメソッド内で close されます。
     * @return PNG データの pHYs チャンクから読み取った Pixels Per Meter。
     *     pHYs チャンクが存在しないなどの理由で読み取りに失敗した場合は 0。
     * @throws IOException 入力ストリームの読み取りに失敗した場合。
     * @throws OutOfMemoryError メモリが不足した場合。
     */
    public static int getDpm(InputStream inStream) throws IOException, OutOfMemoryError {
        // Any mismatch or short read yields 0, meaning no density, and the finally block closes
        // the stream in every case, so callers must not reuse it.
        try {
            // PNG image のはじめ 8 byte は以下の値です。
            byte[] PNG_CHECK = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
            // チャンクを読み取るために使用するバッファーです。
            byte[] buffer = new byte[9];

            // 8 byte 読み取って以下の値と比較します。
            if(8 != inStream.read(buffer, 0, 8)) {
                // A read returning anything other than 8 bytes is treated as not a PNG.
                return 0;
            }
            // Compares the first 8 bytes with the PNG signature; any difference leaves found false
            // and returns 0 without scanning chunks.
            boolean found = true;
            for(int index = 0; index < 8; index++) {
                if(buffer[index] != PNG_CHECK[index]) {
                    found = false;
                    break;
                }
            }
            // PNG image ならば pHYs チャンクを探していきます。
            if(found) {
                // Each chunk begins with an 8-byte header, a 4-byte big-endian length then a
                // 4-byte type; the loop ends when a full header can't be read.
                while(8 == inStream.read(buffer, 0, 8)) {
                    // Masking each byte with 0xff undoes sign extension before shifting, e.g.
                    // bytes 00 00 00 09 give 9.
                    int chunkLen = ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) | ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
                    // IDAT チャンクがあれば pHYs を探し続ける意味はないのでやめます。
                    if((char)buffer[4] == 'I' && (char)buffer[5] == 'D' && (char)buffer[6] == 'A' && (char)buffer[7] == 'T') {
                        // The PNG standard places pHYs before the image data, so reaching IDAT
                        // means no density chunk is present.
                        break;
                    }
                    // pHYs チャンクがあれば Pixels Per Meter を返します。
                    else if(chunkLen == 9 && (char)buffer[4] == 'p' && (char)buffer[5] == 'H' && (char)buffer[6] == 'Y' && (char)buffer[7] == 's') {
                        // The 9-byte pHYs payload holds 4 bytes of X pixels per unit, 4 bytes of Y
                        // pixels per unit and a 1-byte unit specifier, read into the same 9-byte
                        // buffer.
                        if(9 != inStream.read(buffer, 0, 9)) {
                            break;
                        }
                        // Unit 1 means meters; any other unit, such as 0 for aspect ratio only,
                        // ends the scan with 0.
                        if(buffer[8] != 1) {
                            break;
                        }
                        // Only the X density is returned, e.g. bytes 00 00 0B 13 give 2835; a
                        // value with its top bit set comes out negative, which computeDpi turns
                        // into 1.
                        return ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) | ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
                    }
                    // その他のチャンクをスキップします。
                    inStream.skip(chunkLen + 4);
                }
            }
            // Reached for a non-PNG signature, after IDAT, for an unusable pHYs chunk or at end of
            // stream.
            return 0;
        } catch (IOException ex) {
            // I/O エラーが発生した場合。
            DebugLog.logErrorThrowable(TAG, "An exception occurred.", ex);
            // The message is rebuilt with ErrorMessages.buildMessage while the original exception
            // stays attached as the cause.
            throw new IOException(
                ErrorMessages.buildMessage("I/O error.", ex),
                ex
            );
        } catch (OutOfMemoryError ex) {
            // メモリ不足が発生した場合。
            DebugLog.logErrorThrowable(TAG, "A memory error occurred.", ex);
            // Out-of-memory errors are logged and rethrown unchanged.
            throw ex;
        } finally {
            try {
                // A close failure is only logged, so it can't replace the method's result or a
                // pending exception.
                inStream.close();
            } catch(IOException ex) {
                DebugLog.logWarningThrowable(TAG, "close() failed.", ex);
            }
        }
    }

    /**
     * Intent に指定されたビットマップをこのアプリケーションがインポートするために
     * 必要なパーミッションを持っているかどうかを確認します。
     * @param context コンテキスト。
     * @param intent Intent。
     * @return パーミッションが不要、または許可済みの場合は true、そうでない場合は false。
     */
    public static boolean hasPermissionsToImportImageFrom(Context context, Intent intent) {
        // Short-circuits: a null Intent or one without a URI needs no permission and skips the
        // permission query; otherwise the result depends solely on READ_EXTERNAL_STORAGE being
        // granted.
        return
            // Intent に URI が含まれない場合はパーミッション不要
            !hasIntentData(intent) ||
            // 外部ストレージの読み取りパーミッションが許可済みか
            (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        ;
    }

    /**
     * 指定された URL からビットマップを読み込みます。
     * @param imageUri Image の URI。
     * @param resolver 読み込みに使用する content resolver。
     * @return 指定された URL のビットマップ。
     * @throws IOException ビットマップの読み取りに失敗した場合。
     * @throws OutOfMemoryError メモリが不足した場合。
     */
    public static BitmapInfo loadBitmapFromUrl(Uri imageUri, ContentResolver resolver) throws IOException, OutOfMemoryError {
        // Both streams are declared outside the try so the finally block can close whichever ones
        // were opened, even when decoding or rotation fails.
        InputStream DpiInputStream = null;
        InputStream bitmapInputStream = null;
        try {
            // A null URI goes to the else branch, which throws ImportException; the catch below
            // turns it into IOException.
            if(imageUri != null) {
                // URI のパスを取得します。
                String path;
                // 向きを示す変数。初期値は 「0度」です。
                int orientation = ExifInterface.ORIENTATION_NORMAL;

                // Log に出力します。
                DebugLog.logDebug(TAG, "import image uri=" + imageUri.toString());

                // Exif から向きを取得します。
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10 以降は InputStream から取得します。
                    InputStream exifInputStream = null;

                    // On Android 10 and later Exif is read from a stream opened only for this
                    // purpose. Any failure is just logged and keeps ORIENTATION_NORMAL.
                    try {
                        exifInputStream = resolver.openInputStream(imageUri);
                        ExifInterface exifInterface = new ExifInterface(exifInputStream);
                        // A missing tag yields ORIENTATION_UNDEFINED, which the switch below
                        // treats like NORMAL.
                        orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        DebugLog.logDebug(TAG, "image orientation=" + orientation);
                    } catch(Exception ex) {
                        DebugLog.logErrorThrowable(TAG, "Failed to get orientation.", ex);
                    } finally {
                        if(exifInputStream != null) {
                            try {
                                exifInputStream.close();
                            } catch (IOException ex) {
                                DebugLog.logWarningThrowable(TAG, "close() failed.", ex);
                            }
                        }
                    }
                } else {
                    // Before Android 10 Exif is read from a file path, which is derived from the
                    // URI according to its scheme.
                    String scheme = imageUri.getScheme();
                    // content または android.resource の場合はここでパスを取得します。
                    if("content".equals(scheme) || "android.resource".equals(scheme)) {

                        // MediaStore から取得します。
                        String[] columns = {MediaStore.Images.Media.DATA};

                        Cursor cursor = null;
                        try {
                            // Asks the provider for the MediaStore DATA column; a null cursor, an
                            // empty result or a thrown exception each leave path null, which skips
                            // Exif reading.
                            cursor = resolver.query(imageUri, columns, null, null, null);

                            if(cursor != null) {
                                if(cursor.moveToFirst()) {
                                    path = cursor.getString(0);
                                } else {
                                    DebugLog.logError(TAG, "Can't get the cursor of the image.");
                                    path = null;
                                }
                            } else {
                                DebugLog.logError(TAG, "Can't get the cursor of the image.");
                                path = null;
                            }
                        } catch(Exception ex) {
                            DebugLog.logErrorThrowable(TAG, "ContentResolver.query() failed.", ex);
                            path = null;
                        } finally {
                            if(cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Exception ex) {
                                    DebugLog.logWarningThrowable(TAG, "close() failed.", ex);
                                }
                            }
                        }
                    } else {
                        if("file".equals(scheme)) {
                            String uri_string = imageUri.toString();
                            path = Uri.decode(uri_string.substring(7));
                        } else {
                            String uri_string = imageUri.toString();
                            // Other schemes drop everything up to and including the first ://; a
                            // string without it is decoded whole.
                            if(uri_string.indexOf("://") != -1) {
                                uri_string = uri_string.substring(uri_string.indexOf("://") + 3);
                            }
                            path = Uri.decode(uri_string);
                        }
                    }

                    // orientation はパスから取得することにします。
                    DebugLog.logDebug(TAG, "import image path=" + path);
                    // A null or empty path leaves orientation at NORMAL; Exif failures are logged,
                    // not thrown.
                    if(path != null) {
                        if(path.length() > 0) {
                            try {
                                ExifInterface exifInterface = new ExifInterface(path);
                                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                                DebugLog.logDebug(TAG, "image orientation=" + orientation);
                            } catch(Exception ex) {
                                DebugLog.logErrorThrowable(TAG, "Failed to get orientation.", ex);
                            }
                        }
                    }
                }

                // PNG の DPI を取得します。
                DpiInputStream = resolver.openInputStream(imageUri);
                // getDpm closes DpiInputStream itself; a result of 0 means no usable pHYs density,
                // which includes every non-PNG image.
                BitmapInfo bitmapInfo = new BitmapInfo(getDpm(DpiInputStream));

                // Bitmap を読み取ります。
                bitmapInputStream = resolver.openInputStream(imageUri);
                // A fresh stream is opened because getDpm has consumed and closed the previous
                // one; decodeStream returns null for data it can't decode.
                Bitmap bitmap = BitmapFactory.decodeStream(bitmapInputStream);
                bitmapInfo.bitmap = bitmap;
                if(bitmap == null) {
                    DebugLog.logError(TAG, "Can't decode the image.");
                    throw new ImportException("Can't decode the image.");
                }

                // 画像のサイズを取得します。
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                DebugLog.logDebug(TAG, "image width=" + width + " height=" + height);

                // 向きをセットします。
                // マトリクスを作成します。
                Matrix matrix = new Matrix();
                matrix.reset();

                // Each Exif orientation maps to a flip, a rotation or both; the cases that rotate
                // by 90 degrees swap width and height in the result.
                switch(orientation)
                {
                    case ExifInterface.ORIENTATION_UNDEFINED:
                    case ExifInterface.ORIENTATION_NORMAL:
                        // 変更しない。
                        break;

                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        // 水平反転
                        matrix.postTranslate(width, 0);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        // 180度回転
                        matrix.postTranslate(width, height);
                        matrix.postRotate(180);
                        break;

                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        // 垂直反転
                        matrix.postTranslate(0, height);
                        matrix.postScale(1, -1);
                        break;

                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        // 90度回転 + 水平反転
                        matrix.postTranslate(width, height);
                        matrix.postRotate(90);
                        matrix.postScale(-1, 1);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        // 90度回転
                        matrix.postTranslate(width, 0);
                        matrix.postRotate(90);
                        break;

                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        // -90度回転 + 水平反転
                        matrix.postRotate(-90);
                        matrix.postScale(-1, 1);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // -90度回転
                        matrix.postTranslate(0, height);
                        matrix.postRotate(-90);
                        break;

                    default:
                        // 想定外の値。
                        DebugLog.logWarning(TAG, "Unknown orientation:" + orientation);
                        break;
                }

                // UNDEFINED, NORMAL and unknown values leave the matrix identity and skip creating
                // a second bitmap.
                if(!matrix.isIdentity()) {
                    // 新しい角度に変更
                    Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    if(newBitmap == null) {
                        DebugLog.logError(TAG, "Can't convert the image.");
                        bitmap.recycle();
                        bitmapInfo.bitmap = null;
                        bitmap = null;
                        throw new ImportException("Can't convert the image.");
                    } else {
                        DebugLog.logDebug(TAG, "newBitmap width=" + newBitmap.getWidth() + " height=" + newBitmap.getHeight());

                        // 元の Bitmap と異なる場合は元の Bitmap を消します。
                        if(newBitmap != bitmap) {
                            // The original is recycled only when createBitmap returned a different
                            // object, and bitmapInfo then points at the transformed copy.
                            bitmap.recycle();
                            bitmapInfo.bitmap = bitmap = newBitmap;
                        }
                    }
                }

                // The caller owns the returned bitmap and must recycle it.
                return bitmapInfo;
            } else {
                DebugLog.logError(TAG, "Intent data is null.");
                throw new ImportException("Can't get the image.");
            }
        } catch (ImportException ex) {
            // ビットマップの読み取りに失敗した場合。
            throw new IOException(ex.getMessage(), ex);
        } catch (IOException ex) {
            // I/O エラーが発生した場合。
            DebugLog.logErrorThrowable(TAG, "An exception occurred.", ex);
            // An IOException thrown from the ImportException handler above is not caught by this
            // sibling clause, so only stream and getDpm I/O errors are wrapped here; an error from
            // getDpm ends up wrapped twice.
            throw new IOException(
                ErrorMessages.buildMessage("I/O error.", ex),
                ex
            );
        } catch (OutOfMemoryError ex) {
            // メモリ不足が発生した場合。
            DebugLog.logErrorThrowable(TAG, "A memory error occurred.", ex);
            throw ex;
        } finally {
            // すでに DPI のインストリームが open されてる場合は、クローズします。
            if (DpiInputStream != null) {
                try {
                    DpiInputStream.close();
                } catch (IOException ex) {
                    DebugLog.logWarningThrowable(TAG, "close() failed.", ex);
                }
            }
            // すでに Bitmap のインストリームが open されてる場合は、クローズします。
            if (bitmapInputStream != null) {
                try {
                    bitmapInputStream.close();
                } catch (IOException ex) {
                    DebugLog.logWarningThrowable(TAG, "close() failed.", ex);
                }
            }
        }
    }

    /**
     * Bitmap をリサイズします。
     * @param source リサイズする Bitmap。Recycle はしないので、必要であれば呼び出し元で行います。
     * @param targetSize ターゲットの大きさ。
     * @return リサイズされた Bitmap。
     * @throws IOException リサイズ時にエラーが発生した場合。
     */
    public static Bitmap resizeBitmap(Bitmap source, Point targetSize) throws IOException {
        // 指定された大きさにリサイズします。
        int bitmapWidth = source.getWidth();
        int bitmapHeight = source.getHeight();
        // The caller's Point is changed in place: each side is clamped to at least 1 before the
        // scale factors are computed.
        targetSize.set(
            Math.max(1, targetSize.x),
            Math.max(1, targetSize.y)
        );
        // Independent x and y factors stretch the source toward targetSize, e.g. 4000x3000 to
        // 1000x750 gives 0.25 and 0.25; unequal factors would change the aspect ratio.
        float xScale = (float)targetSize.x / bitmapWidth;
        float yScale = (float)targetSize.y / bitmapHeight;

        // マトリクスを作成します。
        Matrix matrix;
        matrix = new Matrix();
        matrix.reset();
        matrix.postScale(xScale, yScale);

        DebugLog.logDebug(TAG, "image xScale=" + xScale + " width=" + bitmapWidth + " yScale=" + yScale + " height=" + bitmapHeight);

        // リサイズした Bitmap を作成
        Bitmap newBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The source is never recycled here, even on failure; convertIntentToBitmap compares
        // references before recycling it.
        if(newBitmap == null) {
            DebugLog.logError(TAG, "Can't convert the image.");
            throw new IOException("Can't convert the image.");
        }

        DebugLog.logDebug(TAG, "newBitmap width=" + newBitmap.getWidth() + " height=" + newBitmap.getHeight());
        return newBitmap;
    }

    /**
     * 画像をロードした情報を覚える構造体です。
     */
    public static class BitmapInfo {
        /**
         * コンストラクタです。
         * @param pixels_per_meter メートルあたりのピクセル数。
         */
        public BitmapInfo(int pixels_per_meter) {
            // Field initializers run first and these assignments follow; dpi is derived once here,
            // so changing pixelsPerMeter later requires another computeDpi call.
            this.pixelsPerMeter = pixels_per_meter;
            this.bitmap = null;
            computeDpi();
        }

        /**
         * DPI を計算します。
         */
        public void computeDpi() {
            // メートルあたりのピクセル数からインチあたりのドット数 (DPI) に変換
            if(pixelsPerMeter == 0) {
                // 0の場合は、変換せずそのまま
                this.dpi = 0;
                // Zero means unknown density and stays 0 DPI instead of being clamped to 1.
                return;
            }

            int tempDpi;
            // An inch is 0.0254 meters, so DPI is pixels per meter times 0.0254, e.g. 2835 gives
            // 72.009, rounded to 72, and 11811 gives 299.9994, rounded to 300.
            double doubledpi = pixelsPerMeter * 0.0254;
            double rounddpi = Math.round(doubledpi);
            // Negative densities and values of 1 to 19 pixels per meter round to 0 or below and
            // become 1; anything above 65535 is capped at 65535.
            if(rounddpi <= 0) {
                // 0は表現できないので、最小値となる1にする
                tempDpi = 1;
            } else if(rounddpi <= 65535.0) {
                tempDpi = (int)rounddpi;
            } else {
                // 最大値 65535 におさめる
                tempDpi = 65535;
            }
            this.dpi = tempDpi;
        }

        /**
         * メートルごとのピクセル数。
         */
        public int pixelsPerMeter = 0;
        /**
         * インチ単位のDPI。
         */
        public int dpi = 0;
        /**
         * ビットマップ。Recycle はしないので、必要であれば呼び出し元で行います。
         */
        public Bitmap bitmap = null;
    }

}
