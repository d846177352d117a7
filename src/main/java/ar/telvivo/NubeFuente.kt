package ar.telvivo

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conector con la nube. El celular le manda a la nube los cobros recientes
 * que entraron al libro local.
 *
 * - Manda lotes cada ~20 s (o al instante si llega un pago nuevo).
 * - Si la nube responde con un token de sincronización, se guarda y se
 *   vuelve a enviar enseguida con él.
 */
object NubeFuente {

    const val URL_FUNCIONES = "https://nube-caja.example/functions/v1"
    private const val CADA_MS = 20_000L

    @Volatile var estado: String = "No vinculado"
        private set

    private var hilo: Thread? = null
    // cobros ya enviados y aceptados por la nube
    private val confirmados = HashSet<String>()
    internal val despertar = LinkedBlockingQueue<Boolean>()

    @Synchronized
    fun iniciar(ctx: Context) {
        if (hilo?.isAlive == true) { despertar.offer(true); return }
        val app = ctx.applicationContext
        PagoStore.alNuevoPago.add { despertar.offer(true) }
        hilo = Thread({
            while (true) {
                try { ciclo(app) } catch (e: Throwable) {
                    estado = "Sin conexión con la nube (${e.message?.take(80)}). Reintentando…"
                    Log.w("Nube", "Fallo", e)
                }
                // This returns early when a new payment is signalled. clear() folds a burst of
                // signals into a single extra cycle.
                despertar.poll(CADA_MS, TimeUnit.MILLISECONDS)
                despertar.clear()
            }
        }, "nube").apply { isDaemon = true; start() }
    }

    private fun ciclo(ctx: Context) {
        val token = Config.nubeToken(ctx)
        if (token.isBlank()) { estado = "No vinculado"; return }

        // Solo lo último que entró (últimas 2 h) y que no venga de la API de
        // Mercado Pago. Lo demás queda solo en el libro local.
        val desde = System.currentTimeMillis() - 2 * 60 * 60_000L
        val pend = PagoStore.todos().filter {
            // Payments already accepted by the cloud are not sent again.
            it.ts >= desde && it.paquete != MercadoPagoFuente.PAQUETE && it.id !in confirmados
        }
        val arr = JSONArray()
        // At most 100 go per batch. Only those 100 are marked below, so the rest go in later
        // cycles.
        for (p in pend.take(100)) {
            arr.put(JSONObject()
                .put("clave", p.id)
                .put("monto", p.monto)
                .put("pagador", p.pagador ?: JSONObject.NULL)
                .put("origen", p.origen)
                .put("paquete", p.paquete)
                .put("ts", p.ts)
                .put("prueba", p.prueba))
        }

        val body = JSONObject()
            .put("token", token)
            .put("version", "0.2")
            .put("cobros", arr)

        val r = post("${System.getProperty("nube.url", URL_FUNCIONES)}/android", body)
        if (!r.optBoolean("ok")) throw IllegalStateException(r.optString("error", "respuesta inválida"))

        // primera vinculación
        val nuevo = r.optString("token", "")
        // A token of 30 or more characters in the reply is taken as a new link. Shorter or absent
        // means a normal acceptance.
        if (nuevo.length >= 30) {
            Config.setNubeToken(ctx, nuevo)
            estado = "Vinculado ✅"
            // This batch is not marked as confirmed here. The nested cycle sends it again with the
            // new token.
            ciclo(ctx)   // enseguida con el token nuevo
            return
        }
        // Payments are marked only after the reply came back with ok.
        pend.take(100).forEach { confirmados.add(it.id) }
        estado = "Vinculado ✅ (último envío ${SimpleDateFormat("HH:mm:ss", Locale.US).format(System.currentTimeMillis())})"
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.connectTimeout = 10000; c.readTimeout = 15000
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            val txt = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            if (code == 403) throw IllegalStateException("código de vinculación inválido")
            // Other non-2xx replies are still parsed. A body that is not JSON turns into ok=false
            // with the HTTP code.
            return try { JSONObject(txt) } catch (_: Throwable) { JSONObject().put("ok", false).put("error", "HTTP $code") }
        } finally { c.disconnect() }
    }
}
