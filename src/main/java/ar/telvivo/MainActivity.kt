/*
 * Builds one scrolling screen, entirely in code, where the phone owner grants notification access,
 * sees the address and PIN for the cash-register screen, picks which apps count as payments, sets
 * receipt rules, links optional payment sources and reviews pending receipts and recent payments.
 * onCreate builds the views once and keeps references to the sections that change, and refrescar
 * rebuilds those sections from Config, PagoStore, PendienteStore and CajaServer. While the
 * activity is resumed, a PagoStore listener redraws the screen and a two-second timer refreshes
 * the two source status lines. onPause undoes both, so they must stay paired with onResume.
 */
package ar.telvivo

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

class MainActivity : Activity() {

    /**
     * Handler on the main looper, so the runnables it posts run on the UI thread and may touch
     * views directly.
     */
    private val reloj = Handler(Looper.getMainLooper())
    /**
     * These lateinit views are assigned in onCreate, and refrescar and tic read them, so neither
     * may run before the layout is built.
     */
    private lateinit var permiso: TextView
    private lateinit var direccion: TextView
    private lateinit var listaApps: LinearLayout
    private lateinit var listaPendientes: LinearLayout
    private lateinit var listaPagos: LinearLayout
    private lateinit var estadoMp: TextView
    private lateinit var estadoNube: TextView
    private lateinit var botonPermiso: Button

    /**
     * Each run schedules the next, so the single post in onResume keeps it going until onPause
     * removes it.
     */
    private val tic = object : Runnable {
        override fun run() {
            estadoMp.text = "Estado: ${MercadoPagoFuente.estado}"
            estadoNube.text = "Estado: ${NubeFuente.estado}"
            reloj.postDelayed(this, 2000)
        }
    }

    /**
     * Stored once so the very same instance can be added to and removed from PagoStore.escuchas;
     * runOnUiThread keeps the redraw on the UI thread whatever thread calls it.
     */
    private val escucha: () -> Unit = { runOnUiThread { refrescar() } }

    /**
     * Amounts are shown as Argentine pesos, and times as day/month plus hour, minute and second.
     */
    private val pesos: NumberFormat = NumberFormat.getCurrencyInstance(Locale("es", "AR"))
    private val hora = SimpleDateFormat("dd/MM HH:mm:ss", Locale("es", "AR"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store is initialised and the local server started before any screen data is read
        // from them.
        PagoStore.init(this)
        CajaServer.asegurar(this)

        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(24), dp(18), dp(32))
        }

        raiz.addView(texto("Cobrá Tranqui", 26f, true, Color.parseColor("#0B6E4F")))
        raiz.addView(texto("Tus empleados ven en vivo los cobros que entran a TU celular. Sin capturas, sin claves.", 14f))

        // 1. Permiso
        raiz.addView(titulo("1. Permiso"))
        permiso = texto("", 15f)
        raiz.addView(permiso)
        // Opens the system notification-listener settings; refrescar hides this button once access
        // is granted.
        botonPermiso = Button(this).apply {
            text = "Dar acceso a notificaciones"
            setOnClickListener { startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")) }
        }
        raiz.addView(botonPermiso)

        // 2. Pantalla de caja
        raiz.addView(titulo("2. Pantalla de caja"))
        direccion = texto("", 17f, true)
        raiz.addView(direccion)
        raiz.addView(Button(this).apply {
            text = "Cambiar PIN"
            // refrescar runs right after the new PIN is made so the address panel shows it at
            // once.
            setOnClickListener { Config.nuevoPin(this@MainActivity); refrescar() }
        })
        raiz.addView(Button(this).apply {
            text = "Simular un cobro de prueba"
            setOnClickListener { simular() }
        })

        // 3. Apps habilitadas
        raiz.addView(titulo("3. Billeteras y bancos que cuentan como cobro"))
        raiz.addView(texto("Activá solo las apps de TUS cuentas. WhatsApp, SMS, mail y redes están bloqueados siempre.", 13f))
        listaApps = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        raiz.addView(listaApps)

        // 4. Config de comprobantes
        raiz.addView(titulo("4. Comprobantes con foto"))
        raiz.addView(texto("Tus alias y CVU/CBU (separados por coma). Sirve para detectar transferencias a otra cuenta.", 13f))
        // Prefilled with the saved accounts joined by ", "; on save the raw text goes back
        // unchanged to Config.setMisCuentas.
        val cuentas = EditText(this).apply {
            setText(Config.misCuentas(this@MainActivity).joinToString(", "))
            hint = "mi.alias.mp, 0000003100012345678901"
        }
        raiz.addView(cuentas)
        raiz.addView(texto("Hasta qué monto el empleado puede entregar con el comprobante pendiente:", 13f))
        val umbral = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            // toLong drops the fraction, so a stored 1500.75 is shown as 1500.
            setText(Config.umbral(this@MainActivity).toLong().toString())
        }
        raiz.addView(umbral)
        raiz.addView(texto("Minutos sin acreditarse para avisarte:", 13f))
        val minutos = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(Config.minutosAlerta(this@MainActivity).toString())
        }
        raiz.addView(minutos)
        raiz.addView(Button(this).apply {
            text = "Guardar"
            setOnClickListener {
                Config.setMisCuentas(this@MainActivity, cuentas.text.toString())
                // Empty or non-numeric fields give null here and keep their old value, yet the
                // toast still says it was saved.
                umbral.text.toString().toDoubleOrNull()?.let { Config.setUmbral(this@MainActivity, it) }
                minutos.text.toString().toIntOrNull()?.let { Config.setMinutosAlerta(this@MainActivity, it) }
                Toast.makeText(this@MainActivity, "Guardado", Toast.LENGTH_SHORT).show()
            }
        })

        // 5. Mercado Pago por API
        raiz.addView(titulo("5. Mercado Pago por internet (opcional)"))
        raiz.addView(texto(
            "Pegá tu Access Token de producción (mercadopago.com.ar/developers → Tus integraciones → Credenciales). " +
            "Suma los cobros de Mercado Pago aunque la notificación no llegue. El token queda solo en este celular.", 13f))
        val token = EditText(this).apply {
            // The password variation masks the token on screen.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            hint = "APP_USR-..."
            setText(Config.mpToken(this@MainActivity))
        }
        raiz.addView(token)
        estadoMp = texto("", 14f)
        raiz.addView(estadoMp)
        raiz.addView(Button(this).apply {
            text = "Conectar Mercado Pago"
            setOnClickListener {
                Config.setMpToken(this@MainActivity, token.text.toString())
                MercadoPagoFuente.iniciar(this@MainActivity)
                Toast.makeText(this@MainActivity, "Guardado. Conectando…", Toast.LENGTH_SHORT).show()
            }
        })
        raiz.addView(Button(this).apply {
            text = "Desconectar"
            // Clears both the field and the stored token; nothing on MercadoPagoFuente is called
            // here.
            setOnClickListener { token.setText(""); Config.setMpToken(this@MainActivity, "") }
        })

        // 6. Nube (otros bancos, vía la web)
        raiz.addView(titulo("6. Vincular con la nube"))
        raiz.addView(texto(
            "Escribí el código de 8 letras y números que aparece en tu panel web, en " +
            "\"¿Cobrás también en otros bancos o billeteras?\". Así la caja ve también los cobros de tus otros bancos.", 13f))
        val codigoNube = EditText(this).apply {
            hint = "Ej.: K7M2 QXPA"
            // Solo se muestra si es un código corto de vinculación
            if (Config.nubeToken(this@MainActivity).length <= 9) setText(Config.nubeToken(this@MainActivity))
        }
        raiz.addView(codigoNube)
        estadoNube = texto("", 14f)
        raiz.addView(estadoNube)
        raiz.addView(Button(this).apply {
            text = "Vincular"
            setOnClickListener {
                // Blank input returns before saving, so the existing link is kept.
                if (codigoNube.text.isBlank()) return@setOnClickListener
                Config.setNubeToken(this@MainActivity, codigoNube.text.toString())
                NubeFuente.iniciar(this@MainActivity)
                Toast.makeText(this@MainActivity, "Vinculando…", Toast.LENGTH_SHORT).show()
            }
        })

        // Pendientes
        raiz.addView(titulo("Comprobantes pendientes"))
        listaPendientes = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        raiz.addView(listaPendientes)

        // Historial
        raiz.addView(titulo("Últimos cobros"))
        listaPagos = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        raiz.addView(listaPagos)

        // The whole column is wrapped in a ScrollView because it is taller than the screen.
        setContentView(ScrollView(this).apply { addView(raiz) })

        // Android 13+: permiso para mostrar notificaciones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 1)
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered before the first refrescar; the server and both sources are
        // started again on every resume, not only in onCreate.
        PagoStore.escuchas.add(escucha)
        CajaServer.asegurar(this)
        MercadoPagoFuente.iniciar(this)
        NubeFuente.iniciar(this)
        refrescar()
        // post runs tic right away, then every two seconds.
        reloj.post(tic)
    }

    override fun onPause() {
        // Removing the timer and the listener stops view updates while paused and frees the
        // activity reference held in PagoStore.escuchas.
        reloj.removeCallbacks(tic)
        PagoStore.escuchas.remove(escucha)
        super.onPause()
    }

    private fun tienePermiso(): Boolean {
        // The setting lists enabled listener components; null means none are enabled, otherwise
        // the package name must appear in the text.
        val plano = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        return plano != null && plano.contains(packageName)
    }

    private fun refrescar() {
        // Permiso
        val ok = tienePermiso()
        permiso.text = if (ok) "✅ Leyendo notificaciones de cobros."
        else "⚠️ Falta el permiso: sin esto no se detecta ningún cobro."
        permiso.setTextColor(if (ok) Color.parseColor("#0B6E4F") else Color.parseColor("#B3261E"))
        botonPermiso.visibility = if (ok) View.GONE else View.VISIBLE

        // Dirección
        val ips = CajaServer.ips()
        val urls = if (ips.isEmpty()) "Conectate a la WiFi del local" else ips.joinToString("\n") { "http://$it:${CajaServer.PUERTO}" }
        direccion.text = "En la tablet/celular del empleado (misma WiFi), abrí:\n$urls\n\nPIN: ${Config.pin(this)}"

        // Apps
        listaApps.removeAllViews()
        val habilitadas = Config.habilitadas(this)
        val mostrar = mutableMapOf<String, String>()
        // Known apps go first in CONOCIDAS order, then detected packages not already listed;
        // mutableMapOf keeps insertion order, so that is the order on screen.
        PagoParser.CONOCIDAS.forEach { (p, n) -> mostrar[p] = n }
        Config.detectadas(this).forEach { p ->
            if (p !in mostrar) mostrar[p] = PagoListenerService.nombreApp(this, p) + "  (detectada: activala solo si es tu cuenta)"
        }
        mostrar.forEach { (paquete, nombre) ->
            listaApps.addView(CheckBox(this).apply {
                text = nombre
                isChecked = paquete in habilitadas
                // The listener is set after isChecked, so building the box writes nothing back to
                // Config.
                setOnCheckedChangeListener { _, on -> Config.setHabilitada(this@MainActivity, paquete, on) }
            })
        }

        // Pendientes
        listaPendientes.removeAllViews()
        // Discarded receipts are hidden, and the empty message shows when none remain.
        val pend = PendienteStore.visibles().filter { it.estado != "DESCARTADO" }
        if (pend.isEmpty()) listaPendientes.addView(texto("No hay comprobantes pendientes.", 14f))
        // Cutoff instant: with 15 alert minutes it is now minus 900,000 ms, and any non-credited
        // receipt older than that shows as not arrived.
        val limite = System.currentTimeMillis() - Config.minutosAlerta(this) * 60_000L
        // At most 30 receipts are drawn.
        pend.take(30).forEach { p ->
            val vencido = p.estado != "ACREDITADO" && p.ts < limite
            val estado = when {
                p.estado == "ACREDITADO" -> "✅ Acreditado"
                vencido -> "⛔ NO LLEGÓ"
                else -> "⏳ Esperando"
            }
            val monto = p.monto?.let { pesos.format(it) } ?: "Monto sin leer"
            // Only non-null parts are joined, so a payer plus operation 123 gives "payer · Op.
            // 123" with no COELSA part.
            val pagador = listOfNotNull(p.pagador, p.coelsaId?.let { "COELSA $it" }, p.operacion?.let { "Op. $it" }).joinToString(" · ")
            // ROJO alerts get the red marker; any other level gets the yellow one.
            val alertas = p.alertas.joinToString("\n") { (if (it.nivel == Alerta.ROJO) "🔴 " else "🟡 ") + it.texto }
            val v = texto("$estado · $monto\n$pagador\n${hora.format(Date(p.ts))}" + (if (alertas.isNotEmpty()) "\n$alertas" else ""), 14f)
            v.setPadding(0, dp(8), 0, dp(8))
            listaPendientes.addView(v)
        }

        // Historial
        listaPagos.removeAllViews()
        val pagos = PagoStore.todos()
        if (pagos.isEmpty()) listaPagos.addView(texto("Todavía no entró ningún cobro.", 14f))
        pagos.take(40).forEach { p ->
            val det = (p.pagador?.let { " de $it" } ?: "") + (if (p.prueba) "  [PRUEBA]" else "")
            val v = texto("${pesos.format(p.monto)}$det\n${p.origen} · ${hora.format(Date(p.ts))}", 15f)
            v.setPadding(0, dp(8), 0, dp(8))
            listaPagos.addView(v)
        }
    }

    private fun simular() {
        // nextInt(5, 400) yields 5 to 399, so amounts run from 500 to 39,900 in steps of 100.
        val monto = (Random.nextInt(5, 400) * 100).toDouble()
        val ahora = System.currentTimeMillis()
        // The id is made unique by the current millis, and prueba = true makes the history tag it
        // [PRUEBA]; it reaches the list through PagoStore, not through a direct refrescar call
        // here.
        PagoStore.agregar(Pago("prueba-$ahora", monto, "Cliente de prueba", "Prueba", "prueba", "Cobro simulado $ahora", ahora, prueba = true))
    }

    /**
     * Scales by display density and truncates: 18 dp at density 2.625 is 47.25, which becomes 47
     * px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Section headings are bold 18sp text with extra top padding to set sections apart.
     */
    private fun titulo(s: String): TextView = texto(s, 18f, true).apply {
        setPadding(0, dp(22), 0, dp(6))
    }

    /**
     * Shared label factory; bold keeps the current typeface and only adds the bold style.
     */
    private fun texto(s: String, size: Float, bold: Boolean = false, color: Int = Color.parseColor("#1C1B1F")): TextView =
        TextView(this).apply {
            text = s
            textSize = size
            setTextColor(color)
            gravity = Gravity.START
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
}
