package random;

import java.util.Random;

/**
 * Draws from a java.util.Random that subclasses supply.
 */
public abstract class PlatformRandom extends AbstractRandom {
  public abstract Random getImpl();

  // The top bitCount bits of a draw; the mask gives 0 when bitCount is 0.
  @Override
  public int nextBits(int bitCount) {
    return (getImpl().nextInt() >>> (32 - bitCount)) & (-bitCount >> 31);
  }

  @Override
  public int nextInt() {
    return getImpl().nextInt();
  }

  @Override
  public int nextIntUntil(int until) {
    return getImpl().nextInt(until);
  }
}
