package ar.telvivo

/**
 * id comes from PagoParser.analizar, a hash of package, text and time.
 */
data class Pago(
    val id: String,
    val monto: Double,
    val pagador: String?,
    val origen: String,   // nombre legible de la app, p. ej. "Ualá"
    val paquete: String,  // paquete Android de origen
    val texto: String,
    val ts: Long,
    val prueba: Boolean = false,
    val seq: Long = 0,
)
