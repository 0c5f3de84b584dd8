package dev.hydraulic.types.mimetyped

class MimeTypedString(val text: String, val mimeType: String) {
    companion object {
        fun markdown(text: String) = MimeTypedString(text, "text/markdown")
    }
}
