/*
 * Feeds camera frames to an ML Kit barcode scanner and reports results through two callbacks set
 * by the owner. Each frame is closed at once when it has no image or falls in the one-second pause
 * after a failure; otherwise it stays open until the scan task completes.
 */
package com.zallador.gscanner

import android.media.Image
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class QrCodeAnalyzer(private val scanner: BarcodeScanner) : ImageAnalysis.Analyzer {

    private companion object {
        /**
         * Milliseconds; a failure at 5000 skips frames arriving before 6000.
         */
        private const val DELAY_IN_MILLIS = 1000
    }

    /**
     * Called only with non-empty results; the default does nothing.
     */
    internal var onQrCodesDetected: (barcodes: List<Barcode>) -> Unit = {}
    internal var onFailure: (Exception) -> Unit = {}

    /**
     * Written in the task's listener and read in analyze, which may run on different threads.
     */
    @Volatile
    private var failureOccurred: Boolean = false
    private var lastFailureTimestamp: Long = 0

    @ExperimentalGetImage
    override fun analyze(imageProxy: ImageProxy) {
        val currentTimestamp = System.currentTimeMillis()
        // After a failure, skip frames until the delay has passed
        if (failureOccurred && (currentTimestamp - lastFailureTimestamp) <
            DELAY_IN_MILLIS
        ) {
            imageProxy.close()
            return
        }
        imageProxy.image?.let { imageToAnalyze: Image ->
            val inputImage =
                InputImage.fromMediaImage(
                    imageToAnalyze,
                    0
                )
            // Cleared before scanning, so each failure pauses scanning for only one window.
            failureOccurred = false
            scanner.process(inputImage)
                .addOnSuccessListener { barcodes: List<Barcode> ->
                    if (barcodes.isNotEmpty()) {
                        onQrCodesDetected(barcodes)
                    }
                }
                .addOnFailureListener { exception: Exception ->
                    failureOccurred = true
                    lastFailureTimestamp = System.currentTimeMillis()
                    onFailure(exception)
                }
                .addOnCompleteListener {
                    // Runs after success or failure, releasing the frame so the camera can deliver
                    // the next.
                    imageToAnalyze.close()
                    imageProxy.close()
                }
        } ?: imageProxy.close()
    }
}
