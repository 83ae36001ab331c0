/*
 * Encodes a sequence of raw YUV frames into H.264 with an Android MediaCodec encoder, writes the
 * encoded stream to a side file next to the target path, and then wraps that stream into an MP4
 * with mp4parser. A caller runs start first, then calls appendImage once per frame with the last
 * call flagged, then calls end; cancel and requestCancel abort the run. start lists the device's
 * encoders and expands each one into candidates by color format and profile/level. It drops
 * candidates that are already recorded as failed and tries the rest in order until one configures
 * and starts. Instance fields hold the live codec, its buffer arrays, the output stream and the
 * chosen setting, and every later call checks or clears them.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import app.diagnostics.CrashReporter;
import app.diagnostics.DebugLog;
import app.diagnostics.ErrorMessages;

import org.mp4parser.Container;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.ne.cytemex.ibispaintx.app.jni.StringResource;

import org.mp4parser.muxer.builder.DefaultMp4Builder;

import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;

import org.mp4parser.muxer.tracks.h264.H264TrackImpl;

import org.mp4parser.muxer.tracks.AACTrackImpl;

/**
 * ムービーを作成します
 */
public class MovieMaker {
    // ログのタグ
    private static final String TAG = "MovieMaker";
    // H.264/AVC の MIME タイプ
    private static final String MIME_TYPE = "video/avc";
    // h264 ファイルの拡張子
    private static final String H264_EXTENSION = ".h264";
    // Samsung のメーカー名
    private static final String MANUFACTURER_SAMSUNG = "SAMSUNG";

    /**
     * Packs the required frame-size step with the width in the high 16 bits and the height in the
     * low 16 bits, and start unpacks it. So 16 * 65536 + 16 = 1048592 gives a base of 16 by 16.
     */
    public static int getMovieBaseSize() {
        return 16 * 65536 + 16;
    }

    /**
     * コーデックで扱う動画ファイルのプロファイルレベルの値を格納するクラス
     */
    private static class ProfileLevelValue {
        /**
         * Caps for one level, filled only by getH264ProfileLevelValue. This one bounds the count
         * of 16x16 macroblocks in a single frame.
         */
        public int maxMacroblocksPerFrame = 0;
        /**
         * Bounds the frame's macroblock count times the frame rate. filterSettingsByProfileLevel
         * compares it with that product rounded up.
         */
        public int maxMacroblocksPerSecond = 0;
        /**
         * In bits per second, compared directly with the requested bitRate.
         */
        public int maxBitRate = 0;
    }

    /**
     * コーデックのエンコード設定を格納するクラス
     */
    private static class EncodingSetting {
        /**
         * コーデック名
         */
        private String encoderName = null;
        /**
         * コーデックのカラーフォーマット
         */
        private int colorFormat = 0;
        /**
         * プロファイル
         */
        private int profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        /**
         * プロファイルレベル
         */
        private int level = 0;
        /**
         * 入力バッファの画像フォーマット（0ならI420、1ならNV12/NV21）
         */
        private int inputColorFormat = -1;

        /**
         * コンストラクタ
         */
        public EncodingSetting() {
        }

        /**
         * コンストラクタ
         *
         * @param original コピー元の設定
         */
        public EncodingSetting(EncodingSetting original) {
            // Copies each field so that filterSettingsByProfileLevel can clone one color-format
            // candidate once per accepted profile, and then set profile and level on each copy
            // without touching the source.
            this.encoderName = original.encoderName;
            this.colorFormat = original.colorFormat;
            this.profile = original.profile;
            this.level = original.level;
            this.inputColorFormat = original.inputColorFormat;
        }

        /**
         * equalsメソッドの実装
         *
         * @param o 比較対象
         * @return 同じ内容なら true、異なる内容なら false を返す
         */
        @Override
        public boolean equals(Object o) {
            // Equality over all five fields lets optimizeEncodingSetting find a freshly built
            // candidate in the set of earlier failures, even though the failed object is a
            // different instance built on an earlier pass.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EncodingSetting that = (EncodingSetting) o;

            if (this.colorFormat != that.colorFormat) return false;
            if (this.profile != that.profile) return false;
            if (this.level != that.level) return false;
            if (this.inputColorFormat != that.inputColorFormat) return false;
            return encoderName != null ? encoderName.equals(that.encoderName) : that.encoderName == null;
        }

        /**
         * hashCodeメソッドの実装
         *
         * @return インスタンスのハッシュ値
         */
        @Override
        public int hashCode() {
            // Combines the same five fields that equals compares, so equal settings land in the
            // same HashSet bucket. A null encoderName contributes 0 to the hash.
            int result = encoderName != null ? encoderName.hashCode() : 0;
            result = 31 * result + colorFormat;
            result = 31 * result + profile;
            result = 31 * result + level;
            result = 31 * result + inputColorFormat;
            return result;
        }
    }

    /**
     * 出力ファイルパス
     */
    private String outputPath = null;
    /**
     * 幅
     */
    private int width = 0;
    /**
     * 高さ
     */
    private int height = 0;
    /**
     * 初期化済みの MediaCodec インスタンス
     */
    private MediaCodec codec = null;
    /**
     * 現在使用しているコーデックの初期化パラメータ
     */
    private EncodingSetting currentSetting = null;
    /**
     * コーデックの出力情報
     */
    private MediaCodec.BufferInfo bufferInfo = null;
    /**
     * コーデックの入力バッファの配列
     */
    private ByteBuffer[] inputBuffers = null;
    /**
     * コーデックの出力バッファの配列
     */
    private ByteBuffer[] outputBuffers = null;
    /**
     * 出力ストリーム
     */
    private OutputStream outputStream = null;
    /**
     * ビットレート
     */
    private int bitRate = 0;
    /**
     * フレームレート
     */
    private float frameRate = 0;
    /**
     * iフレームの間隔（秒単位）
     */
    private int iFrameInterval = 0;

    /**
     * 完成したフレーム数
     */
    private int frameCount = 0;

    /**
     * エラーメッセージ
     */
    private String errorMessage = null;
    /**
     * 初期化に失敗した設定のリスト
     */
    private List<EncodingSetting> failedSettings = new ArrayList<>();
    /**
     * キャンセル要求がある場合は true、なければ false
     */
    private boolean cancelRequested = false;

    /**
     * コンストラクタ
     */
    public MovieMaker() {
    }

    /**
     * ムービーの作成を開始する
     *
     * @param filename ムービーファイル
     * @param width    幅
     * @param height   高さ
     * @param bitRate  ビットレート（例：2048 * 1024）
     * @param fps      フレーム / 秒
     * @param iFrame   iフレームを打つ間隔（秒単位）
     * @return 成功した場合は true、失敗した場合は false を返す
     */
    public boolean start(String filename, int width, int height, int bitRate, float fps, int iFrame) {
        // 既に準備ができている場合は何もしない
        if (this.codec != null && this.outputStream != null) {
            // Returns true without touching any state when a codec and stream are already live. On
            // such a repeat call the new arguments are ignored until end or cancel clears the
            // codec.
            return true;
        }

        // Rejects any empty path and any non-positive size, rate or interval before any state
        // changes. The error text comes from the localized string table.
        if (filename == null || filename.length() <= 0 ||
                width <= 0 || height <= 0 || bitRate <= 0 || fps <= 0 || iFrame <= 0) {
            // 入力値が不正
            this.errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            return false;
        }
        // Width and height must be whole multiples of the unpacked base, which is 16 by 16 here.
        // For example, 1280x720 passes, while 1000x720 fails because 1000 % 16 = 8.
        final int step = getMovieBaseSize();
        final int baseWidth = (step >> 16) & 0x0000FFFF;
        final int baseHeight = step & 0x0000FFFF;
        if (width % baseWidth != 0 || height % baseHeight != 0) {
            // 幅か高さがベースサイズの倍数じゃない
            DebugLog.logError(TAG, "start: Parameter width or height is not multiple of base size."
                    + " width: " + width + " baseWidth: " + baseWidth
                    + " height: " + height + " baseHeight: " + baseHeight);
            this.errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            return false;
        }

        DebugLog.logDebug(TAG, "start: "
                + "path: " + filename
                + " width: " + width
                + " height: " + height
                + " bitRate: " + bitRate
                + " frameRate: " + fps
                + " iFrameInterval: " + iFrame);
        // Resets the state for this run before the encoder search. failedSettings is not cleared
        // here, so settings that failed on an earlier start of this same instance stay excluded.
        this.currentSetting = null;
        this.bufferInfo = null;
        this.inputBuffers = null;
        this.outputBuffers = null;
        this.outputPath = filename;
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.frameRate = fps;
        this.iFrameInterval = iFrame;
        this.frameCount = 0;
        this.errorMessage = null;
        this.cancelRequested = false;

        // コーデックの設定リストを取得
        final List<EncodingSetting> encodingSettingList = getEncodingSettingList(MIME_TYPE,
                width, height, bitRate, fps);
        // Removes candidates that are known to fail, editing the list in place. It accepts a null
        // list, so the check below still catches a null result from getEncodingSettingList when
        // the parameters were invalid.
        optimizeEncodingSetting(encodingSettingList);
        if (encodingSettingList == null || encodingSettingList.size() <= 0) {
            // 一つもコーデックが見つからなかった
            DebugLog.logError(TAG, "start: There is no AVC encoder on this device.");
            this.errorMessage = "There is no AVC encoder on this device.";
            return false;
        }

        // 初期化パラメータでコーデックの初期化を試みる
        final StringBuilder descriptionBuilder = new StringBuilder();
        // Tries candidates in list order. That order follows the device's codec order and, within
        // one codec, puts Main-profile copies before Baseline ones. The first candidate that is
        // created, configured and started wins.
        for (EncodingSetting setting : encodingSettingList) {
            if (setting == null
                    || setting.encoderName == null || setting.encoderName.length() <= 0
                    || setting.colorFormat == 0 || setting.inputColorFormat == -1)
            {
                DebugLog.logWarning(TAG, "start: setting is invalid.");
                continue;
            }

            // コーデックの生成を試みる
            boolean codecStarted = false;
            try {
                DebugLog.logDebug(TAG, "start: "
                        + "Using encoder name=" + setting.encoderName
                        + ", color format=" + setting.colorFormat
                        + ", profile level=" + setting.profile + "/" + setting.level
                        + ", input color format=" + setting.inputColorFormat);
                // createEncoder returns null instead of throwing on its own failures. By then it
                // has already appended a description and added the setting to failedSettings, so a
                // null result simply falls through to the next candidate.
                this.codec = createEncoder(setting, MIME_TYPE, width, height, bitRate,
                        this.frameRate, iFrame, descriptionBuilder);
                if (this.codec != null) {
                    // コーデックを起動する
                    this.codec.start();
                    // Set only after start returns, so the catch blocks know whether
                    // releaseEncoder has to call stop before release.
                    codecStarted = true;
                    this.bufferInfo = new MediaCodec.BufferInfo();
                    // The buffer arrays are fetched once here. appendImage replaces outputBuffers
                    // when the codec reports that its output buffers changed.
                    this.inputBuffers = this.codec.getInputBuffers();
                    this.outputBuffers = this.codec.getOutputBuffers();
                    this.currentSetting = setting;
                    break;
                }
            } catch (IllegalStateException e) {
                // A MediaCodec.CodecException gets diagnostic logging through
                // handleCodecException, and any other IllegalStateException gets a generic
                // message. In both cases the setting is recorded as failed and every codec field
                // is reset, so the next candidate starts clean.
                DebugLog.logErrorThrowable(TAG, "start: Invalid codec state: " + describeSetting(setting), e);
                if (isCodecException(e)) {
                    handleCodecException(e, setting, descriptionBuilder);
                } else {
                    CrashReporter.logMessage("MovieMaker.start: Invalid codec state: " + describeSetting(setting));
                    descriptionBuilder.append(describeSetting(setting));
                    descriptionBuilder.append(ErrorMessages.buildMessage(":\nInvalid codec state.", e));
                }

                // This can add a setting that createEncoder already added. The duplicates collapse
                // when optimizeEncodingSetting copies the list into a HashSet.
                failedSettings.add(setting);
                if (this.codec != null) {
                    releaseEncoder(this.codec, codecStarted);
                    this.codec = null;
                }
                this.bufferInfo = null;
                this.inputBuffers = null;
                this.outputBuffers = null;
                this.currentSetting = null;

                CrashReporter.logException(e);
            } catch (Exception e) {
                // Covers start, getInputBuffers or getOutputBuffers throwing anything other than
                // IllegalStateException. The cleanup is the same as in the branch above, so the
                // loop continues with no codec held.
                DebugLog.logErrorThrowable(TAG, "start: Failed to start the encoder.", e);
                CrashReporter.logMessage("MovieMaker.start: Failed to start the encoder: " + describeSetting(setting));
                descriptionBuilder.append(describeSetting(setting));
                descriptionBuilder.append(ErrorMessages.buildMessage(":\nFailed to start the encoder.", e));

                failedSettings.add(setting);
                if (this.codec != null) {
                    releaseEncoder(this.codec, codecStarted);
                    this.codec = null;
                }
                this.bufferInfo = null;
                this.inputBuffers = null;
                this.outputBuffers = null;
                this.currentSetting = null;

                CrashReporter.logException(e);
            }

            if (this.currentSetting != null) {
                // コーデックの初期化ができれば抜ける
                break;
            }

            // Separates each failed candidate's description, so the final message shows one block
            // per attempt.
            descriptionBuilder.append('\n');
        }

        if (this.currentSetting == null) {
            // コーデックを一つも初期化できなかった
            DebugLog.logError(TAG, "start: Failed to initialize and start the encoder.");
            // Combines the descriptions of every failed attempt into the user-facing message. trim
            // drops the newline added after the last one.
            this.errorMessage = "Failed to start encoding.\n" + descriptionBuilder.toString().trim();
            return false;
        }

        // ファイルストリームを生成
        try {
            // The encoded stream goes to outputPath plus ".h264". The MP4 at outputPath itself is
            // written only by end.
            outputStream = new FileOutputStream(getH264Path());
        } catch (FileNotFoundException e) {
            DebugLog.logErrorThrowable(TAG, "start: Can't open the output file stream: " + getH264Path(), e);
            this.errorMessage = ErrorMessages.buildMessage("Can't open the output file.", e);
            // The codec was started above, so it is stopped and released here before failure is
            // reported. This leaves the instance with no codec, exactly as if start had never
            // found one.
            releaseEncoder(this.codec, true);
            this.codec = null;
            this.bufferInfo = null;
            this.inputBuffers = null;
            this.outputBuffers = null;
            this.currentSetting = null;
            return false;
        }

        return true;
    }

    /**
     * ムービーの作成をキャンセルする
     */
    public void requestCancel() {
        // Only raises a flag. appendImage checks it before each loop pass and stops feeding
        // frames, while the codec, stream and files stay as they are until cancel or end runs.
        DebugLog.logDebug(TAG, "requestCancel");
        this.cancelRequested = true;
    }

    /**
     * ムービーの作成を中断する
     */
    public void cancel() {
        DebugLog.logDebug(TAG, "cancel");

        // コーデックを解放
        if (this.codec != null) {
            // Passes true because a non-null codec at this point has been started. start nulls the
            // field whenever codec.start fails.
            releaseEncoder(this.codec, true);
            this.codec = null;
        }
        this.currentSetting = null;
        this.bufferInfo = null;
        this.inputBuffers = null;
        this.outputBuffers = null;

        // The stream is closed before the files are deleted, so the side file is not held open.
        // Both the MP4 target and the .h264 side file are removed, leaving nothing from this run
        // on disk.
        closeOutputStream();

        // ファイルを削除
        removeOutputFile();
        removeH264File();
    }

    /**
     * 作成したムービーを保存する
     *
     * @return 成功した場合は true、失敗した場合は false を返す
     */
    public boolean end() {
        DebugLog.logDebug(TAG, "end");

        if (this.codec == null) {
            // With no codec there is no open stream or side file for this run, so nothing is
            // muxed.
            DebugLog.logWarning(TAG, "end: Encoder is not started.");
            // この場合は本来ファイルストリームが存在しないのでそのまま成功扱いにしてしまう
            return true;
        }

        // コーデックを停止する
        try {
            // Failures to stop are stored in errorMessage rather than returned at once, so the
            // release and stream close below still run. The stored error then makes the MP4 step
            // skip. Because stop has already been attempted here, the release below passes false.
            this.codec.stop();
        } catch (IllegalStateException e) {
            DebugLog.logErrorThrowable(TAG, "stop: Illegal codec state.", e);
            if (isCodecException(e)) {
                final StringBuilder descriptionBuilder = new StringBuilder();
                handleCodecException(e, this.currentSetting, descriptionBuilder);
                this.errorMessage = descriptionBuilder.toString();
            } else {
                this.errorMessage = ErrorMessages.buildMessage(describeSetting(this.currentSetting) + ":\nFailed to finish encoding.", e);
                CrashReporter.logMessage("MovieMaker.end: Illegal codec state: " + describeSetting(this.currentSetting));
            }
            CrashReporter.logException(e);
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "stop: Failed to stop the encoder.", e);
            this.errorMessage = ErrorMessages.buildMessage(describeSetting(this.currentSetting) + ":\nFailed to finish the encode.", e);
            CrashReporter.logMessage("MovieMaker.end: Failed to finish the encode: " + describeSetting(this.currentSetting));
            CrashReporter.logException(e);
        }

        // コーデックを解放
        releaseEncoder(this.codec, false);
        this.codec = null;
        this.currentSetting = null;

        // If the side file cannot be flushed there is nothing reliable to mux. Only the .h264 file
        // is removed, and closeOutputStream has already set errorMessage.
        if (!this.closeOutputStream()) {
            this.removeH264File();
            return false;
        }

        boolean result = false;
        // Any error already recorded skips muxing and makes end return false. That includes an
        // error left by an appendImage call or by stopping the codec above.
        if (this.errorMessage == null) {
            // MP4ファイルを作成
            result = createMP4File(getH264Path(), this.frameRate, null, this.outputPath);
            // A failed mux can leave a partial MP4 at outputPath, so that file is deleted.
            if (!result) {
                // 出力ファイルを削除
                this.removeOutputFile();
            }
        }

        // h264 形式のファイルを削除
        this.removeH264File();
        // The side file is removed on both success and failure, so after end only the MP4 can
        // remain.
        return result;
    }

    /**
     * 現在のエンコード設定の入力カラーフォーマットを返す
     *
     * @return 入力カラーフォーマット（0ならI420、1ならNV12/NV21）。エンコードが開始されていない場合は -1
     */
    public int getColorFormat() {
        // The value tracks the encoder that is live now. After appendImage returns 2, it gives the
        // new encoder's layout, which differs from the one reported before.
        if (this.currentSetting == null)
            return -1;
        return this.currentSetting.inputColorFormat;
    }

    /**
     * エラーメッセージを返す
     *
     * @return 最後に発生したエラーのメッセージ。エラーがない場合は null
     */
    public String getErrorMessage() {
        // Holds only the most recent failure. start clears it, and so does appendImage's fallback
        // restart, which goes through start.
        return this.errorMessage;
    }

    /**
     * フレームを追加する
     *
     * @param imageI420 追加するフレーム
     * @param isLast    最後のフレームの場合は true
     * @return 0 が返されたら正常、1 が返されたら失敗、2 が返されたらフレームカラーフォーマットが変わった
     */
    public int appendImage(byte[] imageI420, boolean isLast) {
        // A null or empty frame fails before the codec is touched, and no size check against width
        // and height is made here.
        if (imageI420 == null || imageI420.length <= 0) {
            this.errorMessage = "Frame image is invalid.";
            return 1;
        }

        // All five handles must be set. That is true only between a successful start and the next
        // end or cancel.
        if (this.codec == null || this.currentSetting == null || this.bufferInfo == null
                || this.inputBuffers == null || this.outputBuffers == null)
        {
            this.errorMessage = "Encoding is not started.";
            return 1;
        }
        DebugLog.logDebug(TAG, "appendImage: frame.length: " + imageI420.length + " isLast: " + isLast + " frameCount: " + this.frameCount);

        // フレームを追加する
        boolean finishedInput = false;
        boolean finishedOutput = false;
        boolean lastFrameQueued = false;
        // For an ordinary frame the loop runs until the frame is queued, draining at most one
        // output buffer per pass, so encoded output can lag several frames behind input. For the
        // last frame it queues the frame, queues an empty end-of-stream buffer on a later pass,
        // and then keeps draining until the encoder sends end of stream back. A cancel request
        // ends the loop before the next pass.
        while ((!finishedInput || (isLast && !finishedOutput)) && !cancelRequested) {
            try {
                if (!finishedInput) {
                    // 入力バッファの準備が出来ているかを10ミリ秒のタイムアウト付きで取得
                    final int bufferIndex = this.codec.dequeueInputBuffer(10000L);
                    // A negative index means no input buffer came free within the 10 ms wait. The
                    // pass still goes on to drain output, and draining output is what lets the
                    // codec free input buffers.
                    if (bufferIndex > -1) {
                        // The timestamp comes from the frame counter. For example, frame 3 at 30
                        // fps gives 3 * 1000000 / 30.0 = 100000 µs. The long product is divided in
                        // float arithmetic and then truncated back to long.
                        final long presentationTimeUs = (long) (this.frameCount * 1000000L / this.frameRate);
                        // The end-of-stream marker is queued only on a pass after the last frame
                        // itself went in, so that frame is never replaced by the empty marker
                        // buffer.
                        if (isLast && lastFrameQueued) {
                            // EOS を入力バッファへ指示する
                            this.codec.queueInputBuffer(bufferIndex, 0, 0,
                                    presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            finishedInput = true;
                        } else {
                            // 入力バッファへフレーム画像を登録する
                            final ByteBuffer buffer = inputBuffers[bufferIndex];
                            if (buffer == null) {
                                DebugLog.logError(TAG, "appendImage: Input buffer[" + bufferIndex + "] is null.");
                                this.errorMessage = describeSetting(this.currentSetting) + ":\nInput buffer is invalid: " + bufferIndex;
                                return 1;
                            }
                            // clear sets the position to 0 and the limit to the capacity. If the
                            // frame is larger than the buffer, put throws BufferOverflowException,
                            // and the generic catch below reports it.
                            buffer.clear();
                            DebugLog.logDebug(TAG, "appendImage: inputBuffer.remaining: " + buffer.remaining());
                            buffer.put(imageI420);
                            this.codec.queueInputBuffer(bufferIndex, 0, imageI420.length,
                                    presentationTimeUs, 0 /*flags*/);

                            // 最後のフレームの場合、EOS は次のループで入力バッファへ指示する
                            if (isLast) {
                                lastFrameQueued = true;
                            } else {
                                finishedInput = true;
                            }
                        }
                        // Counts every queued buffer, including the empty end-of-stream one, so
                        // timestamps keep rising within this run.
                        this.frameCount++;
                    } else {
                        DebugLog.logDebug(TAG, "appendImage: Input buffers are not ready.");
                    }
                }

                // 出力バッファを取得
                final int bufferIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, 10000L);
                // Only one output buffer is dequeued per pass. The sentinel results either log or
                // refresh state, and the loop comes back for more.
                if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    DebugLog.logDebug(TAG, "appendImage: Output buffers are not ready.");
                } else if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    DebugLog.logDebug(TAG, "appendImage: Output buffers are changed.");
                    // Output indexes from here on refer to the new array. Without this refresh,
                    // later indexes could point past the end of the old one.
                    this.outputBuffers = this.codec.getOutputBuffers();
                } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The new format is only logged. The bytes written to the side file are
                    // unaffected.
                    MediaFormat newFormat = this.codec.getOutputFormat();
                    DebugLog.logWarning(TAG, "appendImage: Output format is changed: " + newFormat);
                } else if (bufferIndex >= 0) {
                    // ファイルに追加する
                    final ByteBuffer buffer = this.outputBuffers[bufferIndex];
                    if (buffer == null) {
                        DebugLog.logError(TAG, "appendImage: Output buffer[" + bufferIndex + "] is null.");
                        this.errorMessage = describeSetting(this.currentSetting) + ":\nOutput buffer is invalid: " + bufferIndex;
                        return 1;
                    }
                    // offset and size come from the bufferInfo filled by dequeueOutputBuffer for
                    // this exact index.
                    final int offset = this.bufferInfo.offset;
                    final int size = this.bufferInfo.size;
                    DebugLog.logDebug(TAG, "appendImage: Output buffer index: " + bufferIndex + " offset: " + offset + " size: " + size);
                    if (size <= 0) {
                        DebugLog.logWarning(TAG, "appendImage: Got an empty data.");
                    } else {
                        try {
                            // Position and limit enclose exactly the valid bytes. The position is
                            // reset after the copy, and the limit is left as set.
                            buffer.position(offset);
                            buffer.limit(offset + size);
                            final byte[] bufferArray = new byte[size];
                            buffer.get(bufferArray);
                            buffer.position(offset);
                            // Bytes are appended in output order with no filtering on flags, so
                            // any codec-config buffers also go into the stream that createMP4File
                            // later parses.
                            this.outputStream.write(bufferArray);
                        } catch (IOException e) {
                            DebugLog.logErrorThrowable(TAG, "appendImage: An I/O error occurred.", e);
                            CrashReporter.logException(e);
                            this.errorMessage = ErrorMessages.buildMessage("Can't write to the output file.", e);
                        } catch (BufferUnderflowException e) {
                            DebugLog.logErrorThrowable(TAG, "appendImage: Buffer Underflow.", e);
                            CrashReporter.logException(e);
                            this.errorMessage = ErrorMessages.buildMessage(describeSetting(this.currentSetting) + ":\nThe encoder outputted an invalid data: " + offset + ", " + size, e);
                        }
                    }
                    // End of stream is expected only while the last frame is finishing. If it
                    // arrives on an ordinary frame it is recorded as an error, and the loop ends
                    // at the check below.
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        DebugLog.logDebug(TAG, "appendImage: The encoder outputted EOS.");
                        if (isLast) {
                            finishedOutput = true;
                        } else {
                            DebugLog.logError(TAG, "appendImage: EOS of output buffer was detected before encoding is not ended.");
                            this.errorMessage = describeSetting(this.currentSetting) + ":\nEncoding ended unexpectedly.";
                        }
                    }
                    // Each valid index is handed back to the codec, even after a write or
                    // underflow error, so the encoder does not run short of output buffers.
                    this.codec.releaseOutputBuffer(bufferIndex, false);
                } else {
                    // Any other negative value matches none of the known sentinels, so encoding
                    // stops with an error.
                    DebugLog.logError(TAG, "appendImage: Output buffer index is invalid: " + bufferIndex);
                    this.errorMessage = describeSetting(this.currentSetting) + ":\nThe encoder outputted an invalid value: " + bufferIndex;
                    break;
                }

                // Errors set during this pass, including the write and end-of-stream errors above,
                // end the loop, and the method then returns 1.
                if (this.errorMessage != null) {
                    // エラーが発生した場合はそのまま終了する
                    break;
                }
            } catch (IllegalStateException e) {
                DebugLog.logErrorThrowable(TAG, "appendImage: Invalid codec state: " + describeSetting(this.currentSetting), e);
                // A CodecException is described and logged but never answered with a switch to
                // another encoder.
                if (isCodecException(e)) {
                    final StringBuilder descriptionBuilder = new StringBuilder();
                    handleCodecException(e, this.currentSetting, descriptionBuilder);
                    this.errorMessage = descriptionBuilder.toString();
                } else if (finishedInput == false && this.frameCount == 0 ||
                        finishedInput == true && this.frameCount == 1)
                {
                    // 最初の段階で例外になった場合はコーデックの初期化に失敗した可能性が高いので別のコーデックで開始する
                    DebugLog.logError(TAG, "appendImage: Failed to initialize and start the encoder: " + describeSetting(this.currentSetting));
                    // This branch handles a plain IllegalStateException while the first frame is
                    // in flight, meaning either nothing is queued yet or exactly one buffer is
                    // queued and input is done. It treats the failure as a bad encoder choice: the
                    // setting is marked failed, everything is torn down, and start searches again
                    // without it.
                    DebugLog.logError(TAG, "appendImage: Switch to other encoding setting...");
                    CrashReporter.logMessage("MovieMaker.appendImage: Failed to initialize the encoder: " + describeSetting(this.currentSetting));

                    // Captured before cancel, because cancel nulls currentSetting. The captured
                    // value is compared with the replacement encoder's layout below.
                    final int colorFormat = this.currentSetting.inputColorFormat;
                    this.failedSettings.add(this.currentSetting);
                    // cancel also deletes the side file. Since at most one buffer had been queued,
                    // the restarted encoder begins a fresh side file with frameCount back at 0.
                    this.cancel();
                    // Replays the parameters saved by the first start. A pending cancel request
                    // skips the restart, and the failure message below is set instead.
                    if (!this.cancelRequested && this.start(this.outputPath, this.width, this.height,
                            this.bitRate, this.frameRate, this.iFrameInterval))
                    {
                        CrashReporter.logException(e);
                        // If the replacement encoder takes a different YUV layout, the frame in
                        // hand no longer matches it. That frame is not requeued, and the return
                        // value 2 reports the layout change.
                        if (colorFormat != this.currentSetting.inputColorFormat) {
                            // 画像のカラーフォーマットが変わった場合は終了する
                            return 2;
                        }
                        // 別のコーデックで開始できた場合は続行する
                        finishedInput = false;
                        // With the same layout, the loop resumes with the same frame array and
                        // queues it into the new encoder.
                        continue;
                    } else {
                        // Reached when start failed or was skipped because of a cancel request.
                        // The message lists every setting collected in failedSettings so far.
                        this.errorMessage = "Failed to initialize and start all codec.\n" + describeFailedSettings();
                    }
                } else {
                    this.errorMessage = ErrorMessages.buildMessage(describeSetting(this.currentSetting) + ":\nInvalid codec state.", e);
                    CrashReporter.logMessage("MovieMaker.appendImage: Invalid codec state: " + describeSetting(this.currentSetting));
                }
                // Reached by every branch here except the successful switch, which continued the
                // loop instead.
                CrashReporter.logException(e);
                break;
            } catch (Exception e) {
                DebugLog.logErrorThrowable(TAG, "appendImage: Failed to encode a frame: " + describeSetting(this.currentSetting), e);
                CrashReporter.logMessage("MovieMaker.appendImage: Failed to encode a frame: " + describeSetting(this.currentSetting));
                this.errorMessage = ErrorMessages.buildMessage(describeSetting(this.currentSetting) + ":\nFailed to encode a frame.", e);
                CrashReporter.logException(e);
                break;
            }
        }

        // errorMessage is not cleared on entry, so an error left by an earlier call also returns
        // 1. A cancel request with no error returns 0.
        return this.errorMessage == null ? 0 : 1;
    }

    /**
     * mp4ファイルを生成する
     *
     * @param filenameH264 H.264形式の動画ファイル名
     * @param frameRate フレームレート
     * @param audioFilename サウンドのファイル名
     * @param filenameMp4 mp4形式の動画ファイル名
     * @return 成功した場合は true、失敗した場合は false を返す
     */
    private boolean createMP4File(String filenameH264, double frameRate, String audioFilename, String filenameMp4) {
        // The frameRate parameter is only validated. The timescale choice below reads the field
        // this.frameRate instead. end passes a null audio name, so only the video track is added
        // on that path.
        if (filenameMp4 == null || filenameMp4.length() <= 0
                || frameRate <= 0 || Double.isInfinite(frameRate) || Double.isNaN(frameRate))
        {
            DebugLog.logWarning(TAG, "createMP4File: Parameter(s) is/are invalid.");
            this.errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            return false;
        }

        // Declared outside the try so that finally can close whatever was opened, whichever step
        // threw.
        FileOutputStream fos = null;
        FileDataSourceImpl videoTrack = null;
        FileDataSourceImpl audioTrack = null;
        try {
            // ビデオファイルを開く
            final Movie movie = new Movie();
            if (filenameH264 != null && filenameH264.length() > 0) {
                int frameTick;
                int timescale;
                // Each branch yields a pair whose ratio timescale / frameTick is the frame rate,
                // e.g. 30000 / 1001 for 29.97.
                if (this.frameRate == 14.985F) {
                    timescale = 15000;
                    frameTick = 1001;
                } else if (this.frameRate == 23.976F) {
                    timescale = 24000;
                    frameTick = 1001;
                } else if (this.frameRate == 29.97F) {
                    timescale = 30000;
                    frameTick = 1001;
                } else if ((double) (int) this.frameRate == this.frameRate) {
                    timescale = (int) this.frameRate;
                    frameTick = 1;
                } else {
                    // Other fractional rates keep three decimals, so 12.5 fps gives 12500 / 1000.
                    // Any digits past the third are cut off by the int cast.
                    timescale = (int) (this.frameRate * 1000.0F);
                    frameTick = 1000;
                }
                // The H.264 track reads its samples from this data source, so the source is closed
                // only in finally, after the container is written.
                videoTrack = new FileDataSourceImpl(filenameH264);
                H264TrackImpl h264Track = new H264TrackImpl(videoTrack, "eng", timescale, frameTick);
                // The library sizes the avc1 entry before it reads the SPS, so the movie's size is set here.
                VisualSampleEntry sampleEntry = (VisualSampleEntry) h264Track.getSampleEntries().get(0);
                sampleEntry.setWidth(this.width);
                sampleEntry.setHeight(this.height);
                movie.addTrack(h264Track);
            }
            // オーディオファイルを開く
            if (audioFilename != null && audioFilename.length() > 0) {
                audioTrack = new FileDataSourceImpl(audioFilename);
                movie.addTrack(new AACTrackImpl(audioTrack));
            }

            // mp4 形式で出力する
            final Container mp4File = new DefaultMp4Builder().build(movie);
            fos = new FileOutputStream(filenameMp4);
            // Writes through the file's channel. The flush below is called on the stream that owns
            // the channel.
            mp4File.writeContainer(fos.getChannel());

            fos.flush();
        } catch (IOException e) {
            DebugLog.logErrorThrowable(TAG, "createMP4File: I/O error occurred.", e);
            this.errorMessage = ErrorMessages.buildMessage("Failed to create the MP4 file.", e);
            return false;
        } catch (RuntimeException e) {
            DebugLog.logErrorThrowable(TAG, "An error occurred.", e);
            this.errorMessage = ErrorMessages.buildMessage("Failed to create the MP4 file.", e);
            return false;
        } finally {
            // Close failures are only logged. The existence and length check below decides the
            // result.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    DebugLog.logWarningThrowable(TAG, "close() failed.", e);
                }
            }
            if (audioTrack != null) {
                try {
                    audioTrack.close();
                } catch (IOException e) {
                    DebugLog.logWarningThrowable(TAG, "close() failed.", e);
                }
            }
            if (videoTrack != null) {
                try {
                    videoTrack.close();
                } catch (IOException e) {
                    DebugLog.logWarningThrowable(TAG, "close() failed.", e);
                }
            }
        }

        // Even without an exception, a missing or zero-length file counts as failure.
        final File file = new File(filenameMp4);
        if (!file.exists() || file.length() <= 0) {
            this.errorMessage = "MP4 file was not created.";
            return false;
        }

        return true;
    }

    /**
     * h.264 ファイルの出力ストリームを閉じる
     */
    private boolean closeOutputStream() {
        // The path is computed only for the log message.
        final String h264Path = getH264Path();

        // ファイルストリームを閉じる
        if (this.outputStream != null) {
            try {
                // If the flush fails the method returns false, but finally still closes the stream
                // and nulls the field, so no path leaves the stream open.
                this.outputStream.flush();
            } catch (IOException e) {
                DebugLog.logErrorThrowable(TAG, "stop: Failed to flush the output stream: " + h264Path, e);
                this.errorMessage = ErrorMessages.buildMessage("Failed to flush the output file.", e);
                return false;
            } finally {
                try {
                    this.outputStream.close();
                } catch (IOException e) {
                    DebugLog.logWarningThrowable(TAG, "close() failed.", e);
                }
                // Nulling the field makes a repeat call a no-op that returns true, for example
                // cancel after end.
                this.outputStream = null;
            }
        }

        return true;
    }

    /**
     * mp4ファイルを削除する
     */
    private void removeOutputFile() {
        // With no path recorded there is nothing to delete. A missing file is skipped, and a
        // failed delete is only logged, so cleanup never reports an error to the caller.
        final String outputPath = this.outputPath;
        if (outputPath == null) {
            return;
        }

        // ファイルを削除
        final File file = new File(outputPath);
        if (file.exists() && !file.delete()) {
            DebugLog.logWarning(TAG, "removeOutputFile: Failed to remove the output file: " + outputPath);
        }
    }

    /**
     * h264ファイルを削除する
     */
    private void removeH264File() {
        // The same skip and log-only behavior as removeOutputFile, applied to the side file
        // derived from outputPath.
        final String h264Path = getH264Path();

        // ファイルを削除
        final File file = new File(h264Path);
        if (file.exists() && !file.delete()) {
            DebugLog.logWarning(TAG, "removeH264File: Failed to remove the h.264 file: " + h264Path);
        }
    }

    /**
     * エンコーダを解放する
     *
     * @param encoder    解放するエンコーダ
     * @param needToStop stopメソッドを呼ぶ必要がある場合は true
     */
    private void releaseEncoder(MediaCodec encoder, boolean needToStop) {
        // Accepts null so that cleanup paths can call it without checking first.
        if (encoder == null) {
            DebugLog.logWarning(TAG, "releaseEncoder: Parameter encoder is null.");
            return;
        }

        try {
            // stop applies only to a started codec, so callers pass false when codec.start was
            // never reached or stop has already run. Errors from stop are logged, and release
            // still runs.
            if (needToStop) {
                encoder.stop();
            }
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "releaseEncoder: stop() failed.", e);
        }

        try {
            // Errors from release are only logged. Every caller drops its reference right after
            // this call.
            encoder.release();
        } catch (Exception e) {
            DebugLog.logWarningThrowable(TAG, "releaseEncoder: release() failed.", e);
        }
    }

    /**
     * .h264ファイルのパスを返す
     *
     * @return .h264ファイルのパス
     */
    private String getH264Path() {
        // The side file sits next to the MP4 and takes its name, for example out.mp4 gives
        // out.mp4.h264.
        return this.outputPath + H264_EXTENSION;
    }

    /**
     * 初期化の失敗したコーデックの設定を文字列で返す
     *
     * @return 初期化に失敗したコーデックの文字列
     */
    private String describeFailedSettings() {
        // One line per recorded failure, in the order the failures happened. A setting added twice
        // appears twice.
        final StringBuilder builder = new StringBuilder();
        for(EncodingSetting setting : failedSettings) {
            builder.append(describeSetting(setting));
            builder.append('\n');
        }
        // trim drops the newline after the last entry.
        return builder.toString().trim();
    }

    /**
     * 設定を文字列で表した結果を返す
     *
     * @param setting 文字列表現したい設定
     * @return 設定の文字列表現
     */
    private String describeSetting(EncodingSetting setting) {
        // A null setting is shown as the localized text for "Unknown".
        if (setting == null) {
            return StringResource.getInstance().getText("Unknown");
        }

        // The output is the encoder name, color format, profile, level and input layout, joined by
        // ", ", matching the field order of EncodingSetting.
        final StringBuilder description = new StringBuilder();
        description.append(setting.encoderName);
        description.append(", ");
        description.append(setting.colorFormat);
        description.append(", ");
        description.append(setting.profile);
        description.append(", ");
        description.append(setting.level);
        description.append(", ");
        description.append(setting.inputColorFormat);
        description.trimToSize();
        return description.toString();
    }

    /**
     * 与えられたパラメータでコーデックとして設定する
     *
     * @param setting  設定情報
     * @param mimeType コーデックの MIME 形式
     * @param width    幅
     * @param height   高さ
     * @param bitRate  ビットレート（例：2048 * 1024）
     * @param fps      フレーム / 秒
     * @param iFrame   iフレームを打つ間隔（秒単位）
     * @param errorMessageBuilder エラーメッセージの格納先
     * @return 生成に成功した場合はコーデックのインスタンス、失敗した場合は null を返す
     */
    private MediaCodec createEncoder(EncodingSetting setting, String mimeType, int width, int height,
                                     int bitRate, double fps, int iFrame, StringBuilder errorMessageBuilder)
    {
        // Checks every setting field and stream parameter again. On invalid input it appends a
        // description and returns null without adding the setting to failedSettings.
        if (setting == null
                || setting.encoderName == null || setting.encoderName.length() <= 0
                || setting.colorFormat == 0 || setting.inputColorFormat == -1
                || width <= 0 || height <= 0 || bitRate <= 0 || fps <= 0 || Double.isInfinite(fps)
                || Double.isNaN(fps) || iFrame <= 0)
        {
            DebugLog.logWarning(TAG, "createEncoder: Parameter(is) is/are invalid.");
            if (errorMessageBuilder != null) {
                errorMessageBuilder.append(describeSetting(setting));
                errorMessageBuilder.append(":\n");
                errorMessageBuilder.append(StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter"));
            }
            return null;
        }

        // 指定されたコーデック名でコーデック生成を試みる
        MediaCodec codec = null;
        try {
            // createByCodecName throws IOException when the named codec cannot be created. codec
            // then stays null, so that catch has nothing to release.
            codec = MediaCodec.createByCodecName(setting.encoderName);
            // MIME 形式、幅、高さを設定
            final MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
            // カラーフォーマットを設定
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, setting.colorFormat);
            // ビットレートを設定
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            // フレームレートを設定
            mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, (float) fps);
            // iフレームの間隔を設定
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrame);
            // Android 6.0以降でMainプロファイルならプロファイルとレベルを設定
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    setting.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain)
            {
                // Profile and level are set only for Main profile on API 23 and above. Baseline
                // candidates leave both to the encoder's default.
                mediaFormat.setInteger(MediaFormat.KEY_PROFILE, setting.profile);
                mediaFormat.setInteger(MediaFormat.KEY_LEVEL, setting.level);
            }
            // エンコーダーを初期化する
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
            DebugLog.logErrorThrowable(TAG, "createEncoder: Failed to create the encoder: " + describeSetting(setting), e);
            CrashReporter.logMessage("MovieMaker.createEncoder: Failed to create the encoder: " + describeSetting(setting));
            if (errorMessageBuilder != null) {
                errorMessageBuilder.append(describeSetting(setting));
                errorMessageBuilder.append(ErrorMessages.buildMessage(":\nFailed to create the encoder.", e));
            }
            // Every failure path adds the setting to failedSettings so later searches skip it, and
            // it releases any codec already created without stopping it. The caller sees only a
            // null return plus the text appended to the builder.
            failedSettings.add(setting);
            CrashReporter.logException(e);
            codec = null;
        } catch (IllegalArgumentException e) {
            DebugLog.logErrorThrowable(TAG, "createEncoder: Failed to configure the encoder: " + describeSetting(setting), e);
            CrashReporter.logMessage("MovieMaker.createEncoder: Failed to configure the encoder: " + describeSetting(setting));
            if (errorMessageBuilder != null) {
                errorMessageBuilder.append(describeSetting(setting));
                errorMessageBuilder.append(ErrorMessages.buildMessage(":\nFailed to configure the encoder.", e));
            }
            failedSettings.add(setting);
            CrashReporter.logException(e);
            if (codec != null) {
                releaseEncoder(codec, false);
            }
            codec = null;
        } catch (IllegalStateException e) {
            DebugLog.logErrorThrowable(TAG, "createEncoder: Invalid codec state: " + describeSetting(setting), e);
            CrashReporter.logMessage("MovieMaker.createEncoder: Invalid codec state: " + describeSetting(setting));
            if (isCodecException(e)) {
                handleCodecException(e, setting, errorMessageBuilder);
            } else if (errorMessageBuilder != null) {
                errorMessageBuilder.append(describeSetting(setting));
                errorMessageBuilder.append(ErrorMessages.buildMessage(":\nInvalid codec state.", e));
            }
            failedSettings.add(setting);
            CrashReporter.logException(e);
            if (codec != null) {
                releaseEncoder(codec, false);
            }
            codec = null;
        } catch (Exception e) {
            DebugLog.logErrorThrowable(TAG, "createEncoder: Failed to initialize the encoder: " + describeSetting(setting), e);
            CrashReporter.logMessage("MovieMaker.createEncoder: Failed to initialize the encoder: " + describeSetting(setting));
            if (errorMessageBuilder != null) {
                errorMessageBuilder.append(describeSetting(setting));
                errorMessageBuilder.append(ErrorMessages.buildMessage(":\nFailed to initialize the encoder.", e));
            }
            failedSettings.add(setting);
            CrashReporter.logException(e);
            if (codec != null) {
                releaseEncoder(codec, false);
            }
            codec = null;
        }

        // Non-null only after configure succeeded. The codec is configured but not yet started,
        // and start calls codec.start on it.
        return codec;
    }

    /**
     * 指定されたMIMEタイプと対応しているコーデックの設定一覧を取得する
     *
     * @param mimeType コーデックのMIMEタイプ
     * @param width    幅
     * @param height   高さ
     * @param bitRate  ビットレート（例：2048 * 1024）
     * @param fps      フレーム / 秒
     * @return 対応しているコーデック設定の配列。ただし、パラメータが不正な場合は null を返す
     */
    private List<EncodingSetting> getEncodingSettingList(String mimeType, int width, int height, int bitRate, float fps) {
        // Returns null for bad parameters. Otherwise it returns a list, which can be empty when no
        // encoder fits.
        if (mimeType == null || mimeType.length() <= 0 ||
                width <= 0 || height <= 0 || bitRate <= 0 || fps <= 0 ||
                Double.isInfinite(fps) || Double.isNaN(fps))
        {
            DebugLog.logWarning(TAG, "getEncodingSettingList: Parameter(s) is/are invalid.");
            return null;
        }

        // 設定項目を取得して格納するリストを用意する
        final int codecCount = MediaCodecList.getCodecCount();
        // The capacity is only a size hint of two entries per codec.
        final List<EncodingSetting> settingsList = new ArrayList<>(codecCount * 2);

        // コーデック一覧を取得するループ
        for (int index = 0; index < codecCount; ++index) {
            // コーデックが有効か
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(index);
            final String codecName = codecInfo.getName();
            // Skips decoders, codecs that do not list the MIME type, and the encoders that
            // isAvailableEncoder excludes.
            if (!isAvailableEncoder(codecInfo, mimeType)) {
                DebugLog.logDebug(TAG, "getEncodingSettingList: Codec[" + codecName + "] is not a encoder or doesn't support " + mimeType + ".");
                continue;
            }

            // コーデック情報を取得
            MediaCodecInfo.CodecCapabilities capabilities = null;
            try {
                // getCapabilitiesForType can throw IllegalArgumentException. That is reported,
                // capabilities stays null, and the codec is skipped below.
                capabilities = codecInfo.getCapabilitiesForType(mimeType);
            } catch (IllegalArgumentException e) {
                DebugLog.logWarningThrowable(TAG, "getEncodingSettingList: Failed to get capabilities of codec[" + codecName + "].", e);
                CrashReporter.logMessage("MovieMaker.getEncodingSettingList: Failed to get capabilities of codec: " + codecName);
                CrashReporter.logException(e);
            }
            if (capabilities == null) {
                DebugLog.logWarning(TAG, "getEncodingSettingList: Can't get capabilities of codec[" + codecName + "].");
                continue;
            }

            // プロファイルレベルを調べる
            List<EncodingSetting> encoderSettingList = getEncoderSettingList(codecName, capabilities);
            // getEncoderSettingList yields one candidate per usable color format. The filter
            // copies them once per accepted profile, or returns null when no profile's level fits
            // the size, rate and bit rate.
            encoderSettingList = filterSettingsByProfileLevel(codecName, capabilities, width, height,
                    fps, bitRate, encoderSettingList);
            if (encoderSettingList == null || encoderSettingList.size() <= 0) {
                // プロファイルレベルがサポートされていない
                continue;
            }

            // 有効なコーデック設定をリストに追加する
            settingsList.addAll(encoderSettingList);
        }

        // The order of this list is the order in which start tries candidates, after
        // optimizeEncodingSetting removes some.
        return settingsList;
    }

    /**
     * 有効なコーデックとプロファイル設定から有効な設定の一覧を取得する
     *
     * @param encoderName   コーデック名
     * @param capabilities  コーデック情報（nullを指定すると、nullを返す）
     * @param width         動画のファイルの幅
     * @param height        動画のファイルの高さ
     * @param fps           動画のファイルのフレームレート
     * @param bitRate       動画のファイルのビットレート
     * @param settings      元となる設定一覧
     * @return 有効な設定の一覧
     */
    private List<EncodingSetting> filterSettingsByProfileLevel(String encoderName,
                                                               MediaCodecInfo.CodecCapabilities capabilities,
                                                               int width, int height, float fps, int bitRate,
                                                               List<EncodingSetting> settings)
    {
        // Returns null on invalid input, including an empty settings list, so an encoder with no
        // usable color format is dropped here.
        if (encoderName == null || encoderName.length() <= 0 || capabilities == null ||
                width <= 0 || height <= 0 || fps <= 0 || bitRate <= 0 ||
                settings == null || settings.size() <= 0)
        {
            DebugLog.logWarning(TAG, "checkProfileLevel: Parameter(s) is/are invalid.");
            return null;
        }

        // 対応しているプロファイル、プロファイルレベルがあるかどうか
        if (capabilities.profileLevels == null || capabilities.profileLevels.length <= 0) {
            DebugLog.logWarning(TAG, "checkProfileLevel: Encoder[" + encoderName + "] doesn't support any kinds of profiles and levels.");
            return null;
        }

        // 全てのプロファイル、プロファイルレベルを出力する
        final StringBuilder builder = new StringBuilder();
        // Zero means no fitting level has been found yet for that profile. The first fitting level
        // met in the capability array's order is kept, and that need not be the lowest one.
        int h264MainProfileLevel = 0;
        int h264BaselineProfileLevel = 0;
        for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
            // プロファイルレベルを出力
            builder.append(profileLevel.profile);
            builder.append(':');
            builder.append(profileLevel.level);
            builder.append(' ');

            // Mainプロファイル（Android6.0以降）とBaselineプロファイルのみ対象にする
            if ((profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ||
                    profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
            {
                // プロファイルの値を取得
                final ProfileLevelValue profileLevelValue = getH264ProfileLevelValue(profileLevel.level);
                // Levels without a case in getH264ProfileLevelValue come back null and are
                // skipped.
                if (profileLevelValue != null) {
                    final int maxMacroblocksPerFrame = profileLevelValue.maxMacroblocksPerFrame;
                    final int maxMacroblocksPerSecond = profileLevelValue.maxMacroblocksPerSecond;
                    final int maxBitRate = profileLevelValue.maxBitRate;

                    // 動画のファイルのサイズからMacroblockの数を取得
                    int widthInMacroblocks = width / 16;
                    // Rounds up to whole 16-pixel macroblocks, so 1280x720 gives 80 by 45. start
                    // already requires multiples of 16, so no rounding happens on that path.
                    if (widthInMacroblocks * 16 < width) {
                        widthInMacroblocks++;
                    }
                    int heightInMacroblocks = height / 16;
                    if (heightInMacroblocks * 16 < height) {
                        heightInMacroblocks++;
                    }
                    // For example, 80 * 45 = 3600 macroblocks per frame.
                    final int macroblocksPerFrame = widthInMacroblocks * heightInMacroblocks;
                    // The per-second load is rounded up. 3600 blocks at 30 fps gives 108000, which
                    // fits the AVCLevel31 entry (3600 per frame, 108000 per second) if bitRate is
                    // at most 14,000,000.
                    final float macroblocksPerSecond = (int)Math.ceil(macroblocksPerFrame * fps);

                    DebugLog.logDebug(TAG, "checkProfileLevel: "
                            + "H.264/AVC " + (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain ? "Main" : "Baseline")
                            + " Profile level: " + profileLevel.level
                            + " maxMbPerFrame: " + maxMacroblocksPerFrame
                            + " mbPerFrame: " + macroblocksPerFrame
                            + " maxMbPerSecond: " + maxMacroblocksPerSecond
                            + " mbPerSecond: " + macroblocksPerSecond
                            + " maxBitRate: " + maxBitRate
                            + " bitRate: " + bitRate);
                    // All three caps must hold at once. A level that fails any one of them is
                    // ignored for both profiles.
                    if (macroblocksPerFrame <= maxMacroblocksPerFrame &&
                            macroblocksPerSecond <= maxMacroblocksPerSecond &&
                            bitRate <= maxBitRate)
                    {
                        if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain &&
                                h264MainProfileLevel == 0)
                        {
                            h264MainProfileLevel = profileLevel.level;
                        } else if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline &&
                                h264BaselineProfileLevel == 0)
                        {
                            h264BaselineProfileLevel = profileLevel.level;
                        }
                    }
                }
            }
        }
        DebugLog.logDebug(TAG, "checkProfileLevel: Encoder[" + encoderName + "] supports these profiles and levels: " + builder.toString());
        DebugLog.logDebug(TAG, "checkProfileLevel: "
                + "h264MainProfileLevel=" + h264MainProfileLevel
                + ", h264BaselineProfileLevel=" + h264BaselineProfileLevel);

        // 調べた結果、対応しているプロファイル、プロファイルレベルがあるか
        if (h264MainProfileLevel <= 0 && h264BaselineProfileLevel <= 0) {
            // No profile fits, so this codec contributes no candidates.
            return null;
        }

        // 有効な設定をコンテナに格納する
        final int listCount = (h264MainProfileLevel > 0 ? 1 : 0) +
                (h264BaselineProfileLevel > 0 ? 1 : 0);
        // The capacity allows one copy of each input setting per accepted profile, for example
        // four color formats with both profiles give eight.
        final List<EncodingSetting> returnSettings = new ArrayList<>(settings.size() * listCount);

        // Mainプロファイル+プロファイルレベル
        if (h264MainProfileLevel > 0) {
            // Main copies are added first, so start tries Main before Baseline for the same codec
            // and color format.
            for (EncodingSetting setting : settings) {
                final EncodingSetting newSetting = new EncodingSetting(setting);
                newSetting.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
                newSetting.level = h264MainProfileLevel;
                returnSettings.add(newSetting);
            }
        }

        // Baselineプロファイル+プロファイルレベル
        if (h264BaselineProfileLevel > 0) {
            for (EncodingSetting setting : settings) {
                final EncodingSetting newSetting = new EncodingSetting(setting);
                newSetting.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
                newSetting.level = h264BaselineProfileLevel;
                returnSettings.add(newSetting);
            }
        }

        return returnSettings;
    }

    /**
     * 指定された H.264/AVC プロファイルのプロファイルレベルからサイズとビットレートの制限を取得する
     *
     * @param profileLevel プロファイルレベル
     * @return ProfileLevelValue を返す。ただし、未対応のプロファイルレベルの場合は null を返す
     */
    private ProfileLevelValue getH264ProfileLevelValue(int profileLevel) {
        // プロファイルレベルによってビットレートと最大サイズが決まるのでその値を取得
        final int maxMacroblocksPerFrame;
        // Maps a level constant to three caps: macroblocks per frame, macroblocks per second and
        // bits per second. Any level without a case returns null, and both callers ignore it.
        final int maxMacroblocksPerSecond;
        final int maxBitRate;
        switch (profileLevel) {
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                maxMacroblocksPerFrame = 99;
                maxMacroblocksPerSecond = 1485;
                maxBitRate = 64 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                maxMacroblocksPerFrame = 99;
                maxMacroblocksPerSecond = 1485;
                maxBitRate = 128 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                maxMacroblocksPerFrame = 396;
                maxMacroblocksPerSecond = 3000;
                maxBitRate = 192 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                maxMacroblocksPerFrame = 396;
                maxMacroblocksPerSecond = 6000;
                maxBitRate = 384 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                maxMacroblocksPerFrame = 396;
                maxMacroblocksPerSecond = 11880;
                maxBitRate = 768 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                maxMacroblocksPerFrame = 396;
                maxMacroblocksPerSecond = 11880;
                maxBitRate = 2000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                maxMacroblocksPerFrame = 792;
                maxMacroblocksPerSecond = 19800;
                maxBitRate = 4000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                maxMacroblocksPerFrame = 1620;
                maxMacroblocksPerSecond = 20250;
                maxBitRate = 4000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                maxMacroblocksPerFrame = 1620;
                maxMacroblocksPerSecond = 40500;
                maxBitRate = 10000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                maxMacroblocksPerFrame = 3600;
                maxMacroblocksPerSecond = 108000;
                maxBitRate = 14000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                maxMacroblocksPerFrame = 5120;
                maxMacroblocksPerSecond = 216000;
                maxBitRate = 20000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                maxMacroblocksPerFrame = 8192;
                maxMacroblocksPerSecond = 245760;
                maxBitRate = 20000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                maxMacroblocksPerFrame = 8192;
                maxMacroblocksPerSecond = 245760;
                maxBitRate = 50000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                maxMacroblocksPerFrame = 8704;
                maxMacroblocksPerSecond = 522240;
                maxBitRate = 50000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                maxMacroblocksPerFrame = 22080;
                maxMacroblocksPerSecond = 589824;
                maxBitRate = 135000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                maxMacroblocksPerFrame = 36864;
                maxMacroblocksPerSecond = 983040;
                maxBitRate = 240000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel52:
                maxMacroblocksPerFrame = 36864;
                maxMacroblocksPerSecond = 2073600;
                maxBitRate = 240000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel6:
                maxMacroblocksPerFrame = 139264;
                maxMacroblocksPerSecond = 4177920;
                maxBitRate = 240000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel61:
                maxMacroblocksPerFrame = 139264;
                maxMacroblocksPerSecond = 8355840;
                maxBitRate = 480000 * 1000;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel62:
                maxMacroblocksPerFrame = 139264;
                maxMacroblocksPerSecond = 16711680;
                maxBitRate = 800000 * 1000;
                break;

            default:
                DebugLog.logWarning(TAG, "getH264ProfileLevelValue: Unknown level value: " + profileLevel);
                return null;
        }

        // Returned as a new object on every call, so callers may keep or read it freely.
        final ProfileLevelValue profileLevelValue = new ProfileLevelValue();
        profileLevelValue.maxMacroblocksPerFrame = maxMacroblocksPerFrame;
        profileLevelValue.maxMacroblocksPerSecond = maxMacroblocksPerSecond;
        profileLevelValue.maxBitRate = maxBitRate;
        return profileLevelValue;
    }

    /**
     * コーデックとカラーフォーマットの設定一覧を取得する
     *
     * @param encoderName  エンコーダ名
     * @param capabilities コーデック情報
     * @return コーデックとカラーフォーマットの設定一覧
     */
    private List<EncodingSetting> getEncoderSettingList(String encoderName, MediaCodecInfo.CodecCapabilities capabilities) {
        // Returns null only when capabilities or its color-format list is missing. Otherwise the
        // list can be empty when none of the formats match.
        if (capabilities == null) {
            DebugLog.logWarning(TAG, "getEncoderSettingList: Parameter capabilities can't be a null.");
            return null;
        } else if (capabilities.colorFormats == null || capabilities.colorFormats.length <= 0) {
            DebugLog.logWarning(TAG, "getEncoderSettingList: Encoder[" + encoderName + "] doesn't support any kinds of color formats.");
            return null;
        }

        final StringBuilder builder = new StringBuilder();
        final List<EncodingSetting> settingList = new ArrayList<>(capabilities.colorFormats.length);
        for (int colorFormat : capabilities.colorFormats) {
            EncodingSetting setting = null;
            switch (colorFormat) {
                // The three semi-planar formats take input layout 1.
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    // NV12/NV21 形式の入力を使う
                    DebugLog.logDebug(TAG, "getEncoderSettingList: Encoder[" + encoderName + "] supports NV12/NV21.");
                    setting = new EncodingSetting();
                    setting.encoderName = encoderName;
                    setting.colorFormat = colorFormat;
                    setting.inputColorFormat = 1;
                    break;

                // The two planar formats take layout 0. Every other format is logged but produces
                // no candidate.
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                    // I420 に対応しているものも利用する
                    DebugLog.logDebug(TAG, "getEncoderSettingList: Encoder[" + encoderName + "] supports I420.");
                    setting = new EncodingSetting();
                    setting.encoderName = encoderName;
                    setting.colorFormat = colorFormat;
                    setting.inputColorFormat = 0;
                    break;
            }
            if (setting != null) {
                settingList.add(setting);
            }

            builder.append(colorFormat);
            builder.append(' ');
        }
        // The log shows every reported format, including those that produced no candidate.
        DebugLog.logDebug(TAG, "getEncoderSettingList: Encoder[" + encoderName + "] supports these color format(s): " + builder.toString().trim());

        return settingList;
    }

    /**
     * 指定されたMIMEタイプに対応した利用可能なエンコーダならtrueを返す
     *
     * @param codecInfo コーデック情報
     * @param mimeType  MIMEタイプ
     * @return 利用可能なエンコーダならtrue
     */
    private boolean isAvailableEncoder(MediaCodecInfo codecInfo, String mimeType) {
        // Checks in order: whether the codec is an encoder, whether it lists the MIME type
        // (compared ignoring case), and then two device-specific exclusions.
        if (codecInfo == null || mimeType == null || mimeType.length() <= 0) {
            DebugLog.logWarning(TAG, "isAvailableEncoder: Parameter(s) can't be a null or empty.");
            return false;
        }
        final String codecName = codecInfo.getName();

        // コーデックがエンコーダーであることを確認
        if (!codecInfo.isEncoder()) {
            DebugLog.logDebug(TAG, "isAvailableEncoder: Codec[" + codecName + "] is not encoder.");
            return false;
        }

        // 指定されたMIMEタイプに対応しているか
        boolean mimeSupported = false;
        final String[] types = codecInfo.getSupportedTypes();
        // An empty or missing type list is treated as not supporting the MIME type.
        if (types == null || types.length <= 0) {
            DebugLog.logWarning(TAG, "isAvailableEncoder: Encoder[" + codecName + "] doesn't support any kinds of types.");
            return false;
        }
        for (String type : types) {
            DebugLog.logDebug(TAG, "isAvailableEncoder: Encoder[" + codecName + "] supports " + type + ".");
            if (mimeType.equalsIgnoreCase(type)) {
                mimeSupported = true;
                break;
            }
        }
        if (!mimeSupported) {
            return false;
        }

        // Android6.0未満ではgoogleのエンコーダは使えないのでパス
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                "OMX.google.h264.encoder".equals(codecName))
        {
            // One named encoder is rejected below API 23.
            DebugLog.logDebug(TAG, "isAvailableEncoder This encoder is unusable prior to Android 6.0.");
            return false;
        }

        // Samsungのこのコーデックは動画にゴミが出るので利用しない
        if (MANUFACTURER_SAMSUNG.equalsIgnoreCase(Build.MANUFACTURER) &&
                "OMX.SEC.AVC.Encoder".equals(codecName))
        {
            // On devices whose Build.MANUFACTURER matches the constant, ignoring case, one named
            // encoder is excluded.
            DebugLog.logDebug(TAG, "isAvailableEncoder: This encode setting shows garbage on the movie.");
            return false;
        }

        return true;
    }

    /**
     * 最適化のための調整をしたリストを作成する
     *
     * @param settingList 対象のリスト
     */
    private void optimizeEncodingSetting(List<EncodingSetting> settingList) {
        // Removes entries in place through the iterator, so the list that start holds shrinks.
        // Null entries are left for start's own check.
        if (settingList == null || settingList.size() <= 0) {
            return;
        }

        // 初期化に失敗した設定のコピーを作って処理をしやすくする
        final Set<EncodingSetting> failedSetSettings = new HashSet<>(failedSettings.size());
        // The set makes each contains check use hashCode and equals, so failures are matched by
        // content, and duplicate entries in failedSettings collapse.
        failedSetSettings.addAll(failedSettings);

        // リスト一覧をループして最適化の調整をする
        final Iterator<EncodingSetting> settingsIterator = settingList.iterator();
        while (settingsIterator.hasNext()) {
            final EncodingSetting setting = settingsIterator.next();
            if (setting == null) {
                DebugLog.logWarning(TAG, "optimizeEncodingSetting: setting is null.");
                continue;
            }
            DebugLog.logDebug(TAG, "optimizeEncodingSetting: "
                    + "encoderName: " + setting.encoderName
                    + " encoderColorFormat: " + setting.colorFormat
                    + " inputColorFormat: " + setting.inputColorFormat);

            // 設定を省略すべきか
            boolean needToRemove = false;

            // OMX.IMG.TOPAZ.VIDEO.Encoder は COLOR_FormatYUV420Planar の画像だとエンコードがエラーになるので削除
            if ("OMX.IMG.TOPAZ.VIDEO.Encoder".equals(setting.encoderName) &&
                    setting.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
            {
                // One named encoder is dropped when it is paired with COLOR_FormatYUV420Planar.
                // Its other color formats stay.
                DebugLog.logDebug(TAG, "optimizeEncodingSetting: This encoding setting becomes an error.");
                needToRemove = true;
            }

            // エラーになってしまった設定の場合は除外する
            if (!needToRemove && failedSetSettings.contains(setting)) {
                // Skips any setting equal to one that failed on an earlier start of this instance,
                // including the one appendImage marks before it restarts.
                DebugLog.logDebug(TAG, "optimizeEncodingSetting: This encoding setting became an error.");
                needToRemove = true;
            }

            // 必要なら省略する
            if (needToRemove) {
                settingsIterator.remove();
            }
        }
    }

    /**
     * コーデックの例外かどうかを返す
     *
     * @param e 対象の例外
     * @return コーデックの例外なら true
     */
    private boolean isCodecException(Exception e) {
        // MediaCodec.CodecException extends IllegalStateException, so this first test only filters
        // out other exception types early.
        if (!(e instanceof IllegalStateException)) {
            return false;
        }
        return e instanceof MediaCodec.CodecException;
    }

    /**
     * コーデックの例外を処理する
     *
     * @param e           発生した例外
     * @param setting     コーデックの設定
     * @param errorMessageBuilder エラーメッセージの格納先
     */
    private void handleCodecException(IllegalStateException e, EncodingSetting setting, StringBuilder errorMessageBuilder) {
        if (!isCodecException(e)) {
            return;
        }

        // The cast is safe because isCodecException has just confirmed the type.
        final MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;

        // DiagnosticInfo を取得
        final String diagnosticInfo = codecException.getDiagnosticInfo();
        DebugLog.logError(TAG, "handleCodecException: DiagnosticInfo: " + diagnosticInfo);

        // ErrorCode を取得
        int errorCode = 0;
        // getErrorCode is called through reflection, and only on API 23 or later. If lookup or
        // invocation fails, errorCode stays 0 and only a warning is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final Method method = codecException.getClass().getMethod("getErrorCode");
                final Object result = method.invoke(codecException);
                if (result instanceof Integer) {
                    errorCode = (Integer) result;
                }
            } catch (InvocationTargetException e2) {
                DebugLog.logWarningThrowable(TAG, "handleCodecException: Failed to invoke the method: MediaCodec.CodecException.getErrorCode()", e);
            } catch (IllegalAccessException e2) {
                DebugLog.logWarningThrowable(TAG, "handleCodecException: Can't to invoke the method: MediaCodec.CodecException.getErrorCode()", e);
            } catch (NoSuchMethodException e2) {
                DebugLog.logWarningThrowable(TAG, "handleCodecException: Failed to find the method: MediaCodec.CodecException.getErrorCode()", e);
            }
        }
        DebugLog.logError(TAG, "handleCodecException: ErrorCode: " + errorCode);

        // リトライ可能かどうかを取得
        final boolean isRecoverable = codecException.isRecoverable();
        // These flags are only logged. No retry decision here depends on them.
        DebugLog.logError(TAG, "handleCodecException: isRecoverable: " + isRecoverable);
        final boolean isTransient = codecException.isTransient();
        DebugLog.logError(TAG, "handleCodecException: isTransient: " + isTransient);

        // Appends a description only when a builder is supplied. The diagnostic string always goes
        // to the crash reporter.
        if (errorMessageBuilder != null) {
            errorMessageBuilder.append(describeSetting(setting));
            errorMessageBuilder.append(ErrorMessages.buildMessage(":\nCodec error occurred.", e));
        }

        CrashReporter.logMessage("MovieMaker.handleCodecException: DiagnosticInfo: " + diagnosticInfo);
    }

    /**
     * 利用可能なエンコーダのプロファイルレベルによる制限の最大値を返す
     *
     * @return 最大マクロブロック数/フレーム、最大マクロブロック数/秒、最大ビットレートの配列
     */
    public static int[] getMovieMaximumProfileLevel() {
        // A throwaway instance gives access to the instance helpers. It never creates or starts a
        // codec.
        final MovieMaker instance = new MovieMaker();
        final int codecCount = MediaCodecList.getCodecCount();
        int maxMacroblocksPerFrame = 0;
        int maxMacroblocksPerSecond = 0;
        int maxBitRate = 0;

        // コーデック情報を取得ループ
        for (int index = 0; index < codecCount; ++index) {
            // コーデックが有効か
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(index);
            final String codecName = codecInfo.getName();
            // Uses the same encoder exclusions as start, so the caps cover only encoders that
            // start could choose.
            if (!instance.isAvailableEncoder(codecInfo, MIME_TYPE)) {
                continue;
            }

            // コーデック情報を取得
            MediaCodecInfo.CodecCapabilities capabilities = null;
            try {
                capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE);
            } catch (IllegalArgumentException e) {
                DebugLog.logWarningThrowable(TAG, "getMovieMaximumProfileLevel: Failed to get capabilities of codec[" + codecName + "].", e);
                CrashReporter.logMessage("MovieMaker.getMovieMaximumProfileLevel: Failed to get capabilities of codec: " + codecName);
                CrashReporter.logException(e);
            }
            if (capabilities == null) {
                DebugLog.logWarning(TAG, "getMovieMaximumProfileLevel: Couldn't get capabilities of codec[" + codecName + "].");
            } else {
                // プロファイルレベルの制限を取得
                for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
                    // Same profile rule as filterSettingsByProfileLevel: Baseline always, and Main
                    // only on API 23 or later.
                    if ((profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ||
                            profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                    {
                        // プロファイルの値を取得
                        final ProfileLevelValue profileLevelValue = instance.getH264ProfileLevelValue(profileLevel.level);
                        if (profileLevelValue != null) {
                            // Each cap is maximized separately, so the three results can come from
                            // different levels or codecs. For example, the frame cap can come from
                            // one encoder and the bit-rate cap from another.
                            maxMacroblocksPerFrame = Math.max(maxMacroblocksPerFrame, profileLevelValue.maxMacroblocksPerFrame);
                            maxMacroblocksPerSecond = Math.max(maxMacroblocksPerSecond, profileLevelValue.maxMacroblocksPerSecond);
                            maxBitRate = Math.max(maxBitRate, profileLevelValue.maxBitRate);
                        }
                    }
                }
            }
        }

        // Returns all zeros when no usable encoder reports a level with a case in
        // getH264ProfileLevelValue.
        return new int[] {
                maxMacroblocksPerFrame,
                maxMacroblocksPerSecond,
                maxBitRate
        };
    }
}
