/*
 * Drives QrCodeScanner under Robolectric with a mocked ML Kit scanner. Starting is checked by
 * capturing the analyzer handed to ImageAnalysis. That analyzer is then fed one imageless frame
 * and four stubbed frames. Both callbacks feed one list, so their order is asserted, every frame
 * must be closed, and stopping must clear the analyzer.
 */
package com.zallador.gscanner

import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.*
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.*
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import org.junit.*
import org.junit.runner.RunWith
import org.mockito.*
import org.mockito.Mockito.*
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class QrCodeScannerTest {
    @Test
    fun scans() {
        MlKitContext.initializeIfNeeded(
            RuntimeEnvironment.getApplication(), listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
        val mlKit = mock(BarcodeScanner::class.java) // stands in for the native detector
        val barcodes = listOf(mock(Barcode::class.java))
        val error = Exception()
        // Successive process calls answer barcodes, then an empty list, then the exception, which
        // Mockito repeats for any later call.
        `when`(mlKit.process(any(InputImage::class.java)))
            .thenReturn(Tasks.forResult(barcodes), Tasks.forResult(listOf()), Tasks.forException(error))
        val analysis = spy(ImageAnalysis.Builder().build())
        val calls = mutableListOf<Any>()
        // Runnable::run analyzes on the calling thread, and sharing calls::add records successes
        // and failures in arrival order.
        val scanner = QrCodeScanner(analysis, Runnable::run, mlKit, calls::add, calls::add)
        scanner.startScanning()
        val analyzer = ArgumentCaptor.captor<ImageAnalysis.Analyzer>()
        verify(analysis).setAnalyzer(any(), analyzer.capture())
        // A plain mock frame has a null image, yet it must still be closed.
        val frames = listOf(mock(ImageProxy::class.java).also(analyzer.value::analyze)) + List(4) {
            val frame = mock(ImageProxy::class.java, RETURNS_DEEP_STUBS) // a camera frame
            `when`(frame.image!!.format).thenReturn(ImageFormat.YUV_420_888)
            `when`(frame.image!!.planes).thenReturn(arrayOf(mock(Image.Plane::class.java, RETURNS_DEEP_STUBS)))
            analyzer.value.analyze(frame)
            // Task listeners run on the main looper, so idling delivers each result before the
            // next frame.
            ShadowLooper.idleMainLooper()
            frame
        }
        Assert.assertEquals(listOf(barcodes, error), calls)
        verify(frames[1].image!!).close()
        frames.forEach { verify(it).close() }
        scanner.stopScanning()
        verify(analysis).clearAnalyzer()
    }
}
