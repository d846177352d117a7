// Stand-in for ML Kit's InputImage (stubs/): only the member Ocr.kt calls. ML Kit's recognizer is
// native Android code that can't run on this JVM host; TextRecognition.kt hands the image to tesseract.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
