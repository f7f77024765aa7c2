// A stand-in for ZXing's shortened result point class o (ResultPoint): it extends the library's
// com.google.zxing.ResultPoint and hands the ordering of three patterns on to it.
package com.google.zxing;

public class o extends ResultPoint {

    public o(float x, float y) {
        super(x, y);
    }

    /** @return the x coordinate (column) */
    public final float a() {
        return getX();
    }

    /** @return the y coordinate (row) */
    public final float b() {
        return getY();
    }

    /**
     * Orders three patterns in place as bottom-left, top-left, top-right, as
     * {@link ResultPoint#orderBestPatterns(ResultPoint[])} does.
     */
    public static void a(o[] patterns) {
        ResultPoint.orderBestPatterns(patterns);
    }
}
