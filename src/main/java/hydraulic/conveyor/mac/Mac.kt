/*
 * Builds Sparkle update artifacts. SparkleDeltaGenerator packs the difference between two unpacked
 * app folders into a ZIP. AppCastRenderer turns a version, its full ZIP and any deltas into
 * appcast RSS. File sizes in the feed are read from the ZIP and delta files at render time, so
 * those files must exist when render runs. MacKeys carries no state.
 */
package hydraulic.conveyor.mac

import io.sigpipe.jbsdiff.Diff
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.file.Path
import java.util.zip.*
import kotlin.io.path.*

class MacKeys

class SparkleDeltaGenerator {
    /** Writes a ZIP that turns [oldApp] into [newApp]: new files in `add/`, bsdiff patches in `patch/`, the removed paths in `removed`. */
    fun createDelta(oldApp: Path, newApp: Path, deltaFile: Path, progressTracker: (String) -> Unit, prefix: String) {
        // Both trees become sets of relative paths with / separators, so names match across
        // platforms and set membership decides add, patch or nothing.
        val (oldFiles, newFiles) = listOf(oldApp, newApp).map { dir -> dir.walk().filter { it.isRegularFile() }.map { dir.relativize(it).invariantSeparatorsPathString }.toSet() }
        // putNextEntry closes the previous entry, so put needs no closeEntry; use closes the
        // stream after the removed list is written.
        ZipOutputStream(deltaFile.outputStream()).use { zip ->
            fun put(name: String, bytes: ByteArray) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
            }
            // Progress fires when integer division crosses a tenth: with 25 files, i = 2 gives
            // 30/25 = 1 > 20/25 = 0 and prints 12%. An empty new tree skips the loop, so the
            // division never sees zero.
            newFiles.forEachIndexed { i, name ->
                val new = newApp.resolve(name).readBytes()
                val old = if (name in oldFiles) oldApp.resolve(name).readBytes() else null
                // A file present in both trees with equal bytes gets no entry at all.
                if (old == null) put("add/$name", new)
                else if (!old.contentEquals(new)) put("patch/$name", ByteArrayOutputStream().also { Diff.diff(old, new, it) }.toByteArray())
                // Every tenth part only, as a bundle can hold thousands of files.
                if ((i + 1) * 10 / newFiles.size > i * 10 / newFiles.size) progressTracker("$prefix${(i + 1) * 100 / newFiles.size}%")
            }
            // Paths in the old tree but not the new one, one per line; the entry is written even
            // when nothing was removed.
            put("removed", (oldFiles - newFiles).joinToString("\n").toByteArray())
        }
    }
}

object AppCastRenderer {
    /**
     * A delta from version to the rendered version; file is read only for its size.
     */
    class Delta(val url: URI, val version: String, val file: Path)

    fun render(title: String, version: String, shortVersion: String, url: URI, zip: Path, deltas: List<Delta>): String {
        /**
         * & is replaced first so that the & in &lt; is not escaped again; the other inserted
         * values are written as given.
         */
        val name = title.replace("&", "&amp;").replace("<", "&lt;")
        /**
         * Each delta becomes an enclosure whose sparkle:version is the new version and whose
         * deltaFrom is the old one.
         */
        val items = deltas.joinToString("") {
            "\n<enclosure url=\"${it.url}\" sparkle:version=\"$version\" sparkle:deltaFrom=\"${it.version}\" length=\"${it.file.fileSize()}\" type=\"application/octet-stream\"/>"
        }
        /**
         * The sparkle:deltas element is emitted only when deltas is non-empty.
         */
        return """<?xml version="1.0" encoding="utf-8"?>
<rss version="2.0" xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle">
<channel>
<title>$name</title>
<item>
<title>$name $shortVersion</title>
<sparkle:version>$version</sparkle:version>
<sparkle:shortVersionString>$shortVersion</sparkle:shortVersionString>
<enclosure url="$url" length="${zip.fileSize()}" type="application/octet-stream"/>${if (deltas.isEmpty()) "" else "\n<sparkle:deltas>$items\n</sparkle:deltas>"}
</item>
</channel>
</rss>
"""
    }
}
