/*
 * Shell-like helpers around one mutable current folder. Relative names resolve against that
 * folder, and cd switches it for the length of a block, restoring it afterwards. Besides moves,
 * listings and recursive deletes, the helpers can unpack a ZIP and download one URL to a file.
 * Nested cd calls unwind in order, each restoring the folder it replaced.
 */
package hydraulic.shell

import java.io.IOException
import java.net.URI
import java.net.http.*
import java.nio.file.Path
import java.util.zip.ZipInputStream
import kotlin.io.path.*

class Shell(private var current: Path) {
    // Carries the status so callers can tell a 403 or 404 apart from other I/O errors.
    class HttpException(val statusCode: Int) : IOException("HTTP status $statusCode")

    val progressTracker: (String) -> Unit = ::println

    fun dir() = current

    fun path(name: String): Path = current.resolve(name)

    fun <T> cd(dir: Path, block: () -> T): T {
        val old = current
        // The target is created first, so cd into a new name works.
        current = dir.createDirectories()
        try {
            return block()
        } finally {
            // Restored even when block throws, so an outer cd sees its own folder again.
            current = old
        }
    }

    fun <T> cd(name: String, block: () -> T) = cd(path(name), block)

    // Created in the system temp folder, not under current.
    fun mktmp() = createTempDirectory()

    fun mkdir(name: String) = mkdir(path(name))

    fun mkdir(dir: Path) = dir.createDirectories()

    fun ls(dir: Path) = dir.listDirectoryEntries()

    fun rm(path: Path) = path.toFile().deleteRecursively()

    fun mv(from: Path, to: Path) = from.moveTo(to)

    fun div(dir: Path, name: String): Path = dir.resolve(name)

    fun unzip(zip: Path, dir: Path) = ZipInputStream(zip.inputStream()).use { input ->
        for (entry in generateSequence { input.nextEntry }) {
            // Each entry is resolved against dir and its parent folders are made first, as a ZIP
            // need not list a folder before its files.
            val target = dir.resolve(entry.name).createParentDirectories()
            if (entry.isDirectory) target.createDirectories() else target.outputStream().use { input.copyTo(it) }
        }
    }

    fun wget(uri: URI, file: Path) {
        // Redirects are followed except HTTPS to HTTP; the body is streamed into file whatever the
        // status.
        val response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
            .send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofFile(file))
        if (response.statusCode() !in 200..299) {
            // The error body was already written to file, so it is removed before throwing.
            file.deleteIfExists()
            throw HttpException(response.statusCode())
        }
    }
}
