// Stand-in for ML Kit text recognition (stubs/): only the members Ocr.kt calls. The image is handed
// to Debian's tesseract (`-l spa`), off the caller's thread, and its text comes back in a real Task.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.Executor

class Text(val text: String)

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    private val hilos = Executor { Thread(it, "ocr").apply { isDaemon = true }.start() }

    @JvmStatic fun getClient(options: TextRecognizerOptions): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> = Tasks.call(hilos) {
            val png = File.createTempFile("ocr", ".png")
            try {
                png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val proc = ProcessBuilder("tesseract", png.path, "stdout", "-l", "spa").start()
                val salida = proc.inputStream.bufferedReader().use { it.readText() }
                val error = proc.errorStream.bufferedReader().use { it.readText() }
                check(proc.waitFor() == 0) { "tesseract: $error" }
                Text(salida)
            } finally { png.delete() }
        }
    }
}
