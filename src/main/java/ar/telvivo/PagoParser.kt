/*
 * Turns a notification's title and body into a Pago when the text reads as money received. The
 * text is joined and normalized, must contain an incoming-payment phrase and no excluded phrase,
 * and must carry a positive amount; the payer name is optional. The id is derived from the
 * package, the text and the timestamp. The object also lists known payment apps and blocked apps,
 * and can tell when the same charge arrived through both Mercado Pago sources.
 */
package ar.telvivo

import java.security.MessageDigest
import java.text.Normalizer

object PagoParser {
    const val PAQUETE_MP_APP = "com.mercadopago.wallet"
    const val PAQUETE_MP_API = MercadoPagoFuente.PAQUETE // fuente API de Mercado Pago

    val CONOCIDAS: Map<String, String> = linkedMapOf(
        PAQUETE_MP_APP to "Mercado Pago",
        "ar.com.bancar.uala" to "Ualá",
        "com.playdigital.modo" to "MODO",
        "ar.com.bapro.cuentadni" to "Cuenta DNI",
        "com.naranjax.app" to "Naranja X",
        "com.brubank" to "Brubank",
        "com.personalpay.app" to "Personal Pay",
    )

    // Apps que nunca se leen (mensajería, correo y redes); se filtran antes
    // del análisis.
    val BLOQUEADAS: Set<String> = setOf(
        "com.whatsapp", "com.whatsapp.w4b",
        "org.telegram.messenger", "org.thoughtcrime.securesms",
        "com.instagram.android", "com.facebook.orca", "com.facebook.katana",
        "com.facebook.lite", "com.zhiliaoapp.musically", "com.twitter.android",
        "com.discord", "com.google.android.gm",
        "com.microsoft.office.outlook", "com.yahoo.mobile.client.android.mail",
        "com.google.android.apps.messaging", "com.samsung.android.messaging",
        "com.android.mms",
    )

    /**
     * Both patterns run on normalized text (lowercase, accents stripped), so they are written
     * without accents; an exclusion match rejects the text even when an incoming phrase is also
     * present.
     */
    private val ENTRANTE = Regex(
        "\\b(recibiste|te (transfirio|transfirieron|envio|enviaron|pago|pagaron|deposito|depositaron)|" +
        "ingreso|ingresaron|se acredito|te acreditamos|acreditamos|cobraste|te llego|te llegaron|" +
        "transferencia recibida|dinero recibido|pago recibido|cobro recibido)\\b"
    )
    private val EXCLUIR = Regex(
        "\\b(enviaste|transferiste|pagaste|compraste|te debitamos|debitamos|extrajiste|retiraste|ingresaste|" +
        "te (pidio|pidieron|solicito|solicitaron)|solicitud|pedido de dinero|vence|vencimiento|rechaz\\w*|pendiente|" +
        "no se pudo|cashback|reintegro|rendimientos?|intereses|ganaste|promo\\w*|descuento|prestamo|credito disponible|recarga)\\b"
    )

    /**
     * Needs a "$" or "ARS" prefix; the integer part is either dot-grouped thousands or plain
     * digits, with optional comma decimals, e.g. "$ 1.234,5".
     */
    private val MONTO = Regex("(?:\\$|ARS)\\s?(\\d{1,3}(?:\\.\\d{3})+|\\d+)(?:,(\\d{1,2}))?(?!\\d)")

    private const val PALABRA = "\\p{Lu}[\\p{L}'.\\-]*"
    /**
     * A capitalized word followed by up to four more, each optionally preceded by one "de", "del"
     * or "la", e.g. "María del Carmen Pérez".
     */
    private const val NOMBRE =
        "$PALABRA(?:\\s+(?:de\\s+|del\\s+|la\\s+)?$PALABRA){0,4}"

    private val PAGADOR_PATRONES = listOf(
        Regex("\\b(?:de|desde)\\s+($NOMBRE)"),
        Regex("(?:^|[.:!]\\s*)($NOMBRE)\\s+[Tt]e\\s+(?:transfiri|envi|pag|deposit)"),
        Regex("[Tt]e\\s+(?:transfiri[oó]|envi[oó]|pag[oó]|deposit[oó])\\s+($NOMBRE)"),
    )
    /**
     * Whole-name matches against these words are discarded, since they start sentences in
     * notification text.
     */
    private val NO_NOMBRES = setOf("Recibiste", "Te", "Tu", "Ya", "Nueva", "Transferencia", "Dinero", "Cobro", "Pago")

    fun normalizar(s: String): String {
        val descompuesto = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        return descompuesto.replace(Regex("\\p{Mn}+"), "")
    }

    // ¿Es el mismo cobro visto por la app y por la API de Mercado Pago? Mismo
    // monto y menos de 3 minutos de diferencia.
    fun mismoCobroOtraFuente(nuevo: Pago, existente: Pago): Boolean {
        val pares = setOf(nuevo.paquete, existente.paquete)
        // Only pairs in which one payment comes from the app and the other from the API qualify;
        // two payments from the same source never match here.
        if (pares != setOf(PAQUETE_MP_APP, PAQUETE_MP_API)) return false
        return kotlin.math.abs(nuevo.monto - existente.monto) < 0.5 && kotlin.math.abs(nuevo.ts - existente.ts) < 180_000
    }

    fun analizar(paquete: String, titulo: String?, texto: String?, ts: Long, origen: String): Pago? {
        // Drops blank parts and a body identical to the title; the ". " joint gives the second
        // payer pattern a sentence boundary.
        val completo =
            listOf(titulo?.trim(), texto?.trim()).filterNotNull().filter { it.isNotEmpty() }.distinct()
                .joinToString(". ")
        if (completo.isEmpty()) return null
        val n = normalizar(completo)
        if (!ENTRANTE.containsMatchIn(n)) return null
        if (EXCLUIR.containsMatchIn(n)) return null
        // The amount and the payer are read from the original text, because normalization
        // lowercases it and payer names need their capitals.
        val monto = extraerMonto(completo) ?: return null
        if (monto <= 0) return null
        // The same package, text and post time always produce the same id.
        val id = hash("$paquete|$completo|$ts")
        return Pago(id, monto, extraerPagador(completo), origen, paquete, completo, ts)
    }

    fun extraerMonto(s: String): Double? {
        val m = MONTO.find(s) ?: return null
        // Dots are thousand separators: "$12.500,50" becomes "12500.50", which parses to 12500.5.
        val entero = m.groupValues[1].replace(".", "")
        val dec = m.groupValues[2]
        return (if (dec.isEmpty()) entero else "$entero.$dec").toDoubleOrNull()
    }

    fun extraerPagador(s: String): String? {
        // Patterns are tried in list order, and the first acceptable match wins, so a "de"/"desde"
        // name takes precedence.
        for (re in PAGADOR_PATRONES) {
            for (m in re.findAll(s)) {
                // Removes a trailing period or hyphen that the word pattern allows, such as the
                // period in "Pérez.".
                val nombre = m.groupValues[1].trim().trimEnd('.', '-')
                if (nombre.isNotEmpty() && nombre !in NO_NOMBRES) return nombre
            }
        }
        return null
    }

    private fun hash(s: String): String {
        val md = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
        // Keeps the first 16 hex characters, which is 64 bits of the SHA-1 digest.
        return md.joinToString("") { "%02x".format(it) }.take(16)
    }
}
