// A stand-in for ZXing's shortened decode hint type e (DecodeHintType), reduced to the one key the
// finder pattern finder looks for.
package com.google.zxing;

public enum e_2 {
    /** Spend more time to find a barcode: scan rows more densely. */
    TRY_HARDER
}
