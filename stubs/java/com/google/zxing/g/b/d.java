// A stand-in for ZXing's shortened finder pattern class d (FinderPattern): a possible finder pattern
// center with its estimated module size and how many scans confirmed it.
package com.google.zxing.g.b;

import com.google.zxing.o;

public final class d extends o {

    private final float c;                                                 // estimated module size
    private final int d;                                                   // times confirmed

    public d(float x, float y, float moduleSize) {
        this(x, y, moduleSize, 1);
    }

    private d(float x, float y, float moduleSize, int count) {
        super(x, y);
        this.c = moduleSize;
        this.d = count;
    }

    /** @return the estimated module size */
    public float c() {
        return c;
    }

    /** @return how many times this center was found */
    public int d() {
        return d;
    }

    /**
     * @return true if row i and column j lie within one module of this center and the module size is close to
     *         this one's (within a pixel, or within this module size)
     */
    public boolean a(float moduleSize, float i, float j) {
        if (Math.abs(i - b()) > moduleSize || Math.abs(j - a()) > moduleSize) {
            return false;
        }
        float sizeDiff = Math.abs(moduleSize - c);
        return sizeDiff <= 1.0f || sizeDiff <= c;
    }

    /**
     * @return a new pattern whose position and module size average this one (weighted by its count) with the new
     *         sighting at row i, column j, with the count raised by one
     */
    public d b(float i, float j, float moduleSize) {
        int count = d + 1;
        float x = (d * a() + j) / count;
        float y = (d * b() + i) / count;
        float size = (d * c + moduleSize) / count;
        return new d(x, y, size, count);
    }
}
