/*
 * Each thread gets its own Random, made at its first get.
 */
package random;

import java.util.Random;

/**
 * Extends ThreadLocal so initialValue runs once per thread, lazily.
 */
final class RandomThreadLocal extends ThreadLocal<Random> {
  @Override
  protected Random initialValue() {
    return new Random();
  }
}
