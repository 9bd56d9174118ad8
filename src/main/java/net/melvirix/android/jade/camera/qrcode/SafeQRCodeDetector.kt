/*
 * Finds QR codes in camera frames. It hands each frame to the Play services barcode detector
 * whenever that detector reports operational, and otherwise decodes the frame's grayscale buffer
 * with ZXing's multi-QR reader. The ZXing path turns each result into a Play services Barcode with
 * four corner points, so callers get the same SparseArray shape from either path. The wrapped
 * detector is built once at construction, and focus and release calls are forwarded to it.
 */
package net.melvirix.android.jade.camera.qrcode

import android.content.Context
import android.graphics.Point
import android.util.SparseArray

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

class SafeQRCodeDetector(private val context: Context) : Detector<Barcode>() {
    private val zxingBarcodeReader = QRCodeMultiReader()
    private val gmsBarcodeDetector = BarcodeDetector.Builder(context)
        .setBarcodeFormats(Barcode.QR_CODE)
        .build()
    private val hints: Map<DecodeHintType, Any> = mapOf(
        Pair(DecodeHintType.TRY_HARDER, true),
        Pair(DecodeHintType.POSSIBLE_FORMATS, arrayOf(BarcodeFormat.QR_CODE))
    )

    /**
     * Always reports operational, since the ZXing path stands in whenever the Play services
     * detector is not.
     */
    override fun isOperational(): Boolean = true

    override fun detect(frame: Frame): SparseArray<Barcode> {
        return if (gmsBarcodeDetector.isOperational) {
            gmsBarcodeDetector.detect(frame)
        } else {
            detectWithZXing(frame)
        }
    }

    private fun detectWithZXing(frame: Frame): SparseArray<Barcode> {
        val out = SparseArray<Barcode>()

        try {
            // The crop covers the whole frame, using the width and height from the frame metadata,
            // with no horizontal mirroring.
            val luminanceSource = PlanarYUVLuminanceSource(
                frame.grayscaleImageData.array(),
                frame.metadata.width,
                frame.metadata.height,
                0, 0,
                frame.metadata.width,
                frame.metadata.height,
                false
            )
            val binaryBitmap = BinaryBitmap(HybridBinarizer(luminanceSource))
            val results: Array<Result> = zxingBarcodeReader.decodeMultiple(binaryBitmap, hints)

            // The mapping is used only for its side effect of appending to out; the list it
            // returns is discarded.
            results.map {
                val barcode = Barcode()
                barcode.format = Barcode.QR_CODE
                barcode.rawValue = it.text
                barcode.displayValue = it.text
                // Fewer than three points cannot define the corners, so four origin points are
                // used instead.
                if (it.resultPoints.size >= 3) {
                    barcode.cornerPoints = resultPointsToCornerPoints(it.resultPoints, frame)
                } else {
                    barcode.cornerPoints = arrayOf(Point(), Point(), Point(), Point())
                }
                // The key is the hash of the decoded text, so two codes with equal text in one
                // frame share a key and only one entry remains.
                out.append(barcode.rawValue.hashCode(), barcode)
            }
        } catch (e: Throwable) {
            // Don't crash on failed detection attempt
        }

        return out
    }

    /**
     * Treats the points as bottom-left, top-left and top-right, with an optional fourth point, and
     * returns them in the order top-left, top-right, bottom-right, bottom-left. When there is no
     * fourth point, bottom-right reuses top-right.
     */
    private fun resultPointsToCornerPoints(resultPoints: Array<ResultPoint>, frame: Frame): Array<Point> {
        val height = frame.metadata.height
        // Only ROTATION_90 is remapped, with (x, y) becoming (height - y, x). For example, with a
        // height of 480, the point (100, 50) becomes (430, 100). Every other rotation keeps the
        // raw coordinates.
        if (frame.metadata.rotation == Frame.ROTATION_90) {
            val bottomLeft = Point(
                height - resultPoints[0].y.toInt(),
                resultPoints[0].x.toInt()
            )
            val topLeft = Point(
                height - resultPoints[1].y.toInt(),
                resultPoints[1].x.toInt()
            )
            val topRight = Point(
                height - resultPoints[2].y.toInt(),
                resultPoints[2].x.toInt()
            )
            val bottomRight =
                if (resultPoints.size > 3) Point(height - resultPoints[3].y.toInt(), resultPoints[3].x.toInt())
                else topRight

            return arrayOf(topLeft, topRight, bottomRight, bottomLeft)
        } else {
            val bottomLeft = Point(
                resultPoints[0].x.toInt(),
                resultPoints[0].y.toInt()
            )
            val topLeft = Point(
                resultPoints[1].x.toInt(),
                resultPoints[1].y.toInt()
            )
            val topRight = Point(
                resultPoints[2].x.toInt(),
                resultPoints[2].y.toInt()
            )
            val bottomRight =
                if (resultPoints.size > 3) Point(resultPoints[3].x.toInt(), resultPoints[3].y.toInt())
                else topRight

            return arrayOf(topLeft, topRight, bottomRight, bottomLeft)
        }
    }

    override fun setFocus(id: Int): Boolean = gmsBarcodeDetector.setFocus(id)

    /**
     * Frees the wrapped Play services detector before the base class's own release.
     */
    override fun release() {
        gmsBarcodeDetector.release()
        super.release()
    }
}
