/*
 * Builds one QrCodeAnalyzer from the barcode scanner and both callbacks, then attaches it to the
 * ImageAnalysis use case on start and detaches it on stop.
 */
package com.zallador.gscanner

import androidx.camera.core.ImageAnalysis
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import java.util.concurrent.Executor

class QrCodeScanner(
    private val imageAnalysis: ImageAnalysis,
    private val executor: Executor,
    scanner: BarcodeScanner,
    onQrCodesDetected: (List<Barcode>) -> Unit,
    onFailure: (Exception) -> Unit
) : Scanner {

    /**
     * The same analyzer instance is reused for each start, so a restart keeps these callbacks.
     */
    private val analyzer = QrCodeAnalyzer(scanner).also {
        it.onQrCodesDetected = onQrCodesDetected
        it.onFailure = onFailure
    }

    override fun startScanning() = imageAnalysis.setAnalyzer(executor, analyzer)

    override fun stopScanning() = imageAnalysis.clearAnalyzer()
}
