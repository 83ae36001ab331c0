/*
 * Wraps an aspect_ratio_idc value; of returns the shared UNSPECIFIED instance for 0xFF and a new
 * object for any other value.
 */
package video.codec;

public class AspectRatio {
  public static final AspectRatio UNSPECIFIED = new AspectRatio(0xFF);

  private int value;

  private AspectRatio(int aspectRatioIdc) {
    this.value = aspectRatioIdc;
  }

  public static AspectRatio of(int aspectRatioIdc) {
    if (aspectRatioIdc == UNSPECIFIED.value) {
      return UNSPECIFIED;
    } else {
      return new AspectRatio(aspectRatioIdc);
    }
  }

  @Override
  public String toString() {
    return "AspectRatio{" +
      "value=" + value +
      '}';
  }
}
