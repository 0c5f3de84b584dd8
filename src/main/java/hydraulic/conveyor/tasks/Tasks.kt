/*
 * Task types that feed the appcast: a lazily downloaded metadata.properties for a site, and
 * wrappers that hand on a Mac ZIP path. The notarized, unnotarized and old-site classes add
 * nothing but their type.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.io.IOException
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.*

open class DownloadMetadataTask(private val site: DownloadSiteInfo) : BuildTask {
    /** Null when the site has no metadata because nothing was released there yet. */
    val ignoringKnownCornerCases: Properties? by lazy {
        // baseURL ends in a slash, so a site at .../none fetches .../none/metadata.properties.
        val url = site.baseURL.resolve("metadata.properties")
        val file = createTempFile()
        try {
            // wget deletes the file and throws HttpException on any status outside 200..299.
            Shell(file.parent).wget(url, file)
            Properties().apply { file.inputStream().use { load(it) } }
        } catch (e: IOException) {
            // A 403 or 404 means no metadata and gives null; any other I/O failure, such as a 500,
            // becomes a UserError.
            if (e is Shell.HttpException && e.statusCode in 403..404) null
            else throw UserError("Could not download $url: ${e.message ?: e}", e)
        }
    }
}

class DownloadOldSiteMetadataTask(site: DownloadSiteInfo) : DownloadMetadataTask(site)

/** Hands on a ready-made ZIP that holds the `.app`. */
abstract class MacZipTask(val result: Path) : BuildTask

class NotarizedMacZipTask(result: Path) : MacZipTask(result)

class UnnotarizedMacZipTask(result: Path) : MacZipTask(result)
