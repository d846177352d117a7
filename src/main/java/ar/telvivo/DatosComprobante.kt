package ar.telvivo

/** Datos extraídos del texto de un comprobante. */
data class DatosComprobante(
    val monto: Double?,
    val pagador: String?,        // persona/empresa que ENVIÓ
    val coelsaId: String?,
    val operacion: String?,
    val cuentas: List<String>,   // CVU/CBU/alias que aparezcan en el comprobante
    val fechaHora: Long?,        // instante (epoch)
    val texto: String
)
