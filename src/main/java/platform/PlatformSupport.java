package platform;

import random.AbstractRandom;
import random.ThreadLocalRandomImpl;

/**
 * What the platform provides; here the default random is the thread-local one.
 */
public class PlatformSupport {
  public static final PlatformSupport IMPLEMENTATION = new PlatformSupport();

  public AbstractRandom createDefaultRandom() {
    return new ThreadLocalRandomImpl();
  }
}
