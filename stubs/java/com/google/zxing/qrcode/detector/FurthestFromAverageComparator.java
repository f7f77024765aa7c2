// A stand-in for ZXing's furthest-from-average comparator, which the library keeps private to its finder
// pattern finder: orders finder patterns so that those whose module size is furthest from the given average
// come first.
package com.google.zxing.qrcode.detector;

import java.util.Comparator;

final class FurthestFromAverageComparator implements Comparator<FinderPattern> {

    private final float average;

    FurthestFromAverageComparator(float average) {
        this.average = average;
    }

    @Override
    public int compare(FinderPattern first, FinderPattern second) {
        return Float.compare(Math.abs(second.getEstimatedModuleSize() - average), Math.abs(first.getEstimatedModuleSize() - average));
    }
}
