package ar.telvivo

import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Nube

/** The cloud link against its stand-in. */
class NubeTest : Base() {
    @Test fun elCodigoSeCambiaPorUnTokenYLosCobrosRecientesVanUnaVez() {
        val nube = Nube(0, "K7M2QXPA").apply { start() }
        try {
            val url = "http://127.0.0.1:${nube.listeningPort}"
            System.setProperty("nube.url", url)
            val a = abrir(); val s = servicio()
            val ahora = System.currentTimeMillis()
            notificar(s, "ar.com.bancar.uala", "Ualá", "Recibiste $ 1.500 de Ana", ahora)
            notificar(s, "ar.com.bancar.uala", "Ualá", "Recibiste $ 2.500 de Beto", ahora - 3 * 3_600_000)
            PagoStore.agregar(Pago("mp-1", 700.0, null, "Mercado Pago", MercadoPagoFuente.PAQUETE, "mp:1", ahora))
            val codigo = vistas(a).filterIsInstance<EditText>()[4]
            codigo.setText("ZZZZ9999"); tocar(a, "Vincular")
            esperar { "inválido" in NubeFuente.estado }
            codigo.setText("k7m2 qxpa"); tocar(a, "Vincular")
            esperar { NubeFuente.estado.startsWith("Vinculado ✅ (") }
            assertTrue(Config.nubeToken(app).length >= 30)
            notificar(s, "ar.com.bancar.uala", "Ualá", "Recibiste $ 3.500 de Carla")
            fun tiene() = JSONObject(http(url).second)
            esperar { tiene().getJSONArray("cobros").length() == 2 }
            val montos = tiene().getJSONArray("cobros").let { c -> (0 until c.length()).map { c.getJSONObject(it).getDouble("monto") } }
            assertEquals(listOf(1500.0, 3500.0), montos)
            NubeFuente.iniciar(app); Thread.sleep(500)
            assertEquals(0, tiene().getInt("repetidos"))
        } finally { nube.stop(); System.clearProperty("nube.url") }
    }
}
