package ar.telvivo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.text.NumberFormat
import java.util.Locale

/**
 * Avisos: notificaciones que SÍ respetan el "No molestar / silencioso" del celular
 * (no usa sonidos propios). Sirven para dos cosas: avisar que un comprobante todavía
 * no entró a la cuenta (demorado) y avisar que un comprobante de los que se habían
 * quedado pendiente se acreditó.
 */
object Avisos {
    private const val CANAL = "pendientes"
    private val pesos: NumberFormat = NumberFormat.getCurrencyInstance(Locale("es", "AR"))

    private fun builder(ctx: Context): Notification.Builder {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel only once. After it exists, Android keeps its importance and the
            // user's settings, so changing the importance here does not reach devices that already
            // have it.
            if (nm.getNotificationChannel(CANAL) == null) {
                // IMPORTANCE_HIGH: aparece en pantalla (heads-up) pero sigue al modo silencioso.
                nm.createNotificationChannel(
                    NotificationChannel(CANAL, "Comprobantes pendientes", NotificationManager.IMPORTANCE_HIGH))
            }
            Notification.Builder(ctx, CANAL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(ctx)
        }
    }

    private fun mostrar(ctx: Context, id: Int, titulo: String, texto: String, icono: Int) {
        // Every notice reuses request code 0 and the same intent, so they share one PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12.
        val abrir = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = builder(ctx)
            .setSmallIcon(icono)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(Notification.BigTextStyle().bigText(texto))
            .setContentIntent(abrir)
            .setAutoCancel(true)
            .build()
        // Any exception from notify is discarded, and the notice just does not appear.
        runCatching { ctx.getSystemService(NotificationManager::class.java).notify(id, n) }
    }

    /** El comprobante todavía no figura acreditado en la cuenta. */
    fun demorado(ctx: Context, p: Pendiente) {
        // A null monto still produces a notice, with placeholder text.
        val monto = p.monto?.let { pesos.format(it) } ?: "monto sin leer"
        val quien = p.pagador?.let { " de $it" } ?: ""
        val id = p.coelsaId?.let { "\nCOELSA: $it" } ?: ""
        // The id comes from the hash, so a repeated notice for the same pendiente replaces the
        // earlier one instead of stacking.
        mostrar(ctx, p.id.hashCode(),
            "⚠️ Comprobante sin acreditar",
            "$monto$quien todavía no entró a tu cuenta (${Config.minutosAlerta(ctx)} min).$id\n" +
                "La foto quedó guardada en la app.",
            android.R.drawable.ic_dialog_alert)
    }

    /** Un comprobante que estaba pendiente quedó acreditado. */
    fun acreditado(ctx: Context, pago: Pago) {
        val quien = pago.pagador?.let { " de $it" } ?: ""
        mostrar(ctx, pago.id.hashCode(),
            "✅ Se acreditó un comprobante pendiente",
            "${pesos.format(pago.monto)}$quien (${pago.origen})",
            android.R.drawable.checkbox_on_background)
    }
}
