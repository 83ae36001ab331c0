package random;

import java.io.Serializable;

import platform.PlatformSupport;

public abstract class AbstractRandom {
  public static final SerializedDefault DEFAULT = new SerializedDefault();
  private static final AbstractRandom DEFAULT_RANDOM = PlatformSupport.IMPLEMENTATION.createDefaultRandom();

  /**
   * Returns a random integer from the specified from inclusive to until exclusive
   */
  public int nextInt(int from, int until) {
    RandomUtils.checkRangeBounds(from, until);
    int range = until - from;
    // until - from overflows for spans above Integer.MAX_VALUE, e.g. from -2^31 and until 2^31-1
    // give -1. A span of exactly 2^31 wraps to Integer.MIN_VALUE and goes on to the power-of-two
    // path.
    if (range <= 0 && range != Integer.MIN_VALUE) {
      // The range does not fit into a positive int: retry until a value falls inside it
      int value;
      boolean inRange;
      do {
        value = nextInt();
        inRange = from <= value && value < until;
      } while (!inRange);
      return value;
    }
    int offset;
    // -x & x keeps only the lowest set bit, so equality holds only for a power of two: 8 passes, 6
    // does not.
    if ((-range & range) == range) {
      offset = nextBits(RandomUtils.fastLog2(range));
    } else {
      // Reject values from the incomplete last bucket to avoid modulo bias
      int bits;
      // Example: range 3 and bits 2147483647 give offset 1; 2147483646 + 2 overflows negative, so
      // that value is drawn again.
      do {
        // Unsigned shift leaves a non-negative 31-bit value, so % never yields a negative offset.
        bits = nextInt() >>> 1;
        offset = bits % range;
      } while (bits - offset + (range - 1) < 0);
    }
    return from + offset;
  }

  public static final AbstractRandom getDefaultRandom() {
    return DEFAULT_RANDOM;
  }

  public abstract int nextBits(int bitCount);

  public abstract int nextInt();

  public abstract int nextIntUntil(int until);

  /**
   * Every call goes to the platform default random.
   */
  public static final class SerializedDefault extends AbstractRandom implements Serializable {
    private SerializedDefault() {
    }

    // Serialized as a holder that resolves back to the shared DEFAULT instance
    private final Object writeReplace() {
      return SerializedHolder.INSTANCE;
    }

    @Override
    public int nextBits(int bitCount) {
      return AbstractRandom.getDefaultRandom().nextBits(bitCount);
    }

    @Override
    public int nextInt() {
      return AbstractRandom.getDefaultRandom().nextInt();
    }

    @Override
    public int nextIntUntil(int until) {
      return AbstractRandom.getDefaultRandom().nextIntUntil(until);
    }

    /**
     * Overridden so range requests also use the default random's own algorithm.
     */
    @Override
    public int nextInt(int from, int until) {
      return AbstractRandom.getDefaultRandom().nextInt(from, until);
    }

    private static final class SerializedHolder implements Serializable {
      private static final long serialVersionUID = 0L;
      public static final SerializedHolder INSTANCE = new SerializedHolder();

      /**
       * Deserialization yields the shared DEFAULT instance rather than a new object.
       */
      private final Object readResolve() {
        return AbstractRandom.DEFAULT;
      }
    }
  }
}
