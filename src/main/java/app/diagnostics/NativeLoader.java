package app.diagnostics;

public final class NativeLoader {

    public static void loadLibrary() {
        // Must run before any native method of the library is called, or those calls fail to link.
        System.loadLibrary("ibispaint");
    }

    // Moves the lowest byte to the top and shifts the other bytes down by one byte.
    public static int reverseBytes(int i) {
        // Example: 0x11223344 becomes 0x44112233; the masks drop sign-extension bits from >>.
        return (((i & 0xff) << 24) & 0xff000000) |
                (((i >> 24) & 0xff) << 16 & 0x00ff0000) |
                (((i >> 16) & 0xff) << 8  & 0x0000ff00) |
                ((i >> 8) & 0xff);
    }
}
