package ar.telvivo

import kotlin.math.abs

object Conciliacion {
    /** Ventana permitida entre el avisado y la acreditación real. */
    private const val ANTES = 60L * 60 * 1000        // 1 h antes del aviso
    private const val DESPUES = 3L * 24 * 3600 * 1000 // hasta 3 días después

    fun coincide(p: Pendiente, pago: Pago): Boolean {
        val m = p.monto ?: return false
        if (p.estado != "ESPERANDO" || pago.prueba) return false
        if (abs(m - pago.monto) > 0.5) return false
        // Window with p.ts = T runs from T - 3,600,000 to T + 259,200,000 ms, both ends included.
        return pago.ts in (p.ts - ANTES)..(p.ts + DESPUES)
    }

    /** Similitud simple de nombres para desempatar candidatos del mismo monto. */
    fun parecido(a: String?, b: String?): Double {
        if (a == null || b == null) return 0.0
        fun toks(s: String) = PagoParser.normalizar(s).split(Regex("\\W+")).filter { it.length > 2 }.toSet()
        val ta = toks(a); val tb = toks(b)
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        // Dividing by the smaller set lets a contained name score 1.0, e.g. 2 shared tokens out of
        // sets of 2 and 3 gives 2/2.
        return ta.intersect(tb).size.toDouble() / minOf(ta.size, tb.size)
    }

    fun elegir(candidatos: List<Pendiente>, pago: Pago): Pendiente? =
        candidatos.filter { coincide(it, pago) }
            .sortedWith(compareByDescending<Pendiente> { parecido(it.pagador, pago.pagador) }
                .thenBy { it.ts })
            .firstOrNull()
}
