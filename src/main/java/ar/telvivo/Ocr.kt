/*
 * Decodes an image from bytes, shrinking it by a power of two until its longer side is at most
 * 2000 pixels, then runs ML Kit Latin text recognition and returns the recognized text. The
 * recognizer client is created once, on first use, and shared by every call.
 */
package ar.telvivo

import android.graphics.BitmapFactory
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.TimeUnit

// Extrae el texto de una imagen del comprobante usando ML Kit.
object Ocr {
    private val lector: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    fun leer(bytes: ByteArray): String {
        val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, medidas)
        var escala = 1
        // Integer division, for example 5000 by 3000 pixels: 5000/2 = 2500 is over 2000, 5000/4 =
        // 1250 is not, so the image is decoded at a quarter size.
        while (maxOf(medidas.outWidth, medidas.outHeight) / escala > 2000) escala *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = escala }
        // If the bounds pass could not read the image, the size stays negative, the loop never
        // runs, and this decode returns null.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            ?: throw IllegalArgumentException("La imagen no se pudo abrir")
        // Blocks the calling thread for up to 20 seconds and throws if recognition fails or times
        // out.
        val resultado = Tasks.await(
            lector.process(InputImage.fromBitmap(bmp, 0)),
            20, TimeUnit.SECONDS,
        )
        bmp.recycle()
        return resultado.text
    }
}
