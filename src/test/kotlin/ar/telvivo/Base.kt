package ar.telvivo

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Each test starts as a freshly installed app: the singletons forget the previous test's state. */
@RunWith(RobolectricTestRunner::class)
abstract class Base {
    val app = RuntimeEnvironment.getApplication()

    @Before fun reiniciar() {
        (campo(CajaServer::class.java, "instancia") as CajaServer?)?.stop()
        poner(CajaServer::class.java, "instancia", null)
        for (fuente in listOf(MercadoPagoFuente, NubeFuente)) (campo(fuente, "hilo") as Thread?)?.run { interrupt(); join(5000) }
        (campo(NubeFuente, "confirmados") as MutableSet<*>).clear()
        apagar()
    }

    /** What a restart of the app's process forgets. */
    fun apagar() {
        for (s in listOf(PagoStore, PendienteStore)) { poner(s, "prefs", null); (campo(s, "lista") as MutableList<*>).clear() }
        PagoStore.escuchas.clear(); PagoStore.alNuevoPago.clear()
    }

    private fun f(o: Any, n: String) = (o as? Class<*> ?: o.javaClass).getDeclaredField(n).apply { isAccessible = true }
    fun campo(o: Any, n: String): Any? = f(o, n).get(o)
    fun poner(o: Any, n: String, v: Any?) = f(o, n).set(o, v)

    fun abrir(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun servicio(): PagoListenerService =
        Robolectric.buildService(PagoListenerService::class.java).create().get().also { it.onListenerConnected() }

    fun notificar(s: PagoListenerService, paquete: String, titulo: String?, texto: String, ts: Long = System.currentTimeMillis()) {
        val n = Notification.Builder(app, "x").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(titulo).setContentText(texto).build()
        s.onNotificationPosted(StatusBarNotification(paquete, paquete, 1, null, Process.myUid(), 0, 0, n, Process.myUserHandle(), ts))
    }

    fun vistas(a: MainActivity): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        fun r(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { r(v.getChildAt(it)) } else emptyList()
        return r(a.window.decorView).filter { it.isShown }
    }
    fun pantalla(a: MainActivity) = vistas(a).filterIsInstance<TextView>().joinToString("\n") { it.text }
    fun tocar(a: MainActivity, texto: String) = vistas(a).filterIsInstance<TextView>().first { it.text.startsWith(texto) }.performClick()

    /** A receipt photo: the given lines drawn black on white, as PNG bytes. */
    fun foto(vararg lineas: String): ByteArray {
        val bmp = Bitmap.createBitmap(900, 60 + 56 * lineas.size, Bitmap.Config.ARGB_8888)
        val lapiz = Paint().apply { textSize = 34f; isAntiAlias = true }
        Canvas(bmp).apply { drawColor(Color.WHITE); lineas.forEachIndexed { i, l -> drawText(l, 30f, 70f + 56 * i, lapiz) } }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 15_000
        while (!condicion()) { check(System.currentTimeMillis() < fin) { "no pasó a tiempo: ${MercadoPagoFuente.estado} / ${NubeFuente.estado}" }; Thread.sleep(100) }
    }

    fun http(ruta: String, metodo: String = "GET", cuerpo: ByteArray? = null): Pair<Int, String> {
        val c = URL(if (ruta.startsWith("http")) ruta else "http://127.0.0.1:8080$ruta").openConnection() as HttpURLConnection
        c.requestMethod = metodo
        if (cuerpo != null) { c.doOutput = true; c.outputStream.use { it.write(cuerpo) } }
        val s = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to (s?.bufferedReader()?.use { it.readText() } ?: "")
    }
}
