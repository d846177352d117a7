// Stand-in for the cloud function that NubeFuente talks to (stubs/), which can't be had here. A small
// working server on 127.0.0.1, written from what NubeFuente sends and reads, keeping its state in memory:
//   POST /android   {"token", "version", "cobros": [{"clave", ...}]}
//                   with the 8-character link code (printed at start; spaces and case don't matter):
//                   trades it, once, for a long token -> {"ok": true, "token": "..."}
//                   with that token: stores the cobros by clave, without repeats -> {"ok": true}
//                   anything else: 403 {"ok": false, "error": "..."}
//   GET  /          what it holds: {"vinculado", "cobros": [...], "repetidos"}
// Start: CLASE=stubs.NubeKt ./telefono.sh [PORT] [CODE]; the phone then takes -Dnube.url=http://127.0.0.1:PORT
package stubs

import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

class Nube(puerto: Int, codigo: String) : NanoHTTPD("127.0.0.1", puerto) {
    private var codigo: String? = codigo
    private var token: String? = null
    private val cobros = LinkedHashMap<String, JSONObject>()
    private var repetidos = 0

    override fun serve(s: IHTTPSession): Response = synchronized(this) {
        if (s.method == Method.GET && s.uri == "/") return responder(Response.Status.OK, JSONObject()
            .put("vinculado", token != null).put("cobros", JSONArray(cobros.values)).put("repetidos", repetidos))
        if (s.method != Method.POST || s.uri != "/android")
            return responder(Response.Status.NOT_FOUND, JSONObject().put("ok", false).put("error", "no existe"))
        val pedido = cuerpoJson(s)
        val t = pedido.optString("token")
        if (token != null && t == token) {
            val lote = pedido.optJSONArray("cobros") ?: JSONArray()
            for (i in 0 until lote.length()) {
                val c = lote.getJSONObject(i)
                if (cobros.putIfAbsent(c.getString("clave"), c) == null) println("Cobro recibido: $c") else repetidos++
            }
            return responder(Response.Status.OK, JSONObject().put("ok", true))
        }
        if (codigo != null && t.replace(" ", "").uppercase() == codigo) {
            codigo = null
            token = aleatorio(48, "abcdefghijklmnopqrstuvwxyz0123456789")
            println("Celular vinculado.")
            return responder(Response.Status.OK, JSONObject().put("ok", true).put("token", token))
        }
        return responder(Response.Status.FORBIDDEN, JSONObject().put("ok", false).put("error", "código o token desconocido"))
    }
}

fun aleatorio(largo: Int, letras: String) = SecureRandom().let { r -> (1..largo).map { letras[r.nextInt(letras.length)] }.joinToString("") }

fun main(args: Array<String>) {
    val puerto = args.getOrNull(0)?.toInt() ?: 9082
    val codigo = args.getOrNull(1)?.uppercase() ?: aleatorio(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789")
    Nube(puerto, codigo).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    println("Nube (stand-in) en http://127.0.0.1:$puerto · código de vinculación ${codigo.take(4)} ${codigo.drop(4)}")
}
