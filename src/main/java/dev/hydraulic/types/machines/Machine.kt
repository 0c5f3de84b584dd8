/*
 * Names a machine by its CPU; each identifier is the enum name in lower case, so AARCH64 gives
 * "aarch64".
 */
package dev.hydraulic.types.machines

class Machine(val cpu: CPU) {
    enum class CPU {
        AMD64, AARCH64;

        val identifier = name.lowercase()
    }
}
