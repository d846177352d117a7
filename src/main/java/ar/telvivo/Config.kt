package ar.telvivo

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

object Config {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("config", Context.MODE_PRIVATE)

    /** PIN: se genera una vez y se guarda; solo se renueva a pedido. */
    fun pin(ctx: Context): String {
        val p = prefs(ctx)
        p.getString("pin", null)?.let { return it }
        // Zero-padded to six digits, e.g. 42 becomes "000042".
        val nuevo = String.format("%06d", SecureRandom().nextInt(1_000_000))
        p.edit().putString("pin", nuevo).apply()
        return nuevo
    }

    /** Genera un PIN nuevo (invalida el anterior) y lo devuelve. */
    fun nuevoPin(ctx: Context): String {
        prefs(ctx).edit().remove("pin").apply()
        // apply() updates the in-memory prefs at once, so pin() finds no key and generates a fresh
        // one.
        return pin(ctx)
    }

    fun habilitadas(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("habilitadas", null)?.toSet() ?: PagoParser.CONOCIDAS.keys

    fun setHabilitada(ctx: Context, paquete: String, on: Boolean) {
        val s = habilitadas(ctx).toMutableSet()
        if (on) s.add(paquete) else s.remove(paquete)
        prefs(ctx).edit().putStringSet("habilitadas", s).apply()
    }

    fun nubeToken(ctx: Context): String =
        prefs(ctx).getString("nubeToken", "") ?: ""
    fun setNubeToken(ctx: Context, t: String) =
        prefs(ctx).edit().putString("nubeToken", t.trim()).apply()

    fun mpToken(ctx: Context): String = prefs(ctx).getString("mpToken", "") ?: ""
    fun setMpToken(ctx: Context, t: String) = prefs(ctx).edit().putString("mpToken", t.trim()).apply()

    /** Cuentas propias, separadas por coma, salto de línea o punto y coma. */
    fun misCuentas(ctx: Context): List<String> =
        (prefs(ctx).getString("misCuentas", "") ?: "")
            .split(',', '\n', ';').map { it.trim() }.filter { it.isNotEmpty() }

    fun setMisCuentas(ctx: Context, texto: String) =
        prefs(ctx).edit().putString("misCuentas", texto).apply()

    /** Umbral de monto (default 20000). */
    fun umbral(ctx: Context): Double =
        prefs(ctx).getFloat("umbral", 20000f).toDouble()

    fun setUmbral(ctx: Context, v: Double) =
        prefs(ctx).edit().putFloat("umbral", v.toFloat()).apply()

    /** Minutos sin notificaciones antes de alertar (entre 1 y 4320). Default 15. */
    fun minutosAlerta(ctx: Context): Int =
        prefs(ctx).getInt("minutosAlerta", 15)

    fun setMinutosAlerta(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt("minutosAlerta", v.coerceIn(1, 4320)).apply()

    /** Paquetes ya detectados alguna vez. */
    fun detectadas(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("detectadas", emptySet())!!.toSet()

    fun agregarDetectada(ctx: Context, paquete: String) {
        val s = detectadas(ctx).toMutableSet()
        // Writes only when the package was not already recorded.
        if (s.add(paquete)) prefs(ctx).edit().putStringSet("detectadas", s).apply()
    }
}
