/*
 * Logs each distinct warning text once per process; warned keeps every text seen, is never
 * cleared, and tests read it.
 */
package hydraulic.app.printables

import dev.hydraulic.types.mimetyped.MimeTypedString
import org.tinylog.Logger

object PrintUtils {
    val warned = mutableSetOf<String>()

    fun warnOnce(text: String) {
        if (warned.add(text)) Logger.warn { text }
    }

    fun warnOnce(text: MimeTypedString) = warnOnce(text.text)
}
