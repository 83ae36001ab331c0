/*
 * Encodes a series of raw YUV frames into an H.264 stream with the platform's MediaCodec, then
 * wraps that stream into an MP4 file with mp4parser. start() builds a list of candidate encoder
 * settings from every AVC encoder, filters it by Baseline-profile bit rate limits, device-specific
 * exclusions and earlier failures, and tries each candidate until one creates, configures and
 * starts. The encoded bytes go to a sidecar file named after the output path plus ".h264".
 * appendImage() feeds one frame per call and drains any ready output; for the last frame it also
 * sends end-of-stream and drains until the encoder reports it. end() stops the encoder and builds
 * the MP4 from the sidecar, while cancel() tears everything down and deletes both files. start()
 * sets up the codec, buffer arrays, chosen setting, output stream and errorMessage, and end() or
 * cancel() clears them.
 */
package jp.ne.cytemex.ibispaintx.app.uploader;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import org.mp4parser.Container;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.util.ErrorReporter;
import jp.ne.cytemex.ibispaintx.app.util.ErrorMessages;
import jp.ne.cytemex.ibispaintx.app.util.Logger;

import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;

/**
 * One instance serves one movie at a time: call start(), then appendImage() for each frame with
 * isLast true on the final one, then end(); cancel() can replace end() at any point.
 */
public class MovieMaker
{
    /**
     * One candidate way to run an encoder: the codec name, the color format the codec is
     * configured with, and the frame layout callers must supply. start() tries these in list order
     * and keeps the first that works.
     */
    private class EncodingSetting
    {
        private String encoderName = null;
        /**
         * Color format constant taken from the codec's capabilities and passed as
         * KEY_COLOR_FORMAT; 0 means unset, which start() and createEncoder() reject.
         */
        private int encoderColorFormat = 0;
        /**
         * Layout of the bytes appendImage() expects: 0 for I420, 1 for NV12, 2 for NV21, as
         * assigned in getEncoderSettings() and optimizeEncodingSettings(); -1 means unset.
         */
        private int inputColorFormat = -1;

        EncodingSetting()
        {
        }
    }

    /**
     * Setting of the running encoder. It is non-null only between a successful start() and end()
     * or cancel(), and appendImage() refuses to run without it.
     */
    private EncodingSetting encodingSetting = null;
    private MediaCodec codec = null;
    /**
     * Reused for every dequeueOutputBuffer() call; after each call it holds the offset, size and
     * flags of the returned buffer.
     */
    private MediaCodec.BufferInfo bufferInfo = null;
    /**
     * Taken right after codec.start(). appendImage() indexes these arrays with the indices the
     * codec hands out.
     */
    private ByteBuffer[] inputBuffers = null;
    /**
     * Fetched again when the codec reports INFO_OUTPUT_BUFFERS_CHANGED, because the old array may
     * no longer match the indices.
     */
    private ByteBuffer[] outputBuffers = null;
    /**
     * Path of the final MP4. The raw stream is written next to it at getH264Path().
     */
    private String outputPath = null;
    /**
     * Stream to the sidecar file. It is open only after start() succeeds, and closeOutputStream()
     * nulls it.
     */
    private OutputStream outputStream = null;
    /**
     * width through iFrameInterval keep start()'s arguments, so appendImage() can call start()
     * again with the same values when it switches to another encoder.
     */
    private int width = 0;
    private int height = 0;
    private int bitRate = 0;
    /**
     * Also sets each frame's presentation time in appendImage() and the MP4 timescale in
     * createMp4File().
     */
    private float frameRate = 0;
    private int iFrameInterval = 0;
    /**
     * Number of input buffers queued since start(), including the empty end-of-stream buffer; each
     * frame's presentation time is derived from it.
     */
    private int frameCount = 0;
    /**
     * Last error text. Only start() clears it, and end() builds the MP4 only while it is still
     * null.
     */
    private String errorMessage = null;
    /**
     * Settings that failed to create, configure or start. Entries are only ever added, and
     * optimizeEncodingSettings() drops any candidate that matches one, so every later start()
     * skips them.
     */
    private List<EncodingSetting> failedSettings = new ArrayList<EncodingSetting>();
    /**
     * Checked at the top of each pass of appendImage()'s loop and before its encoder fallback;
     * start() resets it to false.
     */
    private boolean cancelRequested = false;

    /**
     * Builds candidates from every codec that encodes mimeType, exposes capabilities, offers a
     * usable color format, and has a Baseline level whose cap covers bitRate. Invalid arguments
     * give null; otherwise the list may be empty. Order follows the platform codec list and,
     * within a codec, its reported color formats, which is the order start() tries them in. width,
     * height and frameRate are only validated here.
     */
    private List<EncodingSetting> listEncodingSettings(String mimeType, int width, int height, int bitRate, float frameRate)
    {
        // NaN passes the "<= 0" test because every comparison with NaN is false, and infinity is
        // positive, so both need their own checks.
        if(mimeType == null || mimeType.length() <= 0 || width <= 0 || height <= 0 || bitRate <= 0 || frameRate <= 0 || Double.isInfinite(frameRate) || Double.isNaN(frameRate))
        {
            Logger.warning("MovieMaker", "getEncodingSettingList: Parameter(s) is/are invalid.");
            return null;
        }

        int count = MediaCodecList.getCodecCount();
        // The capacity is only a size hint.
        List<EncodingSetting> settings = new ArrayList<EncodingSetting>(count * 2);
        MediaCodecInfo info;
        String codecName;
        MediaCodecInfo.CodecCapabilities capability;
        List<EncodingSetting> list;
        for(int index=0; index<count; ++index)
        {
            info = MediaCodecList.getCodecInfoAt(index);
            codecName = info.getName();
            if(isAvailableEncoder(info, mimeType) == false)
            {
                Logger.debug("MovieMaker", "getEncodingSettingList: Codec["+codecName+"] is not a encoder or doesn't support " + mimeType + ".");
                continue;
            }

            // Reset on each pass, so a failed lookup cannot reuse the previous codec's
            // capabilities.
            capability = null;
            try
            {
                capability = info.getCapabilitiesForType(mimeType);
            }
            catch(IllegalArgumentException e)
            {
                Logger.warning("MovieMaker", "getEncodingSettingList: Failed to get capabilities of codec["+codecName+"].", e);
                ErrorReporter.log("MovieMaker.getEncodingSettingList: Failed to get capabilities of codec: " + codecName);
                ErrorReporter.logException(e);
            }
            if(capability == null)
            {
                Logger.warning("MovieMaker", "getEncodingSettingList: Can't get capabilities of codec["+codecName+"].");
                continue;
            }

            // Color formats are mapped before the profile check, so an encoder that has usable
            // formats but fails the bit rate check adds nothing.
            list = getEncoderSettings(codecName, capability);
            if(list == null || list.size() <= 0)
                continue;

            if(!checkProfileLevel(codecName, capability, bitRate))
                continue;

            settings.addAll(list);
        }

        return settings;
    }

    /**
     * Joins describeSetting() of each failed setting with newlines. trim() drops the trailing
     * newline, and an empty failure list gives an empty string.
     */
    private String describeFailedSettings()
    {
        StringBuilder builder = new StringBuilder();
        for(EncodingSetting setting: failedSettings)
        {
            builder.append(describeSetting(setting));
            builder.append('\n');
        }
        return builder.toString().trim();
    }

    /**
     * Sidecar for the raw H.264 stream; for example, an output path of "out.mp4" becomes
     * "out.mp4.h264". It exists only between start() and end() or cancel().
     */
    private String getH264Path()
    {
        return outputPath + ".h264";
    }

    private void removeH264File()
    {
        String path = getH264Path();
        File file = new File(path);
        // A missing file is not an error; only a failed delete is logged.
        if(file.exists())
        {
            if(file.delete() == false)
                Logger.warning("MovieMaker", "removeH264File: Failed to remove the h.264 file: " + path);
        }
    }

    /**
     * Returns early when outputPath is null, which is the case when cancel() runs before any
     * start().
     */
    private void removeOutputFile()
    {
        String path = outputPath;
        if(path == null)
            return;
        File file = new File(path);
        if(file.exists())
        {
            if(file.delete() == false)
                Logger.warning("MovieMaker", "removeOutputFile: Failed to remove the output file: " + path);
        }
    }

    /**
     * Returns the block size that frame width and height must be multiples of, packed with width
     * in the upper 16 bits and height in the lower. From API 18 on it is always 16 by 16, packed
     * as 0x00100010. Before that, the first encoder matching one of two names sets 64 by 32 or 32
     * by 16; for example, 64 and 32 pack to 0x00400020.
     */
    public static int getMovieBaseSize()
    {
        int baseWidth = 16;
        int baseHeight = 16;

        if(Build.VERSION.SDK_INT < 18)
        {
            // A temporary instance is created only because isAvailableEncoder() is an instance
            // method; it opens no encoder.
            final MovieMaker instance = new MovieMaker();
            MediaCodecInfo codecInfo;
            String codecName;
            boolean found = false;
            int codecCount = MediaCodecList.getCodecCount();
            for(int codecIndex=0; codecIndex<codecCount; ++codecIndex)
            {
                codecInfo = MediaCodecList.getCodecInfoAt(codecIndex);
                // Codecs that are not AVC encoders are passed over, so only AVC encoder names can
                // set a non-default size.
                if(instance.isAvailableEncoder(codecInfo, "video/avc") == false)
                    continue;

                codecName = codecInfo.getName();
                if("OMX.qcom.video.encoder.avc".equals(codecName))
                {
                    baseWidth = 64;
                    baseHeight = 32;
                    found = true;
                    break;
                }
                else if("OMX.MTK.VIDEO.ENCODER.AVC".equals(codecName))
                {
                    baseWidth = 32;
                    baseHeight = 16;
                    found = true;
                    break;
                }
            }

            // Restates the 16 by 16 default when neither name matched.
            if(found == false)
            {
                baseWidth = 16;
                baseHeight = 16;
            }
        }

        // Upper 16 bits: base width, lower 16 bits: base height
        return (baseWidth << 16) & (~0x0000ffff) | (baseHeight) & 0x0000ffff;
    }

    /**
     * Queues one frame and writes any ready output to the sidecar. Returns 0 on success or cancel,
     * and 1 with errorMessage set on failure. Returns 2 when a failed encoder was replaced by one
     * needing another input layout, so the caller must convert the frame again for
     * getColorFormat() and resubmit it. The image must already be in the current layout.
     */
    public int appendImage(byte[] image, boolean isLast)
    {
        if(image == null || image.length <= 0)
        {
            errorMessage = "Frame image is invalid.";
            return 1;
        }
        if(codec == null || encodingSetting == null || bufferInfo == null || inputBuffers == null || outputBuffers == null)
        {
            errorMessage = "Encoding is not started.";
            return 1;
        }
        // alreadyAppended means this call's input work is done; lastFrameQueued means the last
        // frame's data is queued but EOS must still follow; endOfStream means the encoder has
        // output its EOS buffer.
        boolean alreadyAppended = false;
        boolean lastFrameQueued = false;
        boolean endOfStream = false;
        Logger.debug("MovieMaker", "appendImage: frame.length: " + image.length + " isLast: " + isLast + " frameCount: " + frameCount);
        // For the last frame, an empty EOS buffer follows it and the output is drained until the encoder outputs EOS.
        while(alreadyAppended == false || (isLast && endOfStream == false))
        {
            if(cancelRequested)
                break;

            try {
                int inputBufferIndex = -1;
                if (alreadyAppended == false) {
                    // Waits up to 10000 microseconds. A negative index only means no buffer is
                    // free yet, and the loop comes round again after draining output.
                    inputBufferIndex = codec.dequeueInputBuffer(10000L);
                    if (inputBufferIndex > -1) {
                        ByteBuffer inputByteBuffer = null;
                        // Presentation time in microseconds from the frame index: frame 3 at 30
                        // fps gives 3 * 1000000 / 30 = 100000. The EOS buffer gets the time of the
                        // next index.
                        long ptsUsec = (long)(frameCount * 1000000L / frameRate);
                        // A normal frame, or a last frame not yet queued, carries the image;
                        // otherwise this pass queues the empty EOS buffer.
                        if(!isLast || !lastFrameQueued) {
                            inputByteBuffer = inputBuffers[inputBufferIndex];
                            if (inputByteBuffer != null) {
                                // clear() resets position and limit, so put() writes from offset
                                // 0, matching the offset given to queueInputBuffer(). An image
                                // larger than the buffer ends in the generic failure branch below.
                                inputByteBuffer.clear();
                                Logger.debug("MovieMaker", "appendImage: inputBuffer.remaining: " + inputByteBuffer.remaining());
                                inputByteBuffer.put(image);
                                codec.queueInputBuffer(inputBufferIndex, 0, image.length, ptsUsec, 0);
                                // For the last frame, alreadyAppended stays false, so another
                                // input buffer is dequeued to carry the EOS flag.
                                if (isLast)
                                    lastFrameQueued = true;
                                else
                                    alreadyAppended = true;
                                ++frameCount;
                            } else {
                                Logger.error("MovieMaker", "appendImage: Input buffer["+inputBufferIndex+"] is null.");
                                errorMessage = describeSetting(encodingSetting) + ":\nInput buffer is invalid: " + inputBufferIndex;
                                return 1;
                            }
                        }//not (isLast and lastFrameQueued)
                        else
                        {
                            // A zero-length buffer carrying only the end-of-stream flag;
                            // frameCount still advances, so one call with isLast raises it by 2.
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, ptsUsec, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            alreadyAppended = true;
                            ++frameCount;
                        }
                    } else {
                        Logger.debug("MovieMaker", "appendImage: Input buffers are not ready.");
                    }
                }

                // Output is drained once per pass whether or not input was queued, so encoded data
                // keeps moving while input buffers are not yet free.
                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.debug("MovieMaker", "appendImage: Output buffers are not ready.");
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.debug("MovieMaker", "appendImage: Output buffers are changed.");
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Only logged, because the output is a raw stream and no container is being
                    // written at this stage.
                    Logger.warning("MovieMaker", "appendImage: Output format is changed: " + codec.getOutputFormat());
                } else if (outputBufferIndex >= 0) {
                    ByteBuffer outputByteBuffer = outputBuffers[outputBufferIndex];
                    if (outputByteBuffer != null) {
                        int offset = 0;
                        int size = 0;
                        offset = bufferInfo.offset;
                        size = bufferInfo.size;
                        Logger.debug("MovieMaker", "appendImage: Output buffer index: " + outputBufferIndex + " offset: " + offset + " size: " + size);

                        // Every non-empty buffer is written as it is, including codec-config
                        // buffers, so the parameter sets appear in the raw stream where the
                        // encoder emits them.
                        if (size > 0) {
                            try {
                                // Position and limit select exactly the valid bytes the encoder
                                // reported. The position is restored afterwards, and the buffer
                                // goes back to the codec via releaseOutputBuffer() below.
                                outputByteBuffer.position(offset);
                                outputByteBuffer.limit(offset + size);
                                byte[] outData = new byte[size];
                                outputByteBuffer.get(outData);
                                outputByteBuffer.position(offset);
                                outputStream.write(outData);
                            } catch (IOException e) {
                                // The error is recorded, but the buffer is still released below
                                // before the errorMessage check ends the loop.
                                Logger.error("MovieMaker", "appendImage: An I/O error occurred.", e);
                                ErrorReporter.logException(e);
                                errorMessage = ErrorMessages.format("Can't write to the output file.", e);
                            } catch (BufferUnderflowException e) {
                                Logger.error("MovieMaker", "appendImage: Buffer Underflow.", e);
                                ErrorReporter.logException(e);
                                errorMessage = ErrorMessages.format(describeSetting(encodingSetting) + ":\nThe encoder outputted an invalid data: " + offset + ", " + size, e);
                            }
                        } else {
                            Logger.warning("MovieMaker", "appendImage: Got an empty data.");
                        }

                        // EOS is expected only after the last frame; an earlier EOS is treated as
                        // an error.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.debug("MovieMaker", "appendImage: The encoder outputted EOS.");
                            if (isLast) {
                                endOfStream = true;
                            } else {
                                Logger.error("MovieMaker", "appendImage: EOS of output buffer was detected before encoding is not ended.");
                                errorMessage = describeSetting(encodingSetting) + ":\nEncoding ended unexpectedly.";
                            }
                        }
                        // Each dequeued output buffer is returned to the codec, even after a write
                        // error, so the codec can reuse it.
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                    } else {
                        Logger.error("MovieMaker", "appendImage: Output buffer[" + outputBufferIndex + "] is null.");
                        errorMessage = describeSetting(encodingSetting) + ":\nOutput buffer is invalid: " + outputBufferIndex;
                        break;
                    }
                } else {
                    // Any other negative index is not handled by this loop and ends the call as an
                    // error.
                    Logger.error("MovieMaker", "appendImage: Output buffer index is invalid: " + outputBufferIndex);
                    errorMessage = describeSetting(encodingSetting) + ":\nThe encoder outputted an invalid value: " + outputBufferIndex;
                    break;
                }

                // This also stops on an errorMessage left by an earlier call, since only start()
                // clears it.
                if(errorMessage != null)
                    break;
            }
            catch(IllegalStateException e)
            {
                Logger.error("MovieMaker", "appendImage: Invalid codec state: " + describeSetting(encodingSetting), e);

                // A codec-level error ends the call without trying another encoder.
                if(isCodecException(e))
                {
                    StringBuilder builder = new StringBuilder();
                    handleCodecException((IllegalStateException)e, encodingSetting, builder);
                    errorMessage = builder.toString();
                    ErrorReporter.logException(e);
                    break;
                }
                else if(alreadyAppended == false && frameCount == 0 || alreadyAppended && frameCount == 1)
                {
                    Logger.error("MovieMaker", "appendImage: Failed to initialize and start the encoder: " + describeSetting(encodingSetting));
                    Logger.error("MovieMaker", "appendImage: Switch to other encoding setting...");
                    ErrorReporter.log("MovieMaker.appendImage: Failed to initialize the encoder: " + describeSetting(encodingSetting));
                    // Saved here because cancel() sets encodingSetting to null.
                    int inputColorFormat = encodingSetting.inputColorFormat;
                    // Recording the failure before restarting makes optimizeEncodingSettings()
                    // drop this setting, so start() moves on to the next candidate.
                    failedSettings.add(encodingSetting);
                    // cancel() releases the encoder and deletes the sidecar file. It also nulls
                    // codec, without which start() would return early without choosing a new
                    // setting.
                    cancel();
                    // start() resets frameCount and errorMessage. A requestCancel() made before
                    // this point skips the restart and falls into the failure branch.
                    if(cancelRequested == false && start(outputPath, width, height, bitRate, frameRate, iFrameInterval))
                    {
                        ErrorReporter.logException(e);
                        // A different layout means the image in hand does not fit the new encoder,
                        // so the call returns 2 instead of queueing it. With the same layout, the
                        // loop queues the same image again.
                        if(inputColorFormat != encodingSetting.inputColorFormat)
                            return 2;
                        else
                            alreadyAppended = false;
                    }
                    else
                    {
                        // Reached when no candidate is left or a cancel was requested; the message
                        // lists each setting that has failed so far.
                        errorMessage = "Failed to initialize and start all codec.\n" + describeFailedSettings();
                        ErrorReporter.logException(e);
                        break;
                    }
                }
                else
                {
                    // After the first frame there is no fallback, because part of this setting's
                    // stream is already written.
                    errorMessage = ErrorMessages.format(describeSetting(encodingSetting) + ":\nInvalid codec state.", e);
                    ErrorReporter.log("MovieMaker.appendImage: Invalid codec state: " + describeSetting(encodingSetting));
                    ErrorReporter.logException(e);
                    break;
                }
            }//catch IllegalStateException
            catch(Exception e)
            {
                // Any other failure, such as a BufferOverflowException from an image larger than
                // the input buffer, ends the call with an error.
                Logger.error("MovieMaker", "appendImage: Failed to encode a frame: " + describeSetting(encodingSetting), e);
                ErrorReporter.log("MovieMaker.appendImage: Failed to encode a frame: " + describeSetting(encodingSetting));
                errorMessage = ErrorMessages.format(describeSetting(encodingSetting) + ":\nFailed to encode a frame.", e);
                ErrorReporter.logException(e);
                break;
            }
        }//for while(alreadyAppended == false || (isLast && endOfStream == false))
        return errorMessage == null? 0: 1;
    }

    /**
     * Stops and releases the encoder, drops the buffers, closes the sidecar stream, and deletes
     * both the sidecar and the output file. Each step first checks for null or for the file's
     * existence, so it can run before start(). It does not set cancelRequested; appendImage() also
     * calls it before restarting.
     */
    public void cancel()
    {
        Logger.debug("MovieMaker", "cancel");

        if(codec != null)
        {
            releaseEncoder(codec, true);
            codec = null;
        }
        encodingSetting = null;
        bufferInfo = null;
        inputBuffers = null;
        outputBuffers = null;
        // The stream is closed before the files are deleted, so the sidecar is no longer held
        // open.
        closeOutputStream();

        removeOutputFile();
        removeH264File();
    }
    /**
     * Stops and releases the encoder and closes the sidecar. Then, only if no error was recorded
     * during the whole run, it muxes the sidecar into outputPath. The sidecar is removed on each
     * path after the encoder release, and a failed MP4 is removed too. With no encoder running it
     * does nothing and returns true.
     */
    public boolean end()
    {
        Logger.debug("MovieMaker", "end");

        if(codec == null)
        {
            Logger.warning("MovieMaker", "end: Encoder is not started.");
            return true;
        }

        try
        {
            // A stop failure is stored in errorMessage, which later blocks MP4 creation, but
            // cleanup still continues.
            codec.stop();
        }
        catch(IllegalStateException e)
        {
            Logger.error("MovieMaker", "stop: Illegal codec state.", e);
            if(isCodecException(e))
            {
                StringBuilder builder = new StringBuilder();
                handleCodecException((IllegalStateException)e, encodingSetting, builder);
                errorMessage = builder.toString();
            }
            else
            {
                errorMessage = ErrorMessages.format(describeSetting(encodingSetting) + ":\nFailed to finish encoding.", e);
                ErrorReporter.log("MovieMaker.end: Illegal codec state: " + describeSetting(encodingSetting));
            }
            ErrorReporter.logException(e);
        }
        catch(Exception e)
        {
            Logger.error("MovieMaker", "stop: Failed to stop the encoder.", e);
            errorMessage = ErrorMessages.format(describeSetting(encodingSetting) + ":\nFailed to finish the encode.", e);
            ErrorReporter.log("MovieMaker.end: Failed to finish the encode: " + describeSetting(encodingSetting));
            ErrorReporter.logException(e);
        }
        // stop() was already tried above, so only release() remains.
        releaseEncoder(codec, false);
        codec = null;
        encodingSetting = null;

        // After a flush failure the stream cannot be used, so only the sidecar is removed and no
        // MP4 is attempted.
        if(closeOutputStream() == false)
        {
            removeH264File();
            return false;
        }
        boolean valid = false;
        if(errorMessage == null)
        {
            // No audio path is passed. The frameRate argument is only validated; the timescale
            // comes from the field.
            valid = createMp4File(getH264Path(), (double)frameRate, null, outputPath);
            if(valid == false)
                removeOutputFile();
        }
        removeH264File();

        return valid;
    }
    /**
     * Input layout the running encoder expects (0, 1 or 2, as in EncodingSetting), or -1 when none
     * is running. Callers convert frames to it after start() and again after appendImage() returns
     * 2.
     */
    public int getColorFormat()
    {
        return encodingSetting == null? -1: encodingSetting.inputColorFormat;
    }
    public String getErrorMessage()
    {
        return errorMessage;
    }
    /**
     * Only sets the flag; the encoder and files remain until cancel() or end() is called.
     */
    public void requestCancel()
    {
        Logger.debug("MovieMaker", "requestCancel");
        cancelRequested = true;
    }
    /**
     * Returns true at once when an encoder and sidecar stream already exist, without applying the
     * new arguments. Otherwise it validates the arguments, requires the size to be a multiple of
     * getMovieBaseSize(), resets per-run state, and tries candidates in order; the first that
     * starts is kept and the sidecar is opened. Each failed candidate's text is joined into
     * errorMessage.
     */
    public boolean start(String path, int width, int height, int bitRate, float frameRate, int iFrameInterval)
    {
        final String mimeType = "video/avc";

        if(codec != null && outputStream != null)
            return true;

        if(path == null || path.length() <= 0 || width <= 0 || height <= 0 || bitRate <= 0 || frameRate <= 0 || iFrameInterval <= 0)
        {
            errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            return false;
        }

        int sizeFactor = 0;
        // Unpacks the two halves; for example, 0x00400020 gives a base of 64 by 32. A width of 720
        // then fails, because 720 % 64 is 16.
        sizeFactor = (getMovieBaseSize() >> 16) & 0x0000ffff;
        int baseWidth;
        int baseHeight;
        baseWidth = sizeFactor;
        sizeFactor = (getMovieBaseSize()) & 0x0000ffff;
        baseHeight = sizeFactor;
        if(width % baseWidth != 0 || height % baseHeight != 0)
        {
            Logger.error("MovieMaker", "start: Parameter width or height is not multiple of base size. width: " + width + " baseWidth: " + baseWidth + " height: " + height + " baseHeight: " + baseHeight);
            errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            return false;
        }

        Logger.debug("MovieMaker", "start: path: " + path+" width: " + width+" height: " + height+" bitRate: " + bitRate+" frameRate: " + frameRate+" iFrameInterval: " + iFrameInterval);
        // Clears state left from an earlier run. failedSettings is not cleared, so settings that
        // failed before stay excluded.
        encodingSetting = null;
        bufferInfo = null;
        inputBuffers = null;
        outputBuffers = null;
        outputPath = path;
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
        frameCount = 0;
        errorMessage = null;
        cancelRequested = false;

        // listEncodingSettings() returns null only for invalid arguments, which were already
        // checked above, so here the list is normally empty or filled.
        List<EncodingSetting> list = listEncodingSettings(mimeType, width, height, bitRate, frameRate);
        // optimizeEncodingSettings() accepts null, so the check after it covers both a null list
        // and a list that was filtered to nothing.
        optimizeEncodingSettings(list);
        if(list == null || list.size() <= 0)
        {
            Logger.error("MovieMaker", "start: There is no AVC encoder on this device.");
            errorMessage = "There is no AVC encoder on this device.";
            return false;
        }

        StringBuilder builder = new StringBuilder();
        for(EncodingSetting setting: list)
        {
            // A setting with unset fields is skipped without being recorded as failed.
            if(setting == null || setting.encoderName == null || setting.encoderName.length() <= 0 || setting.encoderColorFormat == 0 || setting.inputColorFormat == -1)
            {
                Logger.warning("MovieMaker", "start: setting is invalid.");
                continue;
            }

            // Whether codec.start() succeeded, so that a release also stops the encoder
            boolean started = false;
            try
            {
                Logger.debug("MovieMaker", "start: Using encoder name: " + setting.encoderName + " encoder color format: " + setting.encoderColorFormat + " input color format: " + setting.inputColorFormat);
                // createEncoder() handles its own failures: it returns null after appending to
                // builder and adding the setting to failedSettings, so the loop simply moves on.
                codec = createEncoder(setting, mimeType, width, height, bitRate, frameRate, iFrameInterval, builder);
                if(codec != null)
                {
                    codec.start();
                    started = true;
                    bufferInfo = new MediaCodec.BufferInfo();
                    inputBuffers = codec.getInputBuffers();
                    outputBuffers = codec.getOutputBuffers();
                    // Assigned last, so a non-null encodingSetting means every step before it
                    // succeeded; the break below relies on this.
                    encodingSetting = setting;
                }
            }
            catch(IllegalStateException e)
            {
                Logger.error("MovieMaker", "start: Invalid codec state: " + describeSetting(setting), e);
                if(isCodecException(e))
                    handleCodecException((IllegalStateException)e, setting, builder);
                else
                {
                    ErrorReporter.log("MovieMaker.start: Invalid codec state: " + describeSetting(setting));
                    builder.append(describeSetting(setting));
                    builder.append(ErrorMessages.format(":\nInvalid codec state.", e));
                }

                // Recorded so that later calls to start() skip this setting as well.
                failedSettings.add(setting);
                if(codec != null)
                {
                    // stop() is called only when codec.start() had succeeded.
                    releaseEncoder(codec, started);
                    codec = null;
                }
                bufferInfo = null;
                inputBuffers = null;
                outputBuffers = null;
                encodingSetting = null;
                ErrorReporter.logException(e);
            }
            catch(Exception e)
            {
                Logger.error("MovieMaker", "start: Failed to start the encoder.", e);
                ErrorReporter.log("MovieMaker.start: Failed to start the encoder: " + describeSetting(setting));
                builder.append(describeSetting(setting));
                builder.append(ErrorMessages.format(":\nFailed to start the encoder.", e));

                failedSettings.add(setting);
                if(codec != null)
                {
                    releaseEncoder(codec, started);
                    codec = null;
                }
                bufferInfo = null;
                inputBuffers = null;
                outputBuffers = null;
                encodingSetting = null;
                ErrorReporter.logException(e);
            }

            if(encodingSetting != null)
                break;
            // Separates the failure texts of successive candidates in errorMessage.
            builder.append('\n');
        }//for(EncodingSetting setting: list)

        if(encodingSetting == null)
        {
            Logger.error("MovieMaker", "start: Failed to initialize and start the encoder.");
            errorMessage = "Failed to start encoding.\n" + builder.toString().trim();
            return false;
        }

        try
        {
            // FileOutputStream truncates an existing file, so a restart from appendImage() begins
            // a fresh sidecar.
            outputStream = new FileOutputStream(getH264Path());
            return true;
        }
        catch(FileNotFoundException e)
        {
            Logger.error("MovieMaker", "start: Can't open the output file stream: " + getH264Path(), e);
            errorMessage = ErrorMessages.format("Can't open the output file.", e);
            // The encoder had already started, so it is stopped as well as released.
            releaseEncoder(codec, true);
            codec = null;
            bufferInfo = null;
            inputBuffers = null;
            outputBuffers = null;
            encodingSetting = null;
            return false;
        }
    }

    /**
     * True only for an encoder whose supported types include mimeType, compared
     * case-insensitively; null or empty arguments give false.
     */
    private boolean isAvailableEncoder(MediaCodecInfo info, String mimeType)
    {
        if(info == null || mimeType == null || mimeType.length() <= 0)
        {
            Logger.warning("MovieMaker", "isAvailableEncoder: Parameter(s) can't be a null or empty.");
            return false;
        }

        String codecName = info.getName();
        if(!info.isEncoder())
        {
            Logger.debug("MovieMaker", "isAvailableEncoder: Codec["+codecName+"] is not encoder.");
            return false;
        }

        String[] supportedTypes = info.getSupportedTypes();
        if(supportedTypes == null || supportedTypes.length <= 0)
        {
            Logger.warning("MovieMaker", "isAvailableEncoder: Encoder["+codecName+"] doesn't support any kinds of types.");
            return false;
        }

        boolean hasAvc = false;
        for(String type: supportedTypes)
        {
            Logger.debug("MovieMaker", "isAvailableEncoder: Encoder["+codecName+"] supports " + type + ".");
            if(mimeType.equalsIgnoreCase(type))
            {
                hasAvc = true;
                break;
            }
        }
        return hasAvc;
    }

    /**
     * Maps each color format the codec offers to a setting. The two planar YUV 4:2:0 formats give
     * input layout 0 (I420), and the three semi-planar ones give 1 (NV12). Other formats are only
     * logged. A codec with none of these gives an empty list, which listEncodingSettings() skips.
     */
    private List<EncodingSetting> getEncoderSettings(String codecName, MediaCodecInfo.CodecCapabilities capabilities)
    {
        if(capabilities == null)
        {
            Logger.warning("MovieMaker", "getEncoderSettingList: Parameter capabilities can't be a null.");
            return null;
        }

        if(capabilities.colorFormats == null || capabilities.colorFormats.length <= 0)
        {
            Logger.warning("MovieMaker", "getEncoderSettingList: Encoder["+codecName+"] doesn't support any kinds of color formats.");
            return null;
        }

        StringBuilder builder = new StringBuilder();
        List<EncodingSetting> settings = new ArrayList<EncodingSetting>(capabilities.colorFormats.length);
        for(int colorFmt: capabilities.colorFormats)
        {
            EncodingSetting setting = null;
            switch(colorFmt)
            {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    Logger.debug("MovieMaker", "getEncoderSettingList: Encoder["+codecName+"] supports I420.");
                    setting = new EncodingSetting();
                    setting.encoderName = codecName;
                    setting.encoderColorFormat = colorFmt;
                    setting.inputColorFormat = 0;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    Logger.debug("MovieMaker", "getEncoderSettingList: Encoder["+codecName+"] supports NV12/NV21.");
                    setting = new EncodingSetting();
                    setting.encoderName = codecName;
                    setting.encoderColorFormat = colorFmt;
                    setting.inputColorFormat = 1;
                    break;
                default:
                    break;
            }
            if(setting != null)
                settings.add(setting);

            // builder collects every reported format, matched or not, for the debug log line.
            builder.append(colorFmt);
            builder.append(' ');
        }//for capabilities.colorFormats
        Logger.debug("MovieMaker", "getEncoderSettingList: Encoder["+codecName+"] supports these color format(s): " + builder.toString().trim());

        return settings;
    }

    /**
     * True when any Baseline profile entry has a known level whose bit rate cap is at least
     * bitRate. Other profiles are only logged, and unknown levels are skipped. With bitRate
     * 3000000, a codec listing only Baseline AVCLevel2 (cap 2000000) fails, while one that also
     * lists AVCLevel21 (cap 4000000) passes.
     */
    private boolean checkProfileLevel(String codecName, MediaCodecInfo.CodecCapabilities capabilities, int bitRate)
    {
        if(codecName == null || codecName.length() <= 0 || capabilities == null || bitRate <= 0)
        {
            Logger.warning("MovieMaker", "checkProfileLevel: Parameter(s) is/are invalid.");
            return false;
        }

        if(capabilities.profileLevels == null || capabilities.profileLevels.length <= 0)
        {
            Logger.warning("MovieMaker", "checkProfileLevel: Encoder["+codecName+"] doesn't support any kinds of profiles and levels.");
            return false;
        }

        StringBuilder builder = new StringBuilder();
        boolean hasH264BP = false;
        for(MediaCodecInfo.CodecProfileLevel profileLevel: capabilities.profileLevels)
        {
            builder.append(profileLevel.profile);
            builder.append(':');
            builder.append(profileLevel.level);
            builder.append(' ');
            if(profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
            {
                int maxBitRate = 0;
                switch(profileLevel.level)
                {
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                        maxBitRate = 64000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                        maxBitRate = 128000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                        maxBitRate = 192000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                        maxBitRate = 384000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                        maxBitRate = 768000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                        maxBitRate = 2000000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                        maxBitRate = 4000000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                        maxBitRate = 10000000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                        maxBitRate = 14000000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                        maxBitRate = 20000000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                        maxBitRate = 50000000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                        maxBitRate = 135000000;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel52:
                        maxBitRate = 240000000;
                        break;
                    default:
                        Logger.warning("MovieMaker", "checkProfileLevel: Unknown level value: " + profileLevel.level);
                        // continue skips the comparison for this entry only; later entries are
                        // still checked.
                        continue;
                }//switch(profileLevel.level)

                Logger.debug("MovieMaker", "checkProfileLevel: H.264/AVC Baseline Profile level: " + profileLevel.level + " maxBitRate: " + maxBitRate + " bitRate: " + bitRate);
                // A single matching entry is enough; the loop keeps going only to finish the log
                // line.
                if(bitRate <= maxBitRate)
                    hasH264BP = true;
            }//if(profileLevels.profile == AVCProfileBaseline)
        }//for capabilities.profileLevels

        Logger.debug("MovieMaker", "checkProfileLevel: Encoder["+codecName+"] supports these profiles and levels: " + builder.toString());
        Logger.debug("MovieMaker", "checkProfileLevel: hasH264BP: " + hasH264BP);
        return hasH264BP;
    }

    /**
     * Edits the candidate list in place. It removes settings that do not work on this device or
     * API level, and rewrites NV12 input (1) to NV21 (2) for two encoder and manufacturer pairs
     * before API 18. It also removes settings that match an entry in failedSettings. Null entries
     * are left in place, and start() skips them.
     */
    private void optimizeEncodingSettings(List<EncodingSetting> settingList)
    {
        if(settingList == null || settingList.size() <= 0)
            return;

        Iterator<EncodingSetting> iter = settingList.iterator();
        EncodingSetting setting;
        boolean removeSetting = false;
        while(iter.hasNext())
        {
            removeSetting = false;
            setting = iter.next();
            if(setting == null)
            {
                Logger.warning("MovieMaker", "optimizeEncodingSetting: setting is null.");
                continue;
            }

            Logger.debug("MovieMaker", "optimizeEncodingSetting: encoderName: " + setting.encoderName + " encoderColorFormat: " + setting.encoderColorFormat + " inputColorFormat: " + setting.inputColorFormat);
            // This named software encoder is dropped below API 23.
            if(Build.VERSION.SDK_INT < 23 && "OMX.google.h264.encoder".equals(setting.encoderName))
            {
                Logger.debug("MovieMaker", "optimizeEncodingSetting This encoder is unusable prior to Android 6.0.");
                removeSetting = true;
            }
            // Before API 18, for this manufacturer and encoder pair, layout 1 becomes 2, because
            // the encoder takes NV21 input.
            if(Build.VERSION.SDK_INT < 18 && "HUAWEI".equalsIgnoreCase(android.os.Build.MANUFACTURER) && "OMX.k3.video.encoder.avc".equals(setting.encoderName))
            {
                if(setting.inputColorFormat == 1)//NV12
                {
                    Logger.debug("MovieMaker", "optimizeEncodingSetting: This encoder needs NV21 instead of NV12 for input color format.");
                    setting.inputColorFormat = 2;//NV21
                }
            }
            // For this pair before API 18, I420 input is dropped and NV12 becomes NV21.
            if(Build.VERSION.SDK_INT < 18 && "SAMSUNG".equalsIgnoreCase(android.os.Build.MANUFACTURER) && "OMX.SEC.avc.enc".equals(setting.encoderName))
            {
                if(setting.inputColorFormat == 0)//I420
                {
                    Logger.debug("MovieMaker", "optimizeEncodingSetting: This encoding setting becomes an error.");
                    removeSetting = true;
                }
                else if(setting.inputColorFormat == 1)//NV12
                {
                    Logger.debug("MovieMaker", "optimizeEncodingSetting: This encoder needs NV21 instead of NV12 for input color format.");
                    setting.inputColorFormat = 2;//NV21
                }
            }
            if("SAMSUNG".equalsIgnoreCase(android.os.Build.MANUFACTURER) && "OMX.SEC.AVC.Encoder".equals(setting.encoderName))
            {
                Logger.debug("MovieMaker", "optimizeEncodingSetting: This encode setting shows garbage on the movie.");
                removeSetting = true;
            }
            // This encoder is dropped only when paired with COLOR_FormatYUV420Planar; its other
            // formats stay.
            if("OMX.IMG.TOPAZ.VIDEO.Encoder".equals(setting.encoderName) && setting.encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
            {
                Logger.debug("MovieMaker", "optimizeEncodingSetting: This encoding setting becomes an error.");
                removeSetting = true;
            }

            // Two settings match only when encoder name and both color formats are equal. The
            // rewrite above has already run, so the comparison uses the same inputColorFormat that
            // start() recorded when that setting failed.
            if(removeSetting == false)
            {
                for(EncodingSetting failedSetting: failedSettings)
                {
                    if(failedSetting.encoderName.equals(setting.encoderName) && failedSetting.encoderColorFormat == setting.encoderColorFormat && failedSetting.inputColorFormat == setting.inputColorFormat)
                    {
                        Logger.debug("MovieMaker", "optimizeEncodingSetting: This encoding setting became an error.");
                        removeSetting = true;
                        break;
                    }
                }
            }

            // Iterator.remove() deletes during iteration without a
            // ConcurrentModificationException.
            if(removeSetting)
                iter.remove();
        }//for while(iter.hasNext())
    }

    /**
     * Creates the codec by name and configures it as a video encoder with the given size, color
     * format, bit rate, frame rate and key-frame interval; the caller must start it. On failure it
     * returns null, adds the setting to failedSettings, and appends a description to the builder
     * when that is non-null. The parameter errorMessage hides the field of the same name.
     */
    private MediaCodec createEncoder(EncodingSetting encodingSetting, String mimeType, int width, int height, int bitRate, double frameRate, int iFrameInterval, StringBuilder errorMessage)
    {
        if(encodingSetting == null || encodingSetting.encoderName == null || encodingSetting.encoderName.length() <= 0 || encodingSetting.encoderColorFormat == 0 || encodingSetting.inputColorFormat == -1 || width <= 0 || height <= 0 || bitRate <= 0 || frameRate <= 0 || Double.isInfinite(frameRate) || Double.isNaN(frameRate) || iFrameInterval <= 0)
        {
            Logger.warning("MovieMaker", "createEncoder: Parameter(is) is/are invalid.");
            if(errorMessage != null)
            {
                errorMessage.append(describeSetting(encodingSetting));
                errorMessage.append(":\n");
                errorMessage.append(StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter"));
            }
            return null;
        }

        MediaCodec encoder = null;
        try
        {
            // Only this call can throw IOException, so the IOException branch has no encoder to
            // release.
            encoder = MediaCodec.createByCodecName(encodingSetting.encoderName);
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encodingSetting.encoderColorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            // The frame rate is stored as a float, matching the field it came from.
            format.setFloat(MediaFormat.KEY_FRAME_RATE, (float)frameRate);
            // KEY_I_FRAME_INTERVAL is in seconds, so a value of 1 asks for a key frame about every
            // second of video.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            // No surface and no crypto are passed, because frames arrive as bytes through input
            // buffers.
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return encoder;
        }
        catch(IOException e)
        {
            Logger.error("MovieMaker", "createEncoder: Failed to create the encoder: " + describeSetting(encodingSetting), e);
            ErrorReporter.log("MovieMaker.createEncoder: Failed to create the encoder: " + describeSetting(encodingSetting));
            if(errorMessage != null)
            {
                errorMessage.append(describeSetting(encodingSetting));
                errorMessage.append(ErrorMessages.format(":\nFailed to create the encoder.", e));
            }
            failedSettings.add(encodingSetting);
            ErrorReporter.logException(e);
        }
        catch(IllegalArgumentException e)
        {
            Logger.error("MovieMaker", "createEncoder: Failed to configure the encoder: " + describeSetting(encodingSetting), e);
            ErrorReporter.log("MovieMaker.createEncoder: Failed to configure the encoder: " + describeSetting(encodingSetting));
            if(errorMessage != null)
            {
                errorMessage.append(describeSetting(encodingSetting));
                errorMessage.append(ErrorMessages.format(":\nFailed to configure the encoder.", e));
            }
            failedSettings.add(encodingSetting);
            ErrorReporter.logException(e);
            // The codec was created but never started, so it is released without stop().
            if(encoder != null)
                releaseEncoder(encoder, false);
        }
        catch(IllegalStateException e)
        {
            Logger.error("MovieMaker", "createEncoder: Invalid codec state: " + describeSetting(encodingSetting), e);
            ErrorReporter.log("MovieMaker.createEncoder: Invalid codec state: " + describeSetting(encodingSetting));
            if(isCodecException(e))
                handleCodecException((IllegalStateException)e, encodingSetting, errorMessage);
            else if(errorMessage != null)
            {
                errorMessage.append(describeSetting(encodingSetting));
                errorMessage.append(ErrorMessages.format(":\nInvalid codec state.", e));
            }
            failedSettings.add(encodingSetting);
            ErrorReporter.logException(e);
            if(encoder != null)
                releaseEncoder(encoder, false);
        }
        catch(Exception e)
        {
            Logger.error("MovieMaker", "createEncoder: Failed to initialize the encoder: " + describeSetting(encodingSetting), e);
            ErrorReporter.log("MovieMaker.createEncoder: Failed to initialize the encoder: " + describeSetting(encodingSetting));
            if(errorMessage != null)
            {
                errorMessage.append(describeSetting(encodingSetting));
                errorMessage.append(ErrorMessages.format(":\nFailed to initialize the encoder.", e));
            }
            failedSettings.add(encodingSetting);
            ErrorReporter.logException(e);
            if(encoder != null)
                releaseEncoder(encoder, false);
        }
        return null;
    }

    /**
     * Formats a setting as "name, encoderColorFormat, inputColorFormat", the prefix of most error
     * texts; null gives the localized "Unknown" text.
     */
    private String describeSetting(EncodingSetting setting)
    {
        if(setting == null)
            return StringResource.getInstance().getText("Unknown");
        return setting.encoderName + ", " + setting.encoderColorFormat + ", " + setting.inputColorFormat;
    }

    /**
     * MediaCodec.CodecException exists only from API 21 on, so the version test runs before the
     * instanceof check.
     */
    private boolean isCodecException(Exception e)
    {
        if(e instanceof IllegalStateException == false)
            return false;
        if(Build.VERSION.SDK_INT < 21)
            return false;

        return e instanceof MediaCodec.CodecException;
    }
    /**
     * Logs the diagnostic info, error code and recoverable and transient flags of a
     * CodecException, and appends a description when errorMessage is non-null. It ignores other
     * exceptions and API levels below 21.
     */
    private void handleCodecException(IllegalStateException e, EncodingSetting encodingSetting, StringBuilder errorMessage)
    {
        if(Build.VERSION.SDK_INT < 21)
            return;
        if(isCodecException(e) == false)
            return;

        MediaCodec.CodecException codecException = (MediaCodec.CodecException)e;
        Logger.error("MovieMaker", "handleCodecException: DiagnosticInfo: " + codecException.getDiagnosticInfo());

        int errorCode = 0;
        if(Build.VERSION.SDK_INT >= 23)
        {
            try
            {
                // getErrorCode() is called by reflection and only from API 23 on; if it cannot be
                // read, the logged code stays 0.
                Object value = codecException.getClass().getMethod("getErrorCode").invoke(codecException);
                if(value instanceof Integer)
                    errorCode = (Integer)value;
            }
            catch(InvocationTargetException ex)
            {
                Logger.warning("MovieMaker", "handleCodecException: Failed to invoke the method: MediaCodec.CodecException.getErrorCode()", e);
            }
            catch(IllegalAccessException ex)
            {
                Logger.warning("MovieMaker", "handleCodecException: Can't to invoke the method: MediaCodec.CodecException.getErrorCode()", e);
            }
            catch(NoSuchMethodException ex)
            {
                Logger.warning("MovieMaker", "handleCodecException: Failed to find the method: MediaCodec.CodecException.getErrorCode()", e);
            }
        }
        Logger.error("MovieMaker", "handleCodecException: ErrorCode: " + errorCode);
        Logger.error("MovieMaker", "handleCodecException: isRecoverable: " + codecException.isRecoverable());
        Logger.error("MovieMaker", "handleCodecException: isTransient: " + codecException.isTransient());

        if(errorMessage != null)
        {
            errorMessage.append(describeSetting(encodingSetting));
            errorMessage.append(ErrorMessages.format(":\nCodec error occurred.", e));
        }
        ErrorReporter.log("MovieMaker.handleCodecException: DiagnosticInfo: " + codecException.getDiagnosticInfo());
    }

    /**
     * Tries stop() only when asked and always tries release(). Failures of either are only logged,
     * so callers can clean up without handling exceptions.
     */
    private void releaseEncoder(MediaCodec encoder, boolean stop)
    {
        if(encoder == null)
        {
            Logger.warning("MovieMaker", "releaseEncoder: Parameter encoder is null.");
            return;
        }

        if(stop)
        {
            try
            {
                encoder.stop();
            }
            catch(Exception e)
            {
                Logger.error("MovieMaker", "releaseEncoder: stop() failed.", e);
            }
        }
        try
        {
            encoder.release();
        }
        catch (Exception e)
        {
            Logger.warning("MovieMaker", "releaseEncoder: release() failed.", e);
        }
    }
    /**
     * Flushes and closes the sidecar stream and sets it to null. Returns true when there is no
     * stream or the flush worked; the finally block runs before that return, so the stream is
     * closed in both cases. A flush failure sets errorMessage and returns false.
     */
    private boolean closeOutputStream()
    {
        String path = getH264Path();
        if(outputStream != null)
        {
            try
            {
                outputStream.flush();
                return true;
            }
            catch(IOException e)
            {
                Logger.error("MovieMaker", "stop: Failed to flush the output stream: " + path, e);
                this.errorMessage = ErrorMessages.format("Failed to flush the output file.", e);
            }
            finally
            {
                try
                {
                    outputStream.close();
                }
                catch(IOException e)
                {
                    Logger.warning("MovieMaker", "close() failed.", e);
                }
                outputStream = null;
            }
            return false;
        }
        return true;
    }
    /**
     * Muxes the raw H.264 file into mp4Path with mp4parser, adding the file at wavPath as an AAC
     * track when that path is given. Failures set errorMessage and return false, and a result that
     * is missing or empty is also rejected. Each file opened here is closed in finally.
     */
    private boolean createMp4File(String h264Path, double frameRate, String wavPath, String mp4Path)
    {
        if(mp4Path == null || mp4Path.length() <= 0 || frameRate <= 0 || Double.isInfinite(frameRate) || Double.isNaN(frameRate))
        {
            Logger.warning("MovieMaker", "createMP4File: Parameter(s) is/are invalid.");
            errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            return false;
        }

        FileDataSourceImpl video = null;
        FileDataSourceImpl audio = null;
        FileOutputStream output = null;
        try
        {
            Movie m = new Movie();
            // Tracks are added only for non-empty paths, so with neither path the movie has no
            // tracks.
            if(h264Path != null && h264Path.length() > 0)
            {
                long timescale;
                int duration;
                // Frame timing as timescale ticks per second with a fixed duration per frame. The
                // three fractional rates here get 1001-tick frames, e.g. 29.97 gives 30000/1001. A
                // whole rate like 25 gives 25/1. Any other fraction uses 1000-tick frames, e.g.
                // 12.5 gives 12500/1000. Each comparison matches only the exact float value of
                // that literal.
                if(this.frameRate == 14.985f)
                {
                    timescale = 15000;
                    duration = 1001;
                }
                else if(this.frameRate == 23.976f)
                {
                    timescale = 24000;
                    duration = 1001;
                }
                else if(this.frameRate == 29.97f)
                {
                    timescale = 30000;
                    duration = 1001;
                }
                else
                {
                    if((int)this.frameRate == this.frameRate)
                    {
                        timescale = (int)this.frameRate;
                        duration = 1;
                    }
                    else
                    {
                        // The cast truncates, so precision beyond three decimals is lost; for
                        // example, 7.4995 gives 7499/1000.
                        timescale = (int)(this.frameRate * 1000.0f);
                        duration = 1000;
                    }
                }
                video = new FileDataSourceImpl(h264Path);
                // H264TrackImpl parses the raw stream into samples with this timing; the language
                // tag is fixed.
                m.addTrack(new H264TrackImpl(video, "eng", timescale, duration));
            }

            if(wavPath != null && wavPath.length() > 0)
            {
                audio = new FileDataSourceImpl(wavPath);
                m.addTrack(new AACTrackImpl(audio));
            }

            // The container is built before the output file is opened, so a parse failure leaves
            // no new MP4 behind.
            Container mp4 = new DefaultMp4Builder().build(m);
            output = new FileOutputStream(mp4Path);
            mp4.writeContainer(output.getChannel());
            output.flush();
        }
        catch(IOException e)
        {
            Logger.error("MovieMaker", "createMP4File: I/O error occurred.", e);
            errorMessage = ErrorMessages.format("Failed to create the MP4 file.", e);
            return false;
        }
        catch(RuntimeException e)
        {
            Logger.error("MovieMaker", "An error occurred.", e);
            errorMessage = ErrorMessages.format("Failed to create the MP4 file.", e);
            return false;
        }
        finally
        {
            if(output != null)
            {
                try
                {
                    output.close();
                }
                catch(IOException e)
                {
                    Logger.warning("MovieMaker", "close() failed.", e);
                }
            }
            if(audio != null)
            {
                try
                {
                    audio.close();
                }
                catch(IOException e)
                {
                    Logger.warning("MovieMaker", "close() failed.", e);
                }
            }
            if(video != null)
            {
                try
                {
                    video.close();
                }
                catch(IOException e)
                {
                    Logger.warning("MovieMaker", "close() failed.", e);
                }
            }
        }

        // Checked after all streams are closed, so the length reflects what was written.
        File file = new File(mp4Path);
        if(file.exists() == false || file.length() <= 0)
        {
            errorMessage = "MP4 file was not created.";
            return false;
        }
        return true;
    }
}
