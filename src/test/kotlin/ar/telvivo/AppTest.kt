package ar.telvivo

import android.widget.CheckBox
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The owner's phone: screen, PIN, test cobro, apps, settings, notifications and restart. */
class AppTest : Base() {

    @Test fun laPantallaMuestraTodasLasSecciones() {
        val t = pantalla(abrir())
        for (s in listOf("Falta el permiso", "PIN: ${Config.pin(app)}", "Ualá", "Guardar", "Conectar Mercado Pago",
                "Vincular", "No hay comprobantes pendientes", "Todavía no entró ningún cobro")) assertTrue(s, s in t)
    }

    @Test fun cambiarPinInvalidaElAnterior() {
        val a = abrir()
        val viejo = Config.pin(app)
        tocar(a, "Cambiar PIN")
        val nuevo = Config.pin(app)
        assertNotEquals(viejo, nuevo)
        assertTrue("PIN: $nuevo" in pantalla(a))
        assertEquals(403, http("/api/pagos?pin=$viejo").first)
        assertEquals(200, http("/api/pagos?pin=$nuevo").first)
    }

    @Test fun elCobroDePruebaVaALaPantallaYAlPanel() {
        val a = abrir()
        tocar(a, "Simular un cobro de prueba")
        assertTrue("[PRUEBA]" in pantalla(a))
        val pagos = JSONObject(http("/api/pagos?desde=0&pin=${Config.pin(app)}").second).getJSONArray("pagos")
        assertTrue(pagos.getJSONObject(0).getBoolean("prueba"))
    }

    @Test fun unaAppDesconocidaQuedaDetectadaYCuentaAlHabilitarla() {
        val a = abrir(); val s = servicio()
        notificar(s, "com.billetera.nueva", "Billetera", "Te transfirieron $ 5.000")
        assertTrue(PagoStore.todos().isEmpty())
        val caja = vistas(a).filterIsInstance<CheckBox>().single { "detectada" in it.text }
        assertFalse(caja.isChecked)
        caja.performClick()
        notificar(s, "com.billetera.nueva", "Billetera", "Te transfirieron $ 6.000")
        assertEquals(6000.0, PagoStore.todos().single().monto, 0.0)
        vistas(a).filterIsInstance<CheckBox>().first { it.text == "Ualá" }.performClick()
        notificar(s, "ar.com.bancar.uala", "Ualá", "Recibiste $ 100")
        assertEquals(1, PagoStore.todos().size)
    }

    @Test fun guardarRespetaValoresMalos() {
        val a = abrir()
        val (cuentas, umbral, minutos) = vistas(a).filterIsInstance<EditText>()
        cuentas.setText("mi.alias.mp, 0000003100012345678901"); umbral.setText("50000"); minutos.setText("9000")
        tocar(a, "Guardar")
        assertEquals(listOf("mi.alias.mp", "0000003100012345678901"), Config.misCuentas(app))
        assertEquals(50000.0, Config.umbral(app), 0.0)
        assertEquals(4320, Config.minutosAlerta(app))
        umbral.setText("5x"); minutos.setText("0")
        tocar(a, "Guardar")
        assertEquals(50000.0, Config.umbral(app), 0.0)
        assertEquals(1, Config.minutosAlerta(app))
    }

    @Test fun soloLosCobrosEntrantesDeAppsHabilitadasSonCobros() {
        val a = abrir(); val s = servicio()
        notificar(s, "ar.com.bancar.uala", "Ualá", "Recibiste $ 12.500,50 de Juan Pérez")
        notificar(s, "com.whatsapp", "Ana", "Recibiste $ 100 de Ana")
        notificar(s, "com.brubank", "Brubank", "Enviaste $ 3.000 a Ana")
        notificar(s, "com.naranjax.app", "Naranja X", "Ganaste $ 500 de cashback, te acreditamos la promo")
        notificar(s, app.packageName, "Cobrá Tranqui", "Recibiste $ 900 de Luis")
        val p = PagoStore.todos().single()
        assertEquals(listOf(12500.5, "Juan Pérez", "Ualá"), listOf(p.monto, p.pagador, p.origen))
        assertTrue("Juan Pérez" in pantalla(a))
    }

    @Test fun cobrosPendientesYAjustesSobrevivenAlReinicio() {
        val a = abrir()
        tocar(a, "Simular un cobro de prueba")
        Config.setUmbral(app, 7000.0)
        val pin = Config.pin(app)
        http("/api/comprobante?pin=$pin", "POST", foto("Transferencia", "\$ 900", "De: Ana Gómez"))
        val pendientes = PendienteStore.visibles()
        apagar()
        val b = abrir()
        assertEquals(1, PagoStore.todos().size)
        assertEquals(pendientes, PendienteStore.visibles())
        assertTrue("[PRUEBA]" in pantalla(b) && "PIN: $pin" in pantalla(b))
        assertEquals(7000.0, Config.umbral(app), 0.0)
    }
}
