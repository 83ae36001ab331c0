/*
 * Supplies the Random that getImpl returns by reading it from the RandomThreadLocal field on every
 * call.
 */
package random;

import java.util.Random;

public final class ThreadLocalRandomImpl extends PlatformRandom {
  private final RandomThreadLocal implStorage = new RandomThreadLocal();

  @Override
  public Random getImpl() {
    return implStorage.get();
  }
}
