// A stand-in for ZXing's shortened bit matrix class b (BitMatrix): it wraps the library's
// com.google.zxing.common.BitMatrix, which is final, and exposes only what the finder pattern finder reads.
package com.google.zxing.b;

import com.google.zxing.common.BitMatrix;

public final class b_2 {

    private final BitMatrix a;

    public b_2(BitMatrix matrix) {
        this.a = matrix;
    }

    /** @return true if the bit at column x, row y is set (black) */
    public boolean a(int x, int y) {
        return a.get(x, y);
    }

    /** @return the width in pixels */
    public int d() {
        return a.getWidth();
    }

    /** @return the height in pixels */
    public int e() {
        return a.getHeight();
    }
}
