package ar.telvivo

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.MercadoPago

/** The Mercado Pago API source against its stand-in. */
class MercadoPagoTest : Base() {
    @Test fun losCobrosDeLaApiEntranUnaVez() {
        val mp = MercadoPago(0, "APP_USR-bueno").apply { start() }
        try {
            System.setProperty("mercadopago.url", "http://127.0.0.1:${mp.listeningPort}")
            fun pagar(json: String) = http("http://127.0.0.1:${mp.listeningPort}/v1/payments", "POST", json.toByteArray())
            val a = abrir(); val s = servicio()
            pagar("""{"transaction_amount": 2500, "payer": {"id": 77, "first_name": "Ana", "last_name": "Gómez"}, "payment_type_id": "account_money"}""")
            pagar("""{"transaction_amount": 900, "payer": {"id": 1001}}""")
            pagar("""{"transaction_amount": 800, "status": "pending", "payer": {"id": 78}}""")
            pagar("""{"transaction_amount": 700, "collector_id": 2002, "payer": {"id": 1001}}""")
            notificar(s, PagoParser.PAQUETE_MP_APP, "Mercado Pago", "Recibiste $ 3.000 de Beto Ruiz")
            pagar("""{"transaction_amount": 3000, "payer": {"id": 79, "first_name": "Beto", "last_name": "Ruiz"}}""")
            val token = vistas(a).filterIsInstance<EditText>()[3]
            token.setText("APP_USR-bueno"); tocar(a, "Conectar Mercado Pago")
            esperar { MercadoPagoFuente.estado.startsWith("Conectado") }
            val primera = MercadoPagoFuente.ultimaOk
            esperar { MercadoPagoFuente.ultimaOk > primera }
            assertEquals(listOf(2500.0 to "Ana Gómez", 3000.0 to "Beto Ruiz"), PagoStore.todos().map { it.monto to it.pagador })
            assertEquals("Mercado Pago · Dinero en cuenta", PagoStore.todos()[0].origen)
            tocar(a, "Desconectar")
            esperar { MercadoPagoFuente.estado == "No conectado" }
            pagar("""{"transaction_amount": 100, "payer": {"id": 80}}""")
            token.setText("APP_USR-otro"); tocar(a, "Conectar Mercado Pago")
            esperar { "rechazó el token (401)" in MercadoPagoFuente.estado }
            assertEquals(2, PagoStore.todos().size)
        } finally { mp.stop(); System.clearProperty("mercadopago.url") }
    }
}
