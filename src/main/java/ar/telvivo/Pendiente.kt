package ar.telvivo

/** Un comprobante cargado desde una foto, a la espera de que entre su cobro. */
data class Pendiente(
    val id: String,
    val ts: Long,
    val monto: Double?,
    val pagador: String?,
    val coelsaId: String?,
    val operacion: String?,
    val cuentas: List<String>,
    val fechaComprobante: Long?,
    val alertas: List<Alerta>,
    val estado: String = "ESPERANDO",   // ESPERANDO, ACREDITADO o DESCARTADO
    val pagoId: String? = null,
    val acreditadoTs: Long? = null,
    val avisado: Boolean = false,
)
