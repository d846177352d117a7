// Stand-in for the Mercado Pago API (stubs/), which can't be had here. A small working server on
// 127.0.0.1, written from what MercadoPagoFuente sends and reads. It knows one seller account and its
// token and keeps the payments it is given in memory:
//   GET  /users/me                  the token's account (401 for any other token)
//   GET  /v1/payments/search?...    the account's payments (as collector or as payer) of the
//                                   begin_date range (NOW-nDAYS), sorted by date_created, at most limit
//   POST /v1/payments               a payer's app pays: {"transaction_amount", "payer": {"id",
//                                   "first_name", "last_name"}, optional "collector_id" (default the
//                                   seller), "status" (default approved), "operation_type",
//                                   "payment_type_id", "payment_method_id"}
// Start: CLASE=stubs.MercadoPagoKt ./telefono.sh [PORT] [TOKEN]; the phone then takes
// -Dmercadopago.url=http://127.0.0.1:PORT
package stubs

import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

class MercadoPago(puerto: Int, val token: String, val vendedor: Long = 1001) : NanoHTTPD("127.0.0.1", puerto) {
    private val pagos = ArrayList<JSONObject>()   // con "creado" en ms para ordenar y filtrar
    private var proximoId = 90_000_000_001L
    private val fecha = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)

    override fun serve(s: IHTTPSession): Response = synchronized(this) {
        if (s.method == Method.POST && s.uri == "/v1/payments") return pagar(s)
        if (s.headers["authorization"] != "Bearer $token")
            return responder(Response.Status.UNAUTHORIZED, JSONObject().put("message", "invalid access token").put("status", 401))
        when (s.uri) {
            "/users/me" -> responder(Response.Status.OK, JSONObject().put("id", vendedor).put("nickname", "VENDEDOR$vendedor")
                .put("identification", JSONObject().put("type", "DNI").put("number", "30111222")))
            "/v1/payments/search" -> buscar(s.parameters.mapValues { it.value.first() })
            else -> responder(Response.Status.NOT_FOUND, JSONObject().put("message", "not found"))
        }
    }

    private fun pagar(s: IHTTPSession): Response {
        val p = cuerpoJson(s)
        val ahora = System.currentTimeMillis()
        p.put("id", proximoId++).put("creado", ahora)
            .put("date_created", fecha.format(ahora)).put("date_approved", fecha.format(ahora))
        if (!p.has("collector_id")) p.put("collector_id", vendedor)
        if (!p.has("status")) p.put("status", "approved")
        if (!p.has("operation_type")) p.put("operation_type", "regular_payment")
        if (!p.has("payer")) p.put("payer", JSONObject())
        pagos.add(p)
        return responder(Response.Status.CREATED, p)
    }

    private fun buscar(q: Map<String, String>): Response {
        val dias = Regex("NOW-(\\d+)DAYS").find(q["begin_date"] ?: "")?.groupValues?.get(1)?.toLong() ?: 30
        val desde = System.currentTimeMillis() - dias * 86_400_000
        val mios = pagos.filter {
            it.getLong("creado") >= desde &&
                (it.getLong("collector_id") == vendedor || it.getJSONObject("payer").optLong("id") == vendedor)
        }.sortedBy { it.getLong("creado") }.let { if (q["criteria"] == "desc") it.reversed() else it }
        val limite = q["limit"]?.toIntOrNull() ?: 30
        return responder(Response.Status.OK, JSONObject()
            .put("paging", JSONObject().put("total", mios.size).put("limit", limite).put("offset", 0))
            .put("results", JSONArray(mios.take(limite))))
    }
}

// Shared by both stand-ins: the request's body as JSON, whatever its content type, and a JSON answer.
fun cuerpoJson(s: NanoHTTPD.IHTTPSession): JSONObject {
    val cuerpo = ByteArray(s.headers["content-length"]?.toIntOrNull() ?: 0)
    DataInputStream(s.inputStream).readFully(cuerpo)
    return JSONObject(String(cuerpo))
}

fun responder(estado: NanoHTTPD.Response.Status, o: JSONObject): NanoHTTPD.Response =
    NanoHTTPD.newFixedLengthResponse(estado, "application/json", o.toString())

fun main(args: Array<String>) {
    val puerto = args.getOrNull(0)?.toInt() ?: 9081
    val mp = MercadoPago(puerto, args.getOrNull(1) ?: "APP_USR-${UUID.randomUUID().toString().take(8)}")
    mp.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    println("Mercado Pago (stand-in) en http://127.0.0.1:$puerto · vendedor ${mp.vendedor} · token ${mp.token}")
}
