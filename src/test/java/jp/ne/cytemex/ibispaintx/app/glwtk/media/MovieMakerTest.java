/*
 * Tests MovieMaker, which feeds raw I420 frames through a MediaCodec AVC encoder, writes the
 * stream to a ".h264" file beside the target, and on end leaves only the MP4. Robolectric has no
 * real encoder, so AvcEncoder registers one that emits valid Baseline H.264. This lets the
 * finished MP4 be read back with mp4parser to check its track, size, sample count and timescale.
 * The tests also cover refusal before start, bad sizes and levels, and cancel deleting both files.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.tools.Path;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class MovieMakerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encodesFramesIntoAnMp4WithOneH264Track() throws Exception {
        // The encoder must be in the codec list before start, or start finds no AVC encoder.
        AvcEncoder.register();
        String path = folder.newFile("movie.mp4").getPath();
        MovieMaker maker = new MovieMaker();
        // A 32×48 movie at 1,000,000 bit/s and 30 frames per second.
        assertTrue(maker.getErrorMessage(), maker.start(path, 32, 48, 1000000, 30f, 1));
        // The only encoder offered takes I420 (YUV420Planar) input; for that, MovieMaker reports
        // color format 0.
        assertEquals(0, maker.getColorFormat());
        // An I420 frame holds width × height luma bytes plus half that for chroma: 1536 + 768 =
        // 2304 bytes.
        byte[] frame = new byte[32 * 48 * 3 / 2];
        for (int i = 0; i < 30; i++) {
            // The flag is true only on the 30th frame, marking it as the last.
            assertEquals(maker.getErrorMessage(), 0, maker.appendImage(frame, i == 29));
        }
        assertTrue(maker.getErrorMessage(), maker.end());

        assertFalse(new File(path + ".h264").exists());
        try (IsoFile iso = new IsoFile(path)) {
            // One video track with 30 samples, and a media timescale of 30 that matches the frame
            // rate.
            assertEquals(1, iso.getMovieBox().getTrackCount());
            String stbl = "moov[0]/trak[0]/mdia[0]/minf[0]/stbl[0]/";
            VisualSampleEntry avc1 = Path.getPath(iso, stbl + "stsd[0]/avc1[0]");
            assertEquals(32, avc1.getWidth());
            assertEquals(48, avc1.getHeight());
            assertEquals(30, ((SampleSizeBox) Path.getPath(iso, stbl + "stsz[0]")).getSampleCount());
            assertEquals(30, ((MediaHeaderBox) Path.getPath(iso, "moov[0]/trak[0]/mdia[0]/mdhd[0]")).getTimescale());
        }
    }

    @Test
    public void cancelRemovesTheFilesAndBadStartsAreRefused() throws Exception {
        MovieMaker maker = new MovieMaker();
        String path = folder.newFile("movie.mp4").getPath();
        AvcEncoder.register();
        // Appending before start returns 1 and sets an error message; 1536 bytes is one 32×32 I420
        // frame.
        assertEquals(1, maker.appendImage(new byte[1536], false));
        assertEquals("Encoding is not started.", maker.getErrorMessage());
        // These are the AVC level 3 limits: 1620 macroblocks per frame, 40500 macroblocks per
        // second, and 10,000,000 bit/s.
        assertArrayEquals(new int[] {1620, 40500, 10000000}, MovieMaker.getMovieMaximumProfileLevel());
        // sides that are not whole macroblocks, and a frame beyond the encoder's level 3
        assertFalse(maker.start(path, 30, 32, 1000000, 30f, 1));
        assertEquals("Glape_Error_General_Invalid_Parameter", maker.getErrorMessage());
        // A 1920×1088 frame is 120 × 68 = 8160 macroblocks, above level 3's 1620. No registered
        // encoder fits, so start reports that none exists.
        assertFalse(maker.start(path, 1920, 1088, 1000000, 30f, 1));
        assertEquals("There is no AVC encoder on this device.", maker.getErrorMessage());

        assertTrue(maker.start(path, 32, 32, 1000000, 30f, 1));
        for (int i = 0; i < 3; i++) {
            assertEquals(0, maker.appendImage(new byte[1536], false));
        }
        // Encoded data is written to the ".h264" file as frames arrive, before end is called.
        assertTrue(new File(path + ".h264").length() > 0);
        maker.cancel();
        assertFalse(new File(path + ".h264").exists());
        assertFalse(new File(path).exists());
    }

    /** A plain AVC encoder for the test device: each I420 frame becomes an IDR picture of I_PCM macroblocks. */
    private static final class AvcEncoder implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * width and height come from the configured format; frame counts the pictures encoded so
         * far.
         */
        private int width, height, frame;
        /**
         * Holds the current NAL unit's payload bytes until nal writes them out.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * bits collects the partial byte being built, and count is how many bits it holds (0 to
         * 7).
         */
        private int bits, count;

        /** Registers it as a device's codec list holds it: Baseline level 3, I420 input. */
        static void register() {
            CodecProfileLevel level = new CodecProfileLevel();
            level.profile = CodecProfileLevel.AVCProfileBaseline;
            level.level = CodecProfileLevel.AVCLevel3;
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088))
                            .setIsEncoder(true).setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Planar})
                            .setProfileLevels(new CodecProfileLevel[] {level}).build()).build());
            // Input buffers are 65,536 bytes and output buffers 131,072. Each I_PCM macroblock
            // emits 384 sample bytes, so a 32×48 frame, at 6 macroblocks, produces about 2.3 KB.
            ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 17, new AvcEncoder()));
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // These set the SPS picture size and the bounds of the macroblock loops.
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // An empty input buffer is the end-of-stream signal, so nothing is emitted for it.
            if (!in.hasRemaining()) {
                return; // end of stream
            }
            // The SPS and PPS go out once, ahead of the first picture.
            if (frame == 0) {
                // SPS: Baseline, level 3, POC type 0 with 8-bit lsb; PPS: CAVLC, one slice group (se(0) is written as ue(0))
                u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(0).ue(4).ue(0).u(1, 0)
                        .ue(width / 16 - 1).ue(height / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0);
                // Header 0x67 means nal_ref_idc 3 and type 7 (SPS); 0x68 below is type 8 (PPS).
                nal(out, 0x67);
                ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).ue(0).ue(0).ue(0).u(1, 1).u(1, 0).u(1, 0);
                nal(out, 0x68);
            }
            // IDR slice (I type, no deblocking), idr_pic_id and POC change per frame; every macroblock I_PCM
            ue(0).ue(7).ue(0).u(4, 0).ue(frame & 0xFFFF).u(8, (frame * 2) & 0xFF).u(1, 0).u(1, 0).ue(0).ue(1);
            // The I420 plane offsets. For 32×48, Y starts at the buffer position, U 1536 bytes
            // later, and V 384 bytes after U.
            int y0 = in.position(), u0 = y0 + width * height, v0 = u0 + width * height / 4;
            for (int my = 0; my < height / 16; my++) {
                for (int mx = 0; mx < width / 16; mx++) {
                    ue(25);
                    while (count != 0) u(1, 0);
                    // Luma in raster order within the 16×16 block: i / 16 is the row and i % 16
                    // the column, so i = 17 reads row 1, column 1.
                    for (int i = 0; i < 256; i++) u(8, in.get(y0 + (my * 16 + i / 16) * width + mx * 16 + i % 16));
                    // The first 64 samples come from the U plane and the next 64 from V, each an
                    // 8×8 block with a row stride of width / 2. For example, i = 70 reads V, row
                    // 0, column 6.
                    for (int i = 0; i < 128; i++) u(8, in.get((i < 64 ? u0 : v0) + (my * 8 + i % 64 / 8) * width / 2 + mx * 8 + i % 8));
                }
            }
            // Header 0x65 is nal_ref_idc 3 with type 5, an IDR slice.
            nal(out, 0x65);
            // Marks the whole input as consumed.
            in.position(in.limit());
            // Advancing frame changes idr_pic_id and POC for the next picture and keeps the SPS
            // and PPS from being written again.
            frame++;
        }

        /** Writes a start code, the header and the RBSP with its stop bit, escaping 00 00 0x. */
        private void nal(ByteBuffer out, int header) {
            // The rbsp stop bit; the loop after it zero-pads the last byte, so bits is empty when
            // the bytes are copied.
            u(1, 1);
            while (count != 0) u(1, 0);
            // A four-byte start code, followed by the NAL header byte.
            out.put(new byte[] {0, 0, 0, 1, (byte) header});
            int zeros = 0;
            for (byte b : bytes.toByteArray()) {
                // After two zero bytes, any byte from 0 to 3 gets an 03 written before it: 00 00
                // 01 goes out as 00 00 03 01. The zero run then restarts.
                if (zeros >= 2 && (b & 0xFF) <= 3) {
                    out.put((byte) 3);
                    zeros = 0;
                }
                out.put(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            // Empties the payload buffer for the next NAL unit.
            bytes.reset();
        }

        private AvcEncoder u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                // Writes the low n bits of value, most significant first, flushing each completed
                // byte to the buffer.
                bits = (bits << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    bytes.write(bits);
                    bits = count = 0;
                }
            }
            return this;
        }

        private AvcEncoder ue(int value) {
            // Exp-Golomb coding: value + 1 written in length bits, after length − 1 zeros. ue(4)
            // sends 5 = 101 in 3 bits, giving 00101, and ue(0) is the single bit 1.
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }
    }
}
