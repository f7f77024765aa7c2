// A stand-in for ZXing's shortened comparator h: orders finder patterns so that those whose module size is
// furthest from the given average come first.
package com.google.zxing.g.b;

import java.util.Comparator;

public final class h implements Comparator<d> {

    private final float a;                                                 // average module size

    public h(float average) {
        this.a = average;
    }

    @Override
    public int compare(d first, d second) {
        return Float.compare(Math.abs(second.c() - a), Math.abs(first.c() - a));
    }
}
