package ar.telvivo

import android.app.Notification
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

// Escucha las notificaciones del sistema y retiene las de cobros entrantes.
class PagoListenerService : NotificationListenerService() {

    override fun onListenerConnected() {
        PagoStore.init(this)
        // Mantiene encendido el servidor local.
        CajaServer.asegurar(this)
        // Arranca la fuente de Mercado Pago.
        MercadoPagoFuente.iniciar(this)
        // Arranca la fuente de la nube.
        NubeFuente.iniciar(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val paquete = sbn.packageName ?: return
        if (paquete == packageName) return // nunca las propias
        if (paquete in PagoParser.BLOQUEADAS) return // bloqueadas: jamás se leen

        val n = sbn.notification ?: return
        if ((n.flags and Notification.FLAG_GROUP_SUMMARY) != 0) return // resúmenes de grupo

        val extras = n.extras ?: return
        val titulo = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        // Prefers the expanded text and falls back to the collapsed line.
        val texto = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString()

        // Known apps get a fixed name; others use the installed label, or the package itself.
        val origen = PagoParser.CONOCIDAS[paquete] ?: nombreApp(this, paquete)
        // Anything not read as an incoming payment with a positive amount stops here.
        val pago = PagoParser.analizar(paquete, titulo, texto, sbn.postTime, origen) ?: return

        PagoStore.init(this)
        if (paquete in Config.habilitadas(this)) {
            PagoStore.agregar(pago)
        } else {
            // App de cobros nueva: se registra como detectada, pero NO entra al
            // inventario hasta que el usuario la habilite.
            Config.agregarDetectada(this, paquete)
            // Listeners are notified even though no payment was stored; one that throws does not
            // stop the others.
            PagoStore.escuchas.forEach { runCatching { it() } }
        }
    }

    companion object {
        /**
         * Returns the package name when the app is not installed or the lookup fails.
         */
        fun nombreApp(ctx: Context, pkg: String): String = try {
            val pm = ctx.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (e: Throwable) { pkg }
    }
}
