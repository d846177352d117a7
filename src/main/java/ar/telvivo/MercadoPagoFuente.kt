package ar.telvivo

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * Conector de Mercado Pago. Un hilo que cada 5 segundos le pide a la API oficial
 * los pagos acreditados y los mete al mismo libro que las notificaciones.
 * Solo trae lo que YO COBRÉ — nunca saldo, nunca mis compras. Si el token
 * no está puesto o la API cae, no revienta nada: se reintenta cada 5 segundos.
 */
object MercadoPagoFuente {

    const val PAQUETE = "mercadopago-api"
    private const val CADA_MS = 5_000L

    @Volatile var estado: String = "No conectado"
        private set
    @Volatile var ultimaOk: Long = 0L
        private set

    private var hilo: Thread? = null
    private var miId: String? = null      // mi identificación en Mercado Pago (cuenta del token)
    private var miDni: String? = null     // mi DNI según la cuenta del token
    private var tokenUsado: String? = null

    @Synchronized
    fun iniciar(ctx: Context) {
        if (hilo?.isAlive == true) return
        val app = ctx.applicationContext
        hilo = Thread({
            while (true) {
                try { ciclo(app) } catch (e: Throwable) {
                    estado = "Error: ${e.message?.take(120)}"
                    Log.w("MercadoPago", "Fallo consultando", e)
                }
                // The wait also runs after a failed cycle, so an exception never ends the loop and
                // the next try comes 5 s later.
                Thread.sleep(CADA_MS)
            }
        }, "mercadopago").apply { isDaemon = true; start() }
    }

    private fun ciclo(ctx: Context) {
        val token = Config.mpToken(ctx)
        if (token.isBlank()) { estado = "No conectado"; miId = null; return }
        // A new token can belong to another account, so the stored id is dropped and /users/me is
        // read again. Otherwise the collector filter below would compare against the previous
        // account.
        if (token != tokenUsado) { miId = null; tokenUsado = token }

        if (miId == null) {
            val me = get("/users/me", token)
            miId = me.optString("id")
            miDni = me.optJSONObject("identification")?.optString("number")
        }

        // Each poll asks for up to the 50 newest payments of the last day, so the same payment
        // comes back on many polls. The id built in aCobro stays the same for it every time.
        val ultimas = get(
            "/v1/payments/search?sort=date_created&criteria=desc" +
                "&range=date_created&begin_date=NOW-1DAYS&end_date=NOW&limit=50", token)
        var nuevos = 0
        ultimas.optJSONArray("results")?.let { arr ->
            // del más viejo al más nuevo para que se carguen en orden de llegada
            for (i in arr.length() - 1 downTo 0) {
                val cobro = aCobro(arr.getJSONObject(i)) ?: continue
                if (PagoStore.agregar(cobro)) nuevos++
            }
        }
        ultimaOk = System.currentTimeMillis()
        estado = "Conectado ✅ (última consulta " +
            SimpleDateFormat("HH:mm:ss", Locale.US).format(ultimaOk) + ")"
        if (nuevos > 0) Log.i("MercadoPago", "$nuevos cobros nuevos")
    }

    private fun aCobro(x: JSONObject): Pago? {
        if (x.optString("status") != "approved") return null
        // collector_id is compared as text with the id read from /users/me.
        if (x.optString("collector_id") != miId) return null   // no es una venta mía
        val payer = x.optJSONObject("payer")
        // lo que pagué yo mismo no es una venta, salvo los ingresos de dinero a la cuenta
        if (x.optString("operation_type") != "account_fund"
            && payer?.optString("id") == miId) return null

        val banco = x.optJSONObject("point_of_interaction")
            ?.optJSONObject("transaction_data")
            ?.optJSONObject("bank_info")?.optJSONObject("payer")
            ?.optString("long_name")?.takeIf { it.isNotBlank() && it != "null" }
        val persona = listOf(payer?.optString("first_name"), payer?.optString("last_name"))
            .mapNotNull { it?.takeIf { s -> s.isNotBlank() && s != "null" } }
            .joinToString(" ").takeIf { it.isNotBlank() }
        // NOMBRE visible; el DNI nunca llega a mostrarse.
        val pagador = banco ?: persona

        // Labels are looked up by payment_type_id first, then by payment_method_id. An unknown
        // method shows its raw id, and a missing one shows "cobro".
        val tipo = ETIQUETAS[x.optString("payment_type_id")]
            ?: ETIQUETAS[x.optString("payment_method_id")]
            ?: x.optString("payment_method_id", "cobro")

        return Pago(
            id = "mp-${x.optString("id")}",
            monto = x.optDouble("transaction_amount"),
            pagador = pagador,
            origen = "Mercado Pago · $tipo",
            paquete = PAQUETE,
            texto = "mp:${x.optString("id")}",
            ts = parseFecha(x.optString("date_approved")) ?: parseFecha(x.optString("date_created"))
                ?: System.currentTimeMillis(),
        )
    }

    private fun parseFecha(s: String?): Long? {
        if (s.isNullOrBlank() || s == "null") return null
        return try {
            // Only values with milliseconds and an offset parse. Anything else gives null and the
            // caller falls to the next candidate.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(s)?.time
        } catch (_: Throwable) { null }
    }

    // GET simple con Bearer; lee el cuerpo JSON tanto en 200 como en error
    private fun get(ruta: String, token: String): JSONObject {
        val c = URL(System.getProperty("mercadopago.url", "https://api.mercadopago.com") + ruta).openConnection() as HttpURLConnection
        try {
            c.setRequestProperty("Authorization", "Bearer $token")
            c.connectTimeout = 8000; c.readTimeout = 8000
            val code = c.responseCode
            // errorStream can be null, and then the body is an empty string.
            val body = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            return when (code) {
                // 401 and 403 get their own message because they mean the token itself was
                // refused.
                401, 403 -> throw IllegalStateException(
                    "Mercado Pago rechazó el token ($code). Revisá que sea el Access Token de producción.")
                !in 200..299 -> throw IllegalStateException("Mercado Pago respondió $code")
                else -> JSONObject(body)
            }
        } finally { c.disconnect() }
    }

    private val ETIQUETAS = mapOf(
        "cvu" to "Transferencia", "account_money" to "Dinero en cuenta",
        "debit_card" to "Débito", "credit_card" to "Crédito",
        "prepaid_card" to "Prepaga", "bank_transfer" to "Transferencia", "ticket" to "Efectivo",
    )
}
