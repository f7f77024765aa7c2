// A stand-in for ZXing's shortened result point callback p (ResultPointCallback): told of each new
// possible point while scanning.
package com.google.zxing;

public interface p {

    void a(o point);
}
