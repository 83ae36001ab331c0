// Stand-in for the free edition's ad timer. Nothing reads it, so it holds nothing.
package ads;

public class FreeVersionTimer {
}
