// The phone: a short launcher, not a test. Robolectric (SDK 35) plays the shop owner's Android phone:
// it launches MainActivity, grants notification access and connects PagoListenerService when told,
// posts other apps' notifications, taps and types on the screen, prints it (or saves it as a PNG),
// lists the app's own notices and keeps the main looper running so the panel on 8080 answers.
// The app's data folder is kept in datos-telefono/ between runs, as the phone's storage.
// Orders come from standard input, one a line (see README or the list printed at start).
package ar.telvivo.telefono

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.QueuedWork
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import ar.telvivo.MainActivity
import ar.telvivo.PagoListenerService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Runs the Telefono class through JUnit so the Robolectric runner can build a simulated Android
 * app, then exits with 0 only if the run passed and prints each failure trace otherwise. In
 * encender, a daemon thread feeds standard-input lines into a queue. The test thread polls that
 * queue and idles the main looper about every 100 ms, so work posted there keeps running between
 * orders. Each order goes to ejecutar, which drives MainActivity through one ActivityController
 * and PagoListenerService by calling its callbacks directly. vistas gives tocar, escribir, mostrar
 * and png the same view order, and after every order guardar copies the app's data folder back to
 * disk.
 */
fun main() {
    val r = JUnitCore.runClasses(Telefono::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

/**
 * Printed once at start and again for any verb ejecutar does not recognise.
 */
private const val AYUDA = """Órdenes (una por línea):
  abrir                                abre la app
  permiso                              da acceso a las notificaciones
  notificacion PAQUETE | TÍTULO | TEXTO  otra app publica una notificación
  tocar TEXTO                          toca el botón o la casilla con ese texto
  escribir N | TEXTO                   escribe en el campo {N} de la pantalla
  pantalla                             muestra la pantalla
  png ARCHIVO                          guarda la pantalla como imagen PNG
  avisos                               lista los avisos de la app
  esperar SEGUNDOS                     deja correr el tiempo
  salir"""

/**
 * The runner must create the Robolectric environment before the field initialisers below call
 * RuntimeEnvironment.getApplication().
 */
@RunWith(RobolectricTestRunner::class)
class Telefono {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by the telefono.datos system property; otherwise datos-telefono under the working
     * directory.
     */
    private val datos = File(System.getProperty("telefono.datos", "datos-telefono")).absoluteFile
    /**
     * Null until the first "abrir"; later "abrir" orders reuse the same activity instead of
     * building another.
     */
    private var pantalla: ActivityController<MainActivity>? = null
    private var servicio: PagoListenerService? = null
    /**
     * Kept so mostrar reports a given toast object once, not on every later screen.
     */
    private var ultimoToast: CharSequence? = null
    /**
     * Gives each posted notification a distinct id, counting up from 1.
     */
    private var idNotificacion = 1

    @Test
    fun encender() {
        // Restores the saved storage before the app is launched, so the app sees data from earlier
        // runs.
        if (datos.isDirectory) datos.copyRecursively(app.dataDir, overwrite = true)
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        val ordenes = LinkedBlockingQueue<String>()
        // Daemon, so a readLine blocked on input cannot keep the JVM alive. At end of input it
        // queues "salir" so the loop below stops.
        Thread({
            generateSequence { readLine() }.forEach { ordenes.put(it) }
            ordenes.put("salir")
        }, "entrada").apply { isDaemon = true; start() }
        println(AYUDA)
        println("Panel en http://127.0.0.1:8080 al abrir la app.")
        while (true) {
            val orden = ordenes.poll(100, TimeUnit.MILLISECONDS)
            // Runs even when no order arrived, because poll times out after 100 ms.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (orden.isNullOrBlank()) continue
            if (orden.trim() == "salir") break
            // A failing order only prints its exception, and guardar still runs afterwards.
            try { ejecutar(orden.trim()) } catch (e: Exception) { println("Error: $e") }
            guardar()
        }
        // Takes the activity through pause, stop and destroy before the final save, if it was ever
        // opened.
        pantalla?.pause()?.stop()?.destroy()
        guardar()
    }

    private fun ejecutar(orden: String) {
        val verbo = orden.substringBefore(' ')
        // "notificacion com.a | Pago | $500" gives verbo "notificacion" and resto [com.a, Pago,
        // $500]. A bare "pantalla" gives resto [""], so resto[0] exists but is empty.
        val resto = orden.substringAfter(' ', "").split('|').map { it.trim() }
        when (verbo) {
            "abrir" -> {
                val lanzar = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, MainActivity::class.java)
                // setup() runs create, start, resume and visible in order.
                pantalla = pantalla ?: Robolectric.buildActivity(MainActivity::class.java, lanzar).setup()
                idle(); mostrar()
            }
            "permiso" -> {
                // Lists this service's flattened component name in the secure setting for enabled
                // notification listeners.
                Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                    ComponentName(app, PagoListenerService::class.java).flattenToString())
                // Nothing binds the service here, so it is created once and onListenerConnected is
                // called by hand.
                servicio = servicio ?: Robolectric.buildService(PagoListenerService::class.java).create().get()
                    .also { it.onListenerConnected() }
                // De vuelta de los ajustes, la app se reanuda.
                pantalla?.pause()?.resume()
                idle(); println("Acceso a notificaciones concedido.")
            }
            "notificacion" -> {
                val s = servicio ?: return println("La app no tiene acceso a las notificaciones.")
                val paquete = resto[0]
                val n = Notification.Builder(app, "otra").setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(resto.getOrNull(1)).setContentText(resto.getOrNull(2)).build()
                // The package name is used for both package fields, the tag is null and the id
                // comes from idNotificacion.
                s.onNotificationPosted(StatusBarNotification(paquete, paquete, idNotificacion++, null,
                    Process.myUid(), 0, 0, n, Process.myUserHandle(), System.currentTimeMillis()))
                idle(); println("Notificación de $paquete publicada.")
            }
            "tocar" -> {
                // An exact case-insensitive match wins first, then a prefix match, so "tocar guar"
                // finds "Guardar". CheckBox extends Button, so check boxes match too.
                val b = vistas().filterIsInstance<Button>().let { bs ->
                    bs.firstOrNull { it.text.toString().equals(resto[0], true) }
                        ?: bs.firstOrNull { it.text.toString().startsWith(resto[0], true) }
                } ?: return println("No hay botón \"${resto[0]}\".")
                b.performClick(); idle(); println("Tocado: ${b.text}")
            }
            "escribir" -> {
                // N counts from 1 in vistas order, the same numbering mostrar prints. "escribir 0"
                // finds no field. A non-number throws, and encender catches it.
                val campo = vistas().filterIsInstance<EditText>().getOrNull(resto[0].toInt() - 1)
                    ?: return println("No hay campo {${resto[0]}}.")
                campo.setText(resto.getOrNull(1) ?: ""); idle(); println("Escrito en {${resto[0]}}.")
            }
            "pantalla" -> { idle(); mostrar() }
            "png" -> { idle(); png(File(resto[0])) }
            "avisos" -> {
                val nm = app.getSystemService(NotificationManager::class.java)
                val todas = shadowOf(nm).allNotifications
                if (todas.isEmpty()) println("No hay avisos de la app.")
                todas.forEach { n ->
                    println("* ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\n  " +
                        "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}".replace("\n", "\n  "))
                }
            }
            "esperar" -> {
                // "esperar 1.5" waits 1500 ms of real time, idling the looper every 100 ms.
                val fin = System.currentTimeMillis() + (resto[0].toDouble() * 1000).toLong()
                while (System.currentTimeMillis() < fin) {
                    Thread.sleep(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                }
            }
            else -> println(AYUDA)
        }
    }

    /**
     * Runs the main-looper tasks that are due now, so clicks and callbacks take effect before the
     * screen is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun actividad(): Activity? = pantalla?.get()

    /**
     * Depth-first, parent before children. A view that is not VISIBLE is skipped together with its
     * whole subtree.
     */
    private fun vistas(): List<View> {
        val raiz = actividad()?.window?.decorView ?: return emptyList()
        val out = ArrayList<View>()
        fun recorrer(v: View) {
            if (v.visibility != View.VISIBLE) return
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) recorrer(v.getChildAt(i))
        }
        recorrer(raiz)
        return out
    }

    private fun mostrar() {
        if (actividad() == null) return println("La app no está abierta (orden: abrir).")
        println("──────── pantalla ────────")
        // Numbered the same way escribir picks its field.
        var campo = 0
        vistas().forEach { v ->
            when (v) {
                is EditText -> println("{${++campo}} ${v.text.ifEmpty { "(${v.hint ?: ""})" }}")
                is CheckBox -> println("[${if (v.isChecked) "x" else " "}] ${v.text}")
                is Button -> println("[ ${v.text} ]")
                is TextView -> if (v.text.isNotEmpty()) println(v.text)
            }
        }
        val toast = ShadowToast.getTextOfLatestToast()
        // Compared by identity, so a new toast with the same text is still printed.
        if (toast != null && toast !== ultimoToast) { println("(aviso en pantalla: $toast)"); ultimoToast = toast }
        println("──────────────────────────")
    }

    private fun png(archivo: File) {
        // Draws the first ScrollView's child rather than the window, so content below the screen
        // height appears in the image.
        val contenido = (vistas().firstOrNull { it is ScrollView } as? ScrollView)?.getChildAt(0)
            ?: return println("La app no está abierta (orden: abrir).")
        val ancho = app.resources.displayMetrics.widthPixels
        // Exact screen width and unlimited height, so the child measures to its full content
        // height.
        contenido.measure(View.MeasureSpec.makeMeasureSpec(ancho, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        contenido.layout(0, 0, contenido.measuredWidth, contenido.measuredHeight)
        val bmp = Bitmap.createBitmap(contenido.width, contenido.height, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.WHITE); contenido.draw(this) }
        archivo.absoluteFile.parentFile?.mkdirs()
        archivo.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Asks for a new layout so the window lays the view out again at its normal size after
        // this manual pass.
        contenido.requestLayout()
        println("Pantalla guardada en $archivo")
    }

    // Lo que la app escribió queda en el almacenamiento del teléfono para la próxima vez.
    private fun guardar() {
        // Waits for queued background writes, such as pending SharedPreferences applies, before
        // copying.
        QueuedWork.waitToFinish()
        // Deletes first, so files the app removed do not stay in the saved copy.
        datos.deleteRecursively()
        app.dataDir.copyRecursively(datos, overwrite = true)
    }
}
