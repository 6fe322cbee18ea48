/*
 * Stand-in for the libv2 barcode scanner library's ScanResult (outside code that no registry
 * serves).
 */
package com.ralvatec.barcode.frag.libv2;

import com.google.zxing.Result;

/**
 * One barcode found by BarcodeFragment, wrapping zxing's result.
 */
public class ScanResult {

    private final Result rawResult;

    public ScanResult(Result rawResult) {
        this.rawResult = rawResult;
    }

    public Result getRawResult() {
        return rawResult;
    }
}
