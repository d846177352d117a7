package ar.telvivo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the book of cobros rests on: what a notice means, and what counts as the same cobro. */
class LibroTest : Base() {
    private fun leer(t: String) = PagoParser.analizar("ar.com.bancar.uala", null, t, 1000L, "Ualá")

    @Test fun entrantesConMontoYPagador() {
        val casos = mapOf(
            "Te transfirieron $ 1.500" to (1500.0 to null),
            "Transferencia recibida: ARS 2500,5 de María del Valle" to (2500.5 to "María del Valle"),
            "Juan Pérez te transfirió $ 1.000.000" to (1_000_000.0 to "Juan Pérez"),
            "Te envió Ana Gómez $ 12.500,5. Saldo $ 3" to (12500.5 to "Ana Gómez"),
        )
        casos.forEach { (t, esperado) ->
            val p = leer(t)!!
            assertEquals(t, esperado, p.monto to p.pagador)
        }
    }

    @Test fun salientesPromosYSinMontoNoSonCobros() {
        for (t in listOf("Te pidieron $ 500", "Recibiste un reintegro de $ 300", "Pago pendiente de $ 900",
                "Enviaste $ 3.000", "Recibiste dinero", "Recibiste $ 0", "Cobraste el 2x1 de la promo $ 80"))
            assertNull(t, leer(t))
    }

    private fun pago(id: String, paquete: String, ts: Long, monto: Double = 1000.0) =
        Pago(id, monto, null, paquete, paquete, id, ts)

    @Test fun elLibroNoRepiteCobros() {
        PagoStore.init(app)
        assertTrue(PagoStore.agregar(pago("a", PagoParser.PAQUETE_MP_APP, 0)))
        assertFalse(PagoStore.agregar(pago("a", PagoParser.PAQUETE_MP_APP, 0)))
        // El mismo cobro visto por la API dentro de los 3 minutos no entra; fuera de ellos sí.
        assertFalse(PagoStore.agregar(pago("mp-1", PagoParser.PAQUETE_MP_API, 170_000)))
        assertTrue(PagoStore.agregar(pago("mp-2", PagoParser.PAQUETE_MP_API, 190_000)))
        assertTrue(PagoStore.agregar(pago("b", PagoParser.PAQUETE_MP_APP, 10_000)))
        assertTrue(PagoStore.agregar(pago("mp-3", PagoParser.PAQUETE_MP_API, 20_000, 999.0)))
        assertEquals(listOf("mp-3", "b", "mp-2", "a"), PagoStore.todos().map { it.id })
        assertEquals(listOf("b", "mp-3"), PagoStore.desde(2).map { it.id })
        assertEquals(4L, PagoStore.ultimoSeq())
    }
}
