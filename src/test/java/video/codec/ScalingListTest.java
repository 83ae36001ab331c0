/*
 * Hand-encodes signed Exp-Golomb deltas into a byte stream and checks that ScalingList.parse turns
 * them into scale values as H.264 scaling lists do.
 */
package video.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.mp4parser.muxer.tracks.h264.parsing.read.CAVLCReader;

public class ScalingListTest {

    // Signed Exp-Golomb codes (se(v)) of the deltas, packed into bytes.
    private static CAVLCReader reader(int... deltas) throws Exception {
        StringBuilder bits = new StringBuilder();
        for (int delta : deltas) {
            // se(v) maps 1, -1, 2, -2 to 1, 2, 3, 4: a positive delta d becomes 2d - 1 and a zero
            // or negative one becomes -2d, so 2 gives 3 and -4 gives 8.
            int codeNum = delta > 0 ? 2 * delta - 1 : -2 * delta;
            String info = Integer.toBinaryString(codeNum + 1);
            // The code is codeNum + 1 in binary, after one zero for each bit beyond the first, so
            // 3 gives 00100 and 8 gives 0001001.
            bits.append("0".repeat(info.length() - 1)).append(info);
        }
        // A trailing 1 and zero padding fill out the last byte.
        bits.append("1");
        while (bits.length() % 8 != 0) {
            bits.append("0");
        }
        byte[] bytes = new byte[bits.length() / 8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        return new CAVLCReader(new ByteArrayInputStream(bytes));
    }

    @Test
    public void readsDeltasFromTheBitstream() throws Exception {
        // 8+2=10, 10-4=6, 6+250 wraps to 0: the rest repeats the last scale.
        ScalingList list = ScalingList.parse(reader(2, -4, 250), 5);
        assertArrayEquals(new int[] {10, 6, 6, 6, 6}, list.scalingList);
        assertFalse(list.useDefault);

        // A first scale of 0 asks for the default matrix.
        ScalingList defaults = ScalingList.parse(reader(-8), 4);
        assertTrue(defaults.useDefault);
        assertArrayEquals(new int[] {8, 8, 8, 8}, defaults.scalingList);
    }
}
