/*
 * Stand-in for the phone's camera (the device the ZXing scanner view opens): what its lens sees is
 * a picture that a run or a test shows it; with no picture it sees nothing.
 */
package camera;

public final class PhoneCamera {

    /** One picture as the camera sees it: ARGB pixels, row by row. */
    public static final class Frame {
        public final int[] argb;
        public final int width;
        public final int height;

        Frame(int[] argb, int width, int height) {
            this.argb = argb;
            this.width = width;
            this.height = height;
        }
    }

    private static volatile Frame seen;

    private PhoneCamera() {
    }

    /** Holds a picture (ARGB pixels, row by row) in front of the camera until another one or clear(). */
    public static void show(int[] argb, int width, int height) {
        if (argb.length != width * height) {
            throw new IllegalArgumentException("pixels do not fill " + width + "x" + height);
        }
        seen = new Frame(argb.clone(), width, height);
    }

    /** Takes the picture away: the camera sees nothing. */
    public static void clear() {
        seen = null;
    }

    /** The frame the camera takes now, or null when it sees nothing. */
    public static Frame frame() {
        return seen;
    }
}
