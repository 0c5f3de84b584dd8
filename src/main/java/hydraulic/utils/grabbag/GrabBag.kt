package hydraulic.utils.grabbag

import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.readBytes

/** What `sha256sum` prints, so that metadata can be written with common tools. */
fun Path.fingerprint() = sha256(readBytes())

fun sha256(bytes: ByteArray): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))

fun unreachable(): Nothing = throw IllegalStateException("Unreachable")
