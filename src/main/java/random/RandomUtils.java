package random;

final class RandomUtils {
  private RandomUtils() {
  }

  static void checkRangeBounds(int from, int until) {
    if (until <= from) {
      throw new IllegalArgumentException("Random range is empty: [" + from + ", " + until + ").");
    }
  }

  // The position of the highest set bit: 8 gives 3.
  static int fastLog2(int value) {
    return 31 - Integer.numberOfLeadingZeros(value);
  }
}
