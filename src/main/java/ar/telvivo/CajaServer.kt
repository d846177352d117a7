/*
 * Serves the cash-register web panel and a PIN-guarded JSON API over HTTP on port 8080, kept as
 * one shared server started through asegurar. Each request enters serve, which sends "/" to the
 * bundled HTML asset and "/api/" paths to api. api first checks the caller's recent wrong-PIN
 * count, then the PIN, and only then reads or changes data through PagoStore, PendienteStore and
 * Config. The per-IP failure timestamps are shared across request threads, and each IP's list is
 * changed only while holding that list's lock.
 */
package ar.telvivo

import android.content.Context
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap

/**
 * Microservidor HTTP mínimo (uno solo para toda la app). Sirve el panel web de la caja
 * (assets/caja.html) y una API protegida por PIN. Escucha en todas las interfaces.
 *
 * Seguridad: el PIN viaja en cada request; tras 10 fallos desde la misma IP se bloquea 10 min.
 *
 * API:
 *  GET  /                              -> panel (página HTML)
 *  GET  /api/pagos?desde=<seq>&pin=..  -> {ok, ahora, ultimoSeq, pagos:[...]} (desde seq)
 *  POST /api/comprobante?pin=..        -> body con la foto; crea Pendiente
 *  GET  /api/pendiente/descartar?id=&pin=
 *  GET  /api/pendiente/monto?id=&monto=&pin=
 */
class CajaServer private constructor(private val ctx: Context) : NanoHTTPD(PUERTO) {

    companion object {
        const val PUERTO = 8080

        @Volatile private var instancia: CajaServer? = null

        /** Arranca el server (idempotente). */
        @Synchronized fun asegurar(ctx: Context) {
            // A server that is already listening is left alone, so repeated calls do nothing; a
            // failed or stopped one is replaced.
            if (instancia?.isAlive == true) return
            val app = ctx.applicationContext
            val s = CajaServer(app)
            try {
                // Daemon threads keep the listener from holding the process open.
                s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) // daemon
                // Stored only after start succeeds, so a failed bind leaves instancia unset and
                // the next call tries again.
                instancia = s
            } catch (e: IOException) {
                // The error is only logged, so callers are not told that the port could not be
                // opened.
                Log.e("CajaServer", "No pude abrir el puerto $PUERTO", e)
            }
        }

        /** IPs en las que el panel es alcanzable. */
        fun ips(): List<String> = runCatching {
            // Any exception while listing interfaces yields an empty list instead of propagating.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress }
                .mapNotNull { it.hostAddress }
        }.getOrElse { emptyList() }
    }

    /**
     * Maps a client IP to the times of its wrong-PIN attempts, which api uses as a sliding window.
     */
    private val fallos = ConcurrentHashMap<String, MutableList<Long>>()

    override fun serve(session: IHTTPSession): Response {
        // A missing URI is treated as the root, so it gets the panel.
        val uri = session.uri ?: "/"
        val r = when {
            uri == "/" || uri == "/index.html" -> html()
            uri.startsWith("/api/") -> api(session, uri)
            else -> newFixedLengthResponse(
                Response.Status.NOT_FOUND, "text/plain", "No encontrado"
            )
        }
        // El panel siempre debe revalidar.
        r.addHeader("Cache-Control", "no-store")
        return r
    }

    private fun html(): Response {
        val txt = ctx.assets.open("caja.html").bufferedReader().use { it.readText() }
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", txt)
    }

    private fun api(session: IHTTPSession, uri: String): Response {
        // --- Rate limiting por IP ---
        val ip = session.remoteIpAddress ?: "?"
        val ahora = System.currentTimeMillis()
        // Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so two first requests from one IP
        // end up locking the same list.
        val recientes = fallos.getOrPut(ip) { mutableListOf() }
        synchronized(recientes) {
            // The window is 600,000 ms; older attempts are dropped before counting.
            recientes.removeAll { ahora - it > 10 * 60_000 } // ventana de 10 min
            // This check runs before the PIN is read, so while an IP has 10 failures in the window
            // even a correct PIN gets 429. Once the oldest failure ages out, the count drops to 9
            // and requests are accepted again.
            if (recientes.size >= 10) {
                return json(
                    DEMASIADOS,
                    JSONObject().put("ok", false).put("error", "Demasiados PIN incorrectos. Esperá 10 minutos.")
                )
            }
        }

        // --- Autenticación ---
        val pin = session.parameters["pin"]?.firstOrNull()
        // Only failures are recorded; a correct PIN does not clear earlier failures.
        if (pin != Config.pin(ctx)) {
            synchronized(recientes) { recientes.add(ahora) }
            return json(Response.Status.FORBIDDEN, JSONObject().put("ok", false).put("error", "PIN incorrecto"))
        }

        fun p(k: String) = session.parameters[k]?.firstOrNull()

        return when (uri) {
            "/api/pagos" -> {
                PendienteStore.revisarDemorados(ctx)
                // A missing or non-numeric desde becomes -1.
                val desde = p("desde")?.toLongOrNull() ?: -1L
                json(Response.Status.OK, JSONObject()
                    .put("ok", true)
                    .put("ahora", ahora)
                    .put("ultimoSeq", PagoStore.ultimoSeq())
                    .put("pagos", JSONArray().apply { PagoStore.desde(desde).forEach { put(PagoStore.aJson(it)) } })
                    .put("pendientes", pendientesJson(ahora))
                    .put("umbral", Config.umbral(ctx))
                    .put("minutosAlerta", Config.minutosAlerta(ctx)))
            }

            "/api/comprobante" -> {
                // Only this endpoint checks the method; the others answer any method.
                if (session.method != Method.POST) {
                    return json(Response.Status.METHOD_NOT_ALLOWED, JSONObject().put("ok", false))
                }
                // A missing or non-numeric length becomes 0 and is rejected as empty.
                val len = session.headers["content-length"]?.toIntOrNull() ?: 0
                if (len <= 0 || len > 8_000_000) {
                    return json(Response.Status.BAD_REQUEST,
                        JSONObject().put("ok", false).put("error", "Foto vacía o demasiado grande"))
                }
                val foto = ByteArray(len)
                // readFully blocks until exactly len bytes arrive and throws EOFException if the
                // body ends sooner; that happens outside the try below.
                DataInputStream(session.inputStream).readFully(foto)
                try {
                    val pend = PendienteStore.crearDesdeFoto(ctx, foto)
                    json(Response.Status.OK, JSONObject()
                        .put("ok", true)
                        .put("pendiente", PendienteStore.aJson(pend, ahora, Config.minutosAlerta(ctx)))
                        .put("umbral", Config.umbral(ctx)))
                } catch (e: Exception) {
                    Log.e("CajaServer", "Error leyendo comprobante", e)
                    json(Response.Status.INTERNAL_ERROR,
                        JSONObject().put("ok", false).put("error", "No pude leer la foto. Probá de nuevo con buena luz."))
                }
            }

            "/api/pendiente/descartar" -> {
                val id = p("id")
                // A missing id still answers 200, with ok false.
                val ok = if (id != null) PendienteStore.descartar(id) else false
                json(Response.Status.OK, JSONObject().put("ok", ok))
            }

            "/api/pendiente/monto" -> {
                val id = p("id")
                // Acepta coma rioplatense ("160000,50" => 160000.50): quita miles y usa punto.
                val monto = p("monto")?.replace(".", "")?.replace(",", ".")?.toDoubleOrNull()
                // Zero, negative and unparsable amounts are refused without calling the store.
                val ok = if (id != null && monto != null && monto > 0)
                    PendienteStore.corregirMonto(id, monto) else false
                json(Response.Status.OK, JSONObject().put("ok", ok))
            }

            else -> json(Response.Status.NOT_FOUND, JSONObject().put("ok", false))
        }
    }

    private fun pendientesJson(ahora: Long): JSONArray {
        val min = Config.minutosAlerta(ctx)
        return JSONArray().apply {
            PendienteStore.visibles().forEach { put(PendienteStore.aJson(it, ahora, min)) }
        }
    }

    private fun json(status: Response.IStatus, o: JSONObject): Response =
        newFixedLengthResponse(status, "application/json; charset=utf-8", o.toString())

    /**
     * Supplies status code 429 for the per-IP lockout response.
     */
    private object DEMASIADOS : Response.IStatus {
        override fun getRequestStatus() = 429
        override fun getDescription() = "429 Too Many Requests"
    }
}
