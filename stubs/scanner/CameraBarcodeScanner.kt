// Stand-in for the phone camera's barcode scanner (the scan screen that reads an EAN/UPC/ISBN code and reports
// it as a raw value plus a display value, the display value carrying a 2/5-digit add-on when the camera saw one).
// Not a camera: a scan reports the next code held up to it with holdUp(), or a cancelled scan when none is held up.
package standin.scanner

import java.util.concurrent.ConcurrentLinkedQueue

/** One code as a scanner reports it. */
data class ScannedBarcode(val rawValue: String, val displayValue: String = rawValue)

/**
 * Reports queued codes, and a scan answers at once on the calling thread, where a real camera scan
 * answers later.
 */
object CameraBarcodeScanner {
    private val heldUp = ConcurrentLinkedQueue<ScannedBarcode>()

    /** Holds [barcode] up to the camera: the next scan reads it. */
    fun holdUp(barcode: ScannedBarcode) {
        heldUp += barcode
    }

    /** Opens the scanner: [onScanned] gets the code read, [onCanceled] runs when nothing was read. */
    fun startScan(onScanned: (ScannedBarcode) -> Unit, onCanceled: () -> Unit) {
        heldUp.poll()?.let(onScanned) ?: onCanceled()
    }
}
