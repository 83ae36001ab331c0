/*
 * Checks AbstractRandom.nextInt(from, to) as a half-open draw. Every one of 2000 draws per range
 * must fall in [from, to), all six outcomes must appear, and an empty or reversed range must
 * throw. DEFAULT must also come back from Java serialization as the same instance.
 */
package random;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class AbstractRandomTest {

    @Test
    public void drawsStayInRange() {
        AbstractRandom random = AbstractRandom.getDefaultRandom();
        // The last range spans 2^32 - 1 values, more than an int difference can hold, and {10, 11}
        // allows only 10.
        int[][] ranges = {{0, 6}, {-3, 5}, {10, 11}, {0, 1 << 20}, {Integer.MIN_VALUE, Integer.MAX_VALUE}};
        for (int[] range : ranges) {
            for (int i = 0; i < 2000; i++) {
                int value = random.nextInt(range[0], range[1]);
                assertTrue(value + " in " + range[0] + ".." + range[1], range[0] <= value && value < range[1]);
            }
        }
        boolean[] seen = new boolean[6];
        // The chance that a face never appears in 2000 draws is about 6 x (5/6)^2000, far too
        // small to fail by luck.
        for (int i = 0; i < 2000; i++) {
            seen[AbstractRandom.DEFAULT.nextInt(0, 6)] = true;
        }
        for (boolean s : seen) {
            assertTrue(s);
        }
    }

    @Test
    public void refusesAnEmptyRange() {
        assertThrows(IllegalArgumentException.class, () -> AbstractRandom.DEFAULT.nextInt(5, 5));
        assertThrows(IllegalArgumentException.class, () -> AbstractRandom.getDefaultRandom().nextInt(5, 4));
    }

    @Test
    public void theDefaultStaysOneInstanceThroughSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(AbstractRandom.DEFAULT);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertSame(AbstractRandom.DEFAULT, in.readObject());
        }
    }
}
