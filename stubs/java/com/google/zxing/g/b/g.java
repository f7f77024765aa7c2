// A stand-in for ZXing's shortened comparator g: orders finder patterns so that those whose module size is
// closest to the given average come first.
package com.google.zxing.g.b;

import java.util.Comparator;

public final class g implements Comparator<d> {

    private final float a;                                                 // average module size

    public g(float average) {
        this.a = average;
    }

    @Override
    public int compare(d first, d second) {
        return Float.compare(Math.abs(first.c() - a), Math.abs(second.c() - a));
    }
}
