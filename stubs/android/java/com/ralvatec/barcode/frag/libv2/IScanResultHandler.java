/*
 * Stand-in for the libv2 barcode scanner library's IScanResultHandler (outside code that no
 * registry serves).
 */
package com.ralvatec.barcode.frag.libv2;

/**
 * Receives the barcodes found by BarcodeFragment, on the main thread.
 */
public interface IScanResultHandler {

    /**
     * Called once per hit. The fragment then stops decoding until its restart() is called.
     */
    void scanResult(ScanResult result);
}
