package ar.telvivo

import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** Receipt photos through the panel: reading, crediting and late notices. */
class RecibosTest : Base() {
    private val cvu = "0000003100012345678901"
    private fun fecha(hace: Long = 0) = SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(System.currentTimeMillis() - hace))
    private fun recibo(cuenta: String = cvu, cuando: String = fecha(), coelsa: String = "A1B2C3D4E5F6G7H8J9K1LM") =
        foto("Comprobante de transferencia", "\$ 15.000,50", "De: Juan Pérez", "CVU: $cuenta",
            "Código COELSA: $coelsa", "Nro. de operación: 123456789", cuando)
    private fun subir(foto: ByteArray): JSONObject = JSONObject(
        http("/api/comprobante?pin=${Config.pin(app)}", "POST", foto).second).getJSONObject("pendiente")
    private fun alertas(p: JSONObject) = p.getJSONArray("alertas").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("texto") } }
    private fun avisos() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    @Test fun laFotoSeLeeYSeRevisa() {
        abrir(); val s = servicio()
        Config.setMisCuentas(app, cvu)
        notificar(s, "ar.com.bancar.uala", "Ualá", "Recibiste $ 15.000,50 de Juan Pérez")
        val p = subir(recibo())
        assertEquals(listOf(15000.5, "Juan Pérez", "A1B2C3D4E5F6G7H8J9K1LM", "123456789", "ACREDITADO"),
            listOf("monto", "pagador", "coelsaId", "operacion", "estado").map { p.get(it) })
        assertEquals(emptyList<String>(), alertas(p))
        val repetido = subir(recibo())
        assertEquals("ESPERANDO", repetido.getString("estado"))
        assertEquals(listOf("Este comprobante YA se presentó antes (mismo código COELSA)."), alertas(repetido))
        val ajeno = alertas(subir(recibo("0000003199999999999999", fecha(2 * 86_400_000L), "Z9Y8X7W6V5U4T3S2R1Q2PN")))
        assertEquals(listOf("La cuenta de destino NO es del comercio.", "Comprobante viejo (de hace más de un día)."), ajeno)
        assertTrue("No pude leer el monto: cargalo a mano." in alertas(subir(foto("Transferencia", "De: Ana Gómez"))))
    }

    @Test fun unCobroAcreditaUnSoloPendienteYAvisa() {
        abrir(); val s = servicio()
        val primero = subir(recibo()).getString("id")
        subir(recibo())
        PagoStore.agregar(Pago("prueba-1", 15000.5, "Juan Pérez", "Prueba", "prueba", "Cobro simulado", System.currentTimeMillis(), prueba = true))
        assertTrue(PendienteStore.visibles().all { it.estado == "ESPERANDO" })
        notificar(s, "ar.com.bancar.uala", "Ualá", "Recibiste $ 15.000,50 de Juan Pérez")
        assertEquals(listOf("ESPERANDO", "ACREDITADO"), PendienteStore.visibles().map { it.estado })
        assertEquals(primero, PendienteStore.visibles()[1].id)
        assertEquals(listOf("✅ Se acreditó un comprobante pendiente"), avisos())
    }

    @Test fun elDemoradoAvisaUnaSolaVez() {
        val a = abrir()
        Config.setMinutosAlerta(app, 1)
        subir(foto("Transferencia", "\$ 900", "De: Ana Gómez"))
        assertTrue("Esperando" in pantalla(a))
        @Suppress("UNCHECKED_CAST") val lista = campo(PendienteStore, "lista") as MutableList<Pendiente>
        lista[0] = lista[0].copy(ts = lista[0].ts - 61_000)   // pasó más de un minuto
        val pagos = JSONObject(http("/api/pagos?pin=${Config.pin(app)}").second)
        assertTrue(pagos.getJSONArray("pendientes").getJSONObject(0).getBoolean("demorado"))
        assertEquals(listOf("⚠️ Comprobante sin acreditar"), avisos())
        assertTrue("NO LLEGÓ" in pantalla(a))
        app.getSystemService(NotificationManager::class.java).cancelAll()
        http("/api/pagos?pin=${Config.pin(app)}")
        assertEquals(emptyList<String>(), avisos())
    }

    @Test fun conciliacionVentanaYNombre() {
        fun pend(id: String, ts: Long, pagador: String) = Pendiente(id, ts, 1000.0, pagador, null, null, emptyList(), null, emptyList())
        fun pago(ts: Long, pagador: String, monto: Double = 1000.4) = Pago("x", monto, pagador, "Ualá", "u", "", ts)
        val h = 3_600_000L
        val beto = pend("beto", 0, "Beto Ruiz"); val ana = pend("ana", 10, "ANA GOMEZ")
        assertEquals("ana", Conciliacion.elegir(listOf(beto, ana), pago(5, "Ana María Gómez"))?.id)
        assertEquals("beto", Conciliacion.elegir(listOf(ana, beto), pago(5, "Carla"))?.id)
        assertEquals("beto", Conciliacion.elegir(listOf(beto), pago(-h, "Beto"))?.id)
        assertNull(Conciliacion.elegir(listOf(beto), pago(-h - 1, "Beto")))
        assertNull(Conciliacion.elegir(listOf(beto), pago(72 * h + 1, "Beto")))
        assertNull(Conciliacion.elegir(listOf(beto), pago(5, "Beto", 1000.6)))
        assertNull(Conciliacion.elegir(listOf(beto.copy(estado = "ACREDITADO")), pago(5, "Beto")))
    }

    @Test fun comprobanteMontosFechasYCuentas() {
        val d = ComprobanteParser.leer("Monto \$ 1.234,56\nComisión \$ 50\nFecha 05/03/24 3:15 pm\n" +
            "CBU 0000 0031 0001 2345 6789 01\nAlias\ntienda.kiosco.mp\nDe:\nCarla Ruiz", 0)
        assertEquals(1234.56, d.monto!!, 0.0)
        assertEquals("Carla Ruiz", d.pagador)
        assertEquals(listOf("0000003100012345678901", "tienda.kiosco.mp"), d.cuentas)
        assertEquals("05/03/2024 15:15", SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(d.fechaHora!!)))
        assertEquals("16/12/2026 12:00", SimpleDateFormat("dd/MM/yyyy HH:mm").format(
            Date(ComprobanteParser.fechaHora("16 de diciembre de 2026", 0)!!)))
        assertNull(ComprobanteParser.fechaHora("hoy 25:10", 0))
        val ahora = System.currentTimeMillis()
        fun alerta(min: Long) = ComprobanteParser.revisar(d.copy(fechaHora = ahora - min * 60_000, coelsaId = "C"),
            listOf("TIENDA.KIOSCO.MP"), emptySet(), ahora).map { it.texto }
        assertEquals(listOf("La fecha del comprobante es en el futuro."), alerta(-6))
        assertEquals(emptyList<String>(), alerta(30))
        assertEquals(listOf("El comprobante es de hace 31 minutos."), alerta(31))
    }
}
