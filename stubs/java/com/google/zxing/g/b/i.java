// A stand-in for ZXing's shortened finder pattern info i (FinderPatternInfo): the three finder patterns
// found, ordered bottom-left, top-left, top-right.
package com.google.zxing.g.b;

public final class i {

    private final d a;
    private final d b;
    private final d c;

    public i(d[] patterns) {
        this.a = patterns[0];
        this.b = patterns[1];
        this.c = patterns[2];
    }

    /** @return the bottom-left pattern */
    public d a() {
        return a;
    }

    /** @return the top-left pattern */
    public d b() {
        return b;
    }

    /** @return the top-right pattern */
    public d c() {
        return c;
    }
}
