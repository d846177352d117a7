/*
 * Keeps receipts read from photos in an in-memory list, newest first, saved whole as one JSON
 * array in SharedPreferences and capped at 200 entries along with their photo files. Each receipt
 * starts as ESPERANDO and becomes ACREDITADO when a PagoStore payment matches it. Matching happens
 * when the receipt is created, by scanning payments already in, or later through the listener that
 * init registers. For that reason init must run before any other call. List access holds the
 * object's monitor, and PagoStore.escuchas listeners are called after changes.
 */
package ar.telvivo

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

// Store de los comprobantes cargados desde una foto. Usa la misma conciliación que PagoStore
// (vía Conciliacion): cuando entra un cobro nuevo, busca si hay un comprobante esperándolo (y al
// revés). Toda mutación va sincronizada porque la lista se toca desde varios hilos.
object PendienteStore {
    /**
     * Index 0 is the newest entry, so recortar trims from the tail.
     */
    private val lista = ArrayList<Pendiente>()
    private var prefs: SharedPreferences? = null
    private var dirFotos: File? = null

    @Synchronized
    fun init(ctx: Context) {
        // A second call returns here, so the payment listener is registered only once.
        if (prefs != null) return
        prefs = ctx.applicationContext.getSharedPreferences("pendientes", Context.MODE_PRIVATE)
        dirFotos = File(ctx.applicationContext.filesDir, "comprobantes").apply { mkdirs() }
        cargar()
        // Conciliación AL REVÉS: en cuanto entra un cobro nuevo, ver si tapa algún pendiente.
        val app = ctx.applicationContext
        PagoStore.alNuevoPago.add { pago -> conciliar(app, pago) }
    }

    @Synchronized
    private fun pagosUsados(): Set<String> = lista.mapNotNull { it.pagoId }.toSet()
    /**
     * Coelsa ids of every non-discarded receipt, handed to revisar together with the new receipt's
     * data.
     */
    @Synchronized fun coelsasPrevios(): Set<String> =
        lista.filter { it.estado != "DESCARTADO" }.mapNotNull { it.coelsaId }.toSet()

    // ---- Alta (desde el comprobante adjunto) --------------------------------------------

    // Parsea el texto que extrajo el OCR, lo guarda con la foto, y ya nace conciliado si el
    // cobro ya entró.
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun crearDesdeFoto(ctx: Context, foto: ByteArray): Pendiente {
        // OCR and parsing run without the lock, and if they throw, nothing is stored.
        val txt = Ocr.leer(foto)
        val ahora = System.currentTimeMillis()
        val datos = ComprobanteParser.leer(txt, ahora)
        val alertas = ComprobanteParser.revisar(datos, Config.misCuentas(ctx), coelsasPrevios(), ahora)
        // The id is the first 12 characters of a random UUID, for example "3f2a9c1e-7b4a", which
        // includes one hyphen.
        val p = Pendiente(UUID.randomUUID().toString().take(12), ahora, datos.monto, datos.pagador,
            datos.coelsaId, datos.operacion, datos.cuentas, datos.fechaHora, alertas)
        // A failed write is ignored and the receipt is still stored, so foto() then returns null
        // for it.
        runCatching { File(dirFotos, "${p.id}.jpg").writeBytes(foto) }   // la guardo para mostrarla al revisar
        val conciliado: Pendiente
        // Matching, insertion, trimming and saving share one lock, so a payment arriving
        // concurrently cannot be linked between the check and the add.
        synchronized(this) {
            conciliado = buscarCobroYaEntrado(p)
            lista.add(0, conciliado)
            recortar()
            guardar()
        }
        notificarCambios()
        return conciliado
    }

    // ¿Ya entró ese cobro y tapa al comprobante recién creado?
    private fun buscarCobroYaEntrado(p: Pendiente): Pendiente {
        val usados = pagosUsados()
        // Among unused payments that Conciliacion.coincide accepts, picks the one whose payer name
        // is most similar, and the first wins on ties.
        val mejor = PagoStore.todos()
            .filter { it.id !in usados && Conciliacion.coincide(p, it) }
            .maxByOrNull { Conciliacion.parecido(p.pagador, it.pagador) }
        return if (mejor != null)
            p.copy(estado = "ACREDITADO", pagoId = mejor.id, acreditadoTs = System.currentTimeMillis())
        else p
    }

    // ---- Conciliación AL REVÉS (llamado al llegar un cobro nuevo) -----------------------

    fun conciliar(ctx: Context, pago: Pago) {
        // The credited alert and the listeners fire only when a receipt was actually linked.
        if (!acreditarCon(pago)) return
        Avisos.acreditado(ctx, pago)
        notificarCambios()
    }

    @Synchronized
    private fun acreditarCon(pago: Pago): Boolean {
        if (pago.id in pagosUsados()) return false   // cada pago tapa a UN solo comprobante
        val mejor = Conciliacion.elegir(lista, pago) ?: return false
        val i = lista.indexOfFirst { it.id == mejor.id }
        // Replacing the entry in place keeps its position in the newest-first order.
        lista[i] = mejor.copy(estado = "ACREDITADO", pagoId = pago.id, acreditadoTs = System.currentTimeMillis())
        guardar()
        return true
    }

    // ---- Tus acciones desde la app ------------------------------------------------------

    fun descartar(id: String): Boolean = modificar(id) { it.copy(estado = "DESCARTADO") }
    fun corregirMonto(id: String, monto: Double): Boolean {
        val ok = modificar(id) {
            // The amount was entered by hand, so alerts whose text mentions "monto" are dropped.
            it.copy(monto = monto, alertas = it.alertas.filterNot { a -> a.texto.contains("monto") })
        }
        if (ok) synchronized(this) {                 // el monto nuevo puede tapar a un cobro ya entrado
            val i = lista.indexOfFirst { it.id == id }
            if (i >= 0) { lista[i] = buscarCobroYaEntrado(lista[i]); guardar() }
        }
        // Listeners are called here even when ok is false.
        notificarCambios(); return ok
    }
    private fun modificar(id: String, f: (Pendiente) -> Pendiente): Boolean = synchronized(this) {
        val i = lista.indexOfFirst { it.id == id }
        // Only waiting receipts can be changed; credited or discarded ones return false.
        if (i < 0 || lista[i].estado != "ESPERANDO") return false
        lista[i] = f(lista[i]); guardar(); true
    }.also { notificarCambios() }

    // ---- Vigencia + alerta + archivo de la foto -----------------------------------------

    @Synchronized
    fun visibles(): List<Pendiente> {
        val hoy = PagoStore.inicioDelDia()
        // Hides entries from before today unless they are still waiting; a receipt from yesterday
        // that is ESPERANDO stays visible.
        return lista.filter { !(it.ts < hoy && it.estado != "ESPERANDO") }
    }

    fun revisarDemorados(ctx: Context) {
        // With 30 alert minutes, the limit is now minus 1,800,000 ms.
        val limite = System.currentTimeMillis() - Config.minutosAlerta(ctx) * 60_000L
        val demorados = marcarDemorados(limite)
        demorados.forEach { Avisos.demorado(ctx, it) }   // 1 vez por pendiente
        if (demorados.isNotEmpty()) notificarCambios()
    }

    @Synchronized
    private fun marcarDemorados(limite: Long): List<Pendiente> {
        // The avisado flag set below keeps each receipt from being reported twice.
        val q = lista.filter { it.estado == "ESPERANDO" && !it.avisado && it.ts < limite }
        if (q.isEmpty()) return q
        q.forEach { p -> lista[lista.indexOfFirst { it.id == p.id }] = p.copy(avisado = true) }
        guardar(); return q
    }

    fun foto(id: String): File? = dirFotos?.let { File(it, "$id.jpg") }?.takeIf { it.exists() }

    // ---- Persistencia -------------------------------------------------------------------

    fun aJson(p: Pendiente, ahora: Long, minutos: Int): JSONObject {
        val a = JSONArray(); p.alertas.forEach { a.put(JSONObject().put("nivel", it.nivel).put("texto", it.texto)) }
        return JSONObject().put("id", p.id).put("ts", p.ts).put("monto", p.monto ?: JSONObject.NULL)
            .put("pagador", p.pagador ?: JSONObject.NULL).put("coelsaId", p.coelsaId ?: JSONObject.NULL)
            .put("operacion", p.operacion ?: JSONObject.NULL).put("cuentas", JSONArray(p.cuentas))
            .put("fechaComprobante", p.fechaComprobante ?: JSONObject.NULL).put("alertas", a)
            .put("estado", p.estado).put("pagoId", p.pagoId ?: JSONObject.NULL)
            .put("acreditadoTs", p.acreditadoTs ?: JSONObject.NULL).put("avisado", p.avisado)
            .put("demorado", p.estado == "ESPERANDO" && ahora - p.ts > minutos * 60_000L)
    }

    private fun deJson(o: JSONObject): Pendiente {
        // Missing arrays become empty lists.
        val cuentas = o.optJSONArray("cuentas")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val alertas = o.optJSONArray("alertas")?.let { a ->
            (0 until a.length()).map { i -> a.getJSONObject(i).let { Alerta(it.getString("nivel"), it.getString("texto")) } }
        } ?: emptyList()
        return Pendiente(o.getString("id"), o.getLong("ts"),
            if (o.isNull("monto")) null else o.getDouble("monto"),
            o.optStringOrNull("pagador"), o.optStringOrNull("coelsaId"), o.optStringOrNull("operacion"),
            cuentas, o.optLongOrNull("fechaComprobante"), alertas, o.getString("estado"),
            o.optStringOrNull("pagoId"), o.optLongOrNull("acreditadoTs"), o.optBoolean("avisado"))
    }
    /**
     * isNull is true both for an absent key and for JSON null.
     */
    private fun JSONObject.optStringOrNull(k: String) = if (isNull(k)) null else optString(k)
    private fun JSONObject.optLongOrNull(k: String) = if (isNull(k)) null else optLong(k)

    private fun recortar() {
        // Removes the oldest entries one by one and deletes each one's photo.
        while (lista.size > 200) {
            val viejo = lista.removeAt(lista.size - 1)
            dirFotos?.let { d -> File(d, "${viejo.id}.jpg").delete() }
        }
    }

    private fun guardar() {
        // guardar passes ahora as 0, so the stored demorado is false for any positive ts, and
        // deJson ignores it anyway.
        val a = JSONArray(); lista.forEach { a.put(aJson(it, 0, 0)) }
        // The whole list is rewritten on every change, and apply commits asynchronously.
        prefs?.edit()?.putString("lista", a.toString())?.apply()
    }
    private fun cargar() {
        // An unreadable blob leaves the list empty, and entries that fail to parse one by one are
        // skipped.
        val a = runCatching { JSONArray(prefs?.getString("lista", "[]")) }.getOrNull() ?: return
        for (i in 0 until a.length()) runCatching { lista.add(deJson(a.getJSONObject(i))) }
    }

    /**
     * An exception in one listener is swallowed so the rest still run.
     */
    private fun notificarCambios() { PagoStore.escuchas.forEach { runCatching { it() } } }
}
