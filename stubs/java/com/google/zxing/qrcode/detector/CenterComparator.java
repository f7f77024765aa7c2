// A stand-in for ZXing's center comparator, which the library keeps private to its finder pattern finder:
// orders finder patterns so that those whose module size is closest to the given average come first.
package com.google.zxing.qrcode.detector;

import java.util.Comparator;

final class CenterComparator implements Comparator<FinderPattern> {

    private final float average;

    CenterComparator(float average) {
        this.average = average;
    }

    @Override
    public int compare(FinderPattern first, FinderPattern second) {
        // Ignores count, which ZXing's ranks first.
        return Float.compare(Math.abs(first.getEstimatedModuleSize() - average), Math.abs(second.getEstimatedModuleSize() - average));
    }
}
