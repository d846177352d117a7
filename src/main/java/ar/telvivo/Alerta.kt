package ar.telvivo

/** Una alerta visible para el usuario. */
data class Alerta(val nivel: String, val texto: String) {
    /**
     * Expected values for nivel, though the constructor accepts any string.
     */
    companion object {
        const val AMARILLO = "amarillo"
        const val ROJO = "rojo"
    }
}
