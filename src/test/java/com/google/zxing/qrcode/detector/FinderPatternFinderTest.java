package com.google.zxing.qrcode.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

import org.junit.Test;

/**
 * Runs the finder pattern finder {@link FinderPatternFinder} on a QR code made by ZXing's own writer.
 */
public class FinderPatternFinderTest {

    @Test
    public void findsTheThreeFinderPatternCenters() throws Exception {
        // Not square, so that a mix-up of x and y, or of width and height, shows.
        BitMatrix qr = new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 200, 260);

        // The code's black area, and its module size from the top-left finder pattern's top edge,
        // which is 7 modules wide.
        int[] rect = qr.getEnclosingRectangle();
        int left = rect[0];
        int top = rect[1];
        // getEnclosingRectangle gives left, top, width and height, so right and bottom lie one
        // pixel past the last black pixel.
        int right = left + rect[2];
        int bottom = top + rect[3];
        int run = 0;
        // The top row of the top-left pattern is all black, so the run stops at its edge.
        while (qr.get(left + run, top)) {
            run++;
        }
        float module = run / 7.0f;
        // For example, a run of 42 pixels gives a module of 6.0 and a half of 21.0.
        float half = 3.5f * module;                                          // from a pattern's edge to its center

        // No result point callback and no hints are given.
        FinderPatternInfo result = new FinderPatternFinder(qr, null).find((Map<?, ?>) null);

        // Each center may be off by up to one module.
        assertCenter("bottom-left", left + half, bottom - half, module, result.getBottomLeft());
        assertCenter("top-left", left + half, top + half, module, result.getTopLeft());
        assertCenter("top-right", right - half, top + half, module, result.getTopRight());
    }

    @Test(expected = NotFoundException.class)
    public void blankImageHasNoFinderPatterns() throws Exception {
        // An all-white matrix has no dark runs, so find has to throw rather than return a result.
        new FinderPatternFinder(new BitMatrix(200, 200), null).find((Map<?, ?>) null);
    }

    private static void assertCenter(String which, float x, float y, float module, FinderPattern pattern) {
        assertEquals(which + " x", x, pattern.getX(), module);
        assertEquals(which + " y", y, pattern.getY(), module);
        // The module size gets half a module of tolerance, tighter than the centers.
        assertEquals(which + " module size", module, pattern.getEstimatedModuleSize(), module / 2);
        // The finder takes a count of 2 or more as a confirmed center; each center is crossed by several rows.
        assertTrue(which + " confirmed", pattern.getCount() >= 2);
    }
}
