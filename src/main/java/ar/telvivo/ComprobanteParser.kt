/*
 * Turns the text of a transfer receipt into a DatosComprobante and then checks it against the
 * merchant's accounts. leer passes the trimmed non-empty lines to the line-based extractors
 * (pagador, cuentas), the raw text to monto, coelsa and the operation regex, and the
 * PagoParser.normalizar copy to fechaHora. revisar takes that record, the merchant's accounts and
 * the COELSA codes seen before, and returns red or yellow alerts. The object holds only
 * precompiled regexes and a month table, so it keeps no state between calls.
 */
package ar.telvivo

import java.util.Calendar

/**
 * Extrae los datos relevantes del texto de un comprobante de
 * transferencia (monto, pagador, código COELSA, número de operación,
 * cuentas de destino y fecha/hora) y los revisa contra las cuentas
 * del comercio.
 */
object ComprobanteParser {

    /**
     * Requires a "$". The integer part is either dot-grouped thousands or plain digits, followed
     * by an optional comma decimal of one or two digits. For example, "$ 1.234,5" captures "1.234"
     * and "5".
     */
    private val MONTO = Regex("""\$\s?(\d{1,3}(?:\.\d{3})+|\d+)(?:,(\d{1,2}))?(?!\d)""")
    /**
     * Matches 22 to 32 characters of digits and spaces that start and end with a digit, with no
     * digit touching either side; cuentas keeps only matches with exactly 22 digits.
     */
    private val NUM_LARGO = Regex("""(?<!\d)(\d[\d ]{20,30}\d)(?!\d)""")
    /**
     * Matches lowercase dotted words of two to five segments that are not glued to a word
     * character or a dot.
     */
    private val ALIAS = Regex("""(?<![\w.])([a-z0-9][a-z0-9\-]*(?:\.[a-z0-9\-]+){1,4})(?![\w.])""")
    private val FECHA = Regex("""(?<!\d)(\d{1,2})[/\-.](\d{1,2})[/\-.](\d{2,4})(?!\d)""")
    /**
     * The month word matches only lowercase a-z; its first three letters are looked up in MESES.
     */
    private val FECHA_TEXTO = Regex("""(\d{1,2})\s+(?:de\s+)?([a-z]{3,10})\.?\s+(?:de\s+)?(\d{4})""")
    /**
     * Seconds are skipped. An optional a.m./p.m. suffix in forms like "pm", "p.m" or "p. m" is
     * captured.
     */
    private val HORA = Regex("""(?<!\d)(\d{1,2}):(\d{2})(?::\d{2})?\s*(a\.?\s?m|p\.?\s?m)?""")
    private val OPERACION = Regex(
        """(?:operaci[oó]n|transacci[oó]n|comprobante)\s*(?:n[°º.o]*|nro\.?|n[uú]mero|id)?\s*:?\s*#?\s*(\d{6,20})""",
        RegexOption.IGNORE_CASE
    )
    // Tokens alfanuméricos de 18 a 26 caracteres. Sin la etiqueta "coelsa"
    // delante, solo se acepta uno de 22 con letras y dígitos.
    private val TOKEN_COELSA = Regex("""\b([A-Z0-9]{18,26})\b""")
    private val ETIQUETA_PAGADOR = Regex(
        """^(?:de|desde|origen|remitente|ordenante|enviado por|titular de origen|nombre del titular)\b\s*:?\s*(.*)$""",
        RegexOption.IGNORE_CASE
    )
    private val MESES = mapOf(
        "ene" to 1, "feb" to 2, "mar" to 3, "abr" to 4, "may" to 5, "jun" to 6,
        "jul" to 7, "ago" to 8, "sep" to 9, "set" to 9, "oct" to 10, "nov" to 11, "dic" to 12
    )

    /**
     * ahora reaches only fechaHora, which uses it for any date or time fields the text lacks.
     */
    fun leer(texto: String, ahora: Long = System.currentTimeMillis()): DatosComprobante {
        val lineas = texto.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val n = PagoParser.normalizar(texto)
        return DatosComprobante(
            monto = monto(texto),
            pagador = pagador(lineas),
            coelsaId = coelsa(texto),
            operacion = OPERACION.find(texto)?.groupValues?.get(1),
            cuentas = cuentas(lineas),
            fechaHora = fechaHora(n, ahora),
            texto = texto
        )
    }

    /**
     * Keeps the largest amount, so "$1.500" next to "$15" yields 1500.0. The dots are dropped and
     * the comma becomes a point, giving "1234.5" for the example above. The result is null when no
     * "$" amount parses.
     */
    fun monto(s: String): Double? =
        MONTO.findAll(s).mapNotNull {
            val entero = it.groupValues[1].replace(".", "")
            val dec = it.groupValues[2]
            (if (dec.isEmpty()) entero else "$entero.$dec").toDoubleOrNull()
        }.maxOrNull()

    /**
     * The token regex is case-sensitive and matches only uppercase letters and digits.
     */
    fun coelsa(s: String): String? {
        val pos = s.indexOf("coelsa", ignoreCase = true)
        if (pos >= 0) {
            // Skips past the six letters of "coelsa". The first token anywhere after that label is
            // accepted regardless of its length or mix.
            val resto = s.substring(pos + 6)
            TOKEN_COELSA.find(resto)?.let { return it.groupValues[1] }
        }
        // Without a labelled token, falls back to the first 22-character token containing both a
        // letter and a digit.
        return TOKEN_COELSA.findAll(s)
            .map { it.groupValues[1] }
            .firstOrNull { t -> t.length == 22 && t.any { it.isLetter() } && t.any { it.isDigit() } }
    }

    fun cuentas(lineas: List<String>): List<String> {
        // A LinkedHashSet drops repeated accounts while keeping the order in which they first
        // appear.
        val out = LinkedHashSet<String>()
        lineas.forEachIndexed { i, l ->
            for (m in NUM_LARGO.findAll(l)) {
                val d = m.groupValues[1].replace(" ", "")
                if (d.length == 22) out.add(d)
            }
            // Aliases are only searched on a line mentioning "alias" or on the line right after
            // one.
            val dice = l.contains("alias", true) ||
                (i > 0 && lineas[i - 1].contains("alias", true))
            if (dice) {
                val sinEtiqueta = l.replace(Regex("""(?i)alias\s*:?"""), " ").lowercase()
                for (m in ALIAS.findAll(sinEtiqueta)) {
                    val a = m.groupValues[1]
                    // A candidate needs 6 to 20 characters and at least one letter; endings of
                    // ".com" or ".ar" are rejected.
                    if (a.length in 6..20 && a.any { it.isLetter() } &&
                        !a.endsWith(".com") && !a.endsWith(".ar")) out.add(a)
                }
            }
        }
        return out.toList()
    }

    /**
     * Nombre/alias que figura como ORIGEN del pago ("De:", "Desde:",
     * "Remitente:"...). Etiqueta con valor en la misma línea, o con
     * el valor en la línea siguiente.
     */
    fun pagador(lineas: List<String>): String? {
        lineas.forEachIndexed { i, l ->
            val m = ETIQUETA_PAGADOR.find(l) ?: return@forEachIndexed
            val resto = m.groupValues[1].trim()
            // A label with fewer than three letters after it, such as "De:", takes its value from
            // the next line.
            val cand = if (resto.count { it.isLetter() } >= 3) resto
                else lineas.getOrNull(i + 1) ?: return@forEachIndexed
            if (cand.count { it.isLetter() } >= 3) {
                val limpio = PagoParser.normalizar(cand)
                // A rejected candidate does not end the search; later label lines are still tried.
                if (!limpio.startsWith("tu cuenta") && !limpio.startsWith("cuenta")
                    && !limpio.contains("$")) return cand.take(60)
            }
        }
        return null
    }

    fun fechaHora(n: String, ahora: Long): Long? {
        // Starts from ahora, so any missing date or time fields keep today's values.
        val cal = Calendar.getInstance().apply { timeInMillis = ahora }
        var fijo = false
        FECHA.find(n)?.let { m ->
            val d = m.groupValues[1].toInt()
            val mes = m.groupValues[2].toInt()
            var a = m.groupValues[3].toInt()
            // A two-digit year gets 2000 added, so "5/3/24" becomes 5 March 2024, read day first.
            if (a < 100) a += 2000
            // If the day or month is out of range, the numeric date is ignored and the textual
            // form is tried instead.
            if (d in 1..31 && mes in 1..12) {
                cal.set(a, mes - 1, d)  // Calendar.MONTH es 0-11
                fijo = true
            }
        }
        if (!fijo) {
            FECHA_TEXTO.find(n)?.let { m ->
                val mes = MESES[m.groupValues[2].take(3)]
                if (mes != null) {
                    cal.set(m.groupValues[3].toInt(), mes - 1, m.groupValues[1].toInt())
                    fijo = true
                }
            }
        }
        val h = HORA.find(n)
        // Returns null only when neither a date nor a time was found.
        if (!fijo && h == null) return null
        if (h != null) {
            var hh = h.groupValues[1].toInt()
            val mm = h.groupValues[2].toInt()
            // Keeps only the a or p. For example, "9:15 p. m" becomes 21:15 and "12:05 am" becomes
            // 00:05.
            val ampm = h.groupValues[3].replace(Regex("[^ap]"), "")
            if (ampm == "p" && hh < 12) hh += 12
            if (ampm == "a" && hh == 12) hh = 0
            if (hh > 23 || mm > 59) return null
            cal.set(Calendar.HOUR_OF_DAY, hh)
            cal.set(Calendar.MINUTE, mm)
        } else {
            // A date with no time is pinned to noon.
            cal.set(Calendar.HOUR_OF_DAY, 12)
            cal.set(Calendar.MINUTE, 0)
        }
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /** Misma cuenta escrita con/sin espacios o mayúsculas = misma cuenta. */
    fun normalizarCuenta(s: String): String = s.trim().lowercase().replace(" ", "")

    /**
     * Revisa los datos leídos de un comprobante contra las cuentas del
     * comercio y los códigos COELSA ya presentados.
     */
    fun revisar(
        d: DatosComprobante,
        misCuentas: Collection<String>,
        coelsasPrevios: Set<String>,
        ahora: Long
    ): List<Alerta> {
        val a = mutableListOf<Alerta>()
        if (d.monto == null)
            a += Alerta(Alerta.ROJO, "No pude leer el monto: cargalo a mano.")

        if (d.coelsaId == null)
            a += Alerta(Alerta.AMARILLO, "No veo código COELSA. Muchos comprobantes falsos no lo tienen (algunas billeteras tampoco lo muestran).")
        else if (d.coelsaId in coelsasPrevios)
            a += Alerta(Alerta.ROJO, "Este comprobante YA se presentó antes (mismo código COELSA).")

        // Normalized, and blank entries are discarded before matching.
        val mias = misCuentas.map { normalizarCuenta(it) }.filter { it.isNotEmpty() }.toSet()
        // Only the first matching case adds an alert.
        when {
            mias.isEmpty() -> a += Alerta(Alerta.AMARILLO, "El dueño no cargó sus alias/CVU: no puedo revisar la cuenta de destino.")
            d.cuentas.isEmpty() -> a += Alerta(Alerta.AMARILLO, "No pude leer la cuenta de destino.")
            d.cuentas.none { normalizarCuenta(it) in mias } ->
                a += Alerta(Alerta.ROJO, "La cuenta de destino NO es del comercio.")
        }

        val f = d.fechaHora
        if (f == null) {
            a += Alerta(Alerta.AMARILLO, "No pude leer la fecha y hora.")
        } else {
            // Integer division truncates toward zero. A receipt 5.5 minutes in the future gives -5
            // and raises no alert, while one 45 minutes old gives 45 and raises a yellow alert.
            val min = (ahora - f) / 60_000
            when {
                min < -5 -> a += Alerta(Alerta.ROJO, "La fecha del comprobante es en el futuro.")
                // Anything older than 1440 minutes is red; ages from 31 up to that limit only
                // raise a yellow alert.
                min > 24 * 60 -> a += Alerta(Alerta.ROJO, "Comprobante viejo (de hace más de un día).")
                min > 30 -> a += Alerta(Alerta.AMARILLO, "El comprobante es de hace $min minutos.")
            }
        }
        return a
    }
}
