package ar.telvivo

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The cashiers' panel on 8080, through the running CajaServer. */
class PanelTest : Base() {
    private fun api(ruta: String, metodo: String = "GET", cuerpo: ByteArray? = null) =
        JSONObject(http("$ruta${if ('?' in ruta) '&' else '?'}pin=${Config.pin(app)}", metodo, cuerpo).second)

    @Test fun conElPinMuestraLosCobrosNuevos() {
        abrir(); val s = servicio()
        val (codigo, pagina) = http("/")
        assertEquals(200, codigo); assertTrue("/api/pagos" in pagina)
        assertEquals(403, http("/api/pagos?desde=0&pin=123").first)
        notificar(s, "ar.com.bancar.uala", "Ualá", "Recibiste $ 100 de Ana")
        notificar(s, "ar.com.bancar.uala", "Ualá", "Recibiste $ 200 de Beto")
        val j = api("/api/pagos?desde=1")
        assertEquals(2, j.getLong("ultimoSeq"))
        assertEquals("Beto", j.getJSONArray("pagos").getJSONObject(0).getString("pagador"))
        assertEquals(1, j.getJSONArray("pagos").length())
        assertEquals(20000.0, j.getDouble("umbral"), 0.0)
    }

    @Test fun diezPinMalosBloqueanLaDireccion() {
        abrir()
        repeat(10) { assertEquals(403, http("/api/pagos?pin=mal").first) }
        assertEquals(429, http("/api/pagos?pin=${Config.pin(app)}").first)
    }

    @Test fun descartarYCorregirElMonto() {
        abrir(); val s = servicio()
        val foto = foto("Transferencia enviada", "De: Ana Gómez")
        val id = api("/api/comprobante", "POST", foto).getJSONObject("pendiente").getString("id")
        val otro = api("/api/comprobante", "POST", foto).getJSONObject("pendiente").getString("id")
        notificar(s, "ar.com.bancar.uala", "Ualá", "Recibiste $ 160.000,50 de Ana Gómez")
        assertFalse(api("/api/pendiente/monto?id=nadie&monto=100").getBoolean("ok"))
        assertFalse(api("/api/pendiente/monto?id=$id&monto=mil").getBoolean("ok"))
        assertTrue(api("/api/pendiente/monto?id=$id&monto=160.000,50").getBoolean("ok"))
        val p = PendienteStore.visibles().first { it.id == id }
        assertEquals(listOf(160000.5, "ACREDITADO"), listOf(p.monto, p.estado))
        assertTrue(p.alertas.none { "monto" in it.texto })
        assertTrue(api("/api/pendiente/descartar?id=$otro").getBoolean("ok"))
        assertFalse(api("/api/pendiente/descartar?id=$otro").getBoolean("ok"))
        assertFalse(api("/api/pendiente/descartar?id=nadie").getBoolean("ok"))
        assertEquals("DESCARTADO", PendienteStore.visibles().first { it.id == otro }.estado)
    }
}
