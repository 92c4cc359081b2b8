package com.zallador.gscanner

/**
 * Start and stop switch barcode detection on and off.
 */
interface Scanner {
    /**
     * Start the barcode detection.
     */
    fun startScanning()

    /**
     * Stop the barcode detection.
     */
    fun stopScanning()
}
