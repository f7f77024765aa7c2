// A stand-in for ZXing's shortened not-found exception i (NotFoundException): thrown when no barcode
// (here: no three finder patterns) is found.
package com.google.zxing;

public final class i extends Exception {

    private static final long serialVersionUID = 1L;

    private i() {
        super("barcode not found");
    }

    /** @return a not-found exception to throw */
    public static i a() {
        return new i();
    }
}
