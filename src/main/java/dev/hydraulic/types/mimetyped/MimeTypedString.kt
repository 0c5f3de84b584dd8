/*
 * Wraps a text; markdown builds one from the text unchanged and records no type.
 */
package dev.hydraulic.types.mimetyped

class MimeTypedString(val text: String) {
    companion object {
        fun markdown(text: String) = MimeTypedString(text)
    }
}
