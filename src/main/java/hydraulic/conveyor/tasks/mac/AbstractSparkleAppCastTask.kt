/*
 * Builds the Sparkle appcast for one Mac machine, plus binary deltas from earlier uploaded
 * versions to the current ZIP. Earlier versions come from site metadata properties, parsed lazily
 * into an ordered map of version to "file name:fingerprint". computeDeltas walks that map newest
 * first. Each old ZIP is fetched through the task cache, checked against its fingerprint and
 * unpacked. Then SparkleDeltaGenerator diffs it against the freshly unpacked new app until the
 * configured delta count is reached.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.SparkleDeltaGenerator
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask
import hydraulic.conveyor.tasks.MacZipTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.assertNonBlank
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.fingerprint
import hydraulic.utils.grabbag.unreachable
import java.net.URI
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.name
import org.tinylog.Logger

/**
 * Cached tree task whose output must be fetched from "contents" inside the result. The site and
 * enclosure site may differ when the app is moving to a new download location.
 */
abstract class AbstractSparkleAppCastTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    val keys: MacKeys,
    val machine: Machine,
    private val metadataTask: DownloadMetadataTask,
    @OptionalDependency
    var oldMetadataTask: DownloadOldSiteMetadataTask?,
    @OptionalDependency
    private var unnotarized: UnnotarizedMacZipTask?,
    @OptionalDependency
    private var notarized: NotarizedMacZipTask?,
    val siteConfig: DownloadSiteInfo?,
    val enclosureSite: DownloadSiteInfo,
) : CachedTreeTask(build, 14) {
    val fsname: String = appConfig.fsname
    val appDisplayName: String = appConfig.displayName

    /**
     * Joins version and revision, so version "1.2" with revision 3 gives "1.2.3".
     */
    protected val sparkleVersion: String = "${appConfig.version}.${appConfig.revision}"
    /**
     * A missing mac section or unset deltas value gives 0, which makes computeDeltas return
     * nothing.
     */
    protected val maxPreviousVersions: Int = appConfig.mac?.deltas ?: 0
    /**
     * Keyed by CPU identifier, so each machine keeps its own list of known versions.
     */
    protected val knownVersionsMetadataKey = "mac-${machine.cpu.identifier}.known-versions"

    /**
     * Maps version numbers to "file name:fingerprint".
     */
    protected val previousVersionHashes: Map<String, String> by lazy {

        // Absent properties or an absent key yields an empty map. Each comma-separated item is
        // split at its first colon only, so "1.0.1:app.zip:abc" maps "1.0.1" to "app.zip:abc". A
        // blank half fails assertNonBlank, and a repeated version keeps the later value.
        fun loadPreviousVersions(task: AbstractSparkleAppCastTask, properties: Properties?): Map<String, String> {
            val rawString = properties?.getProperty(task.knownVersionsMetadataKey) ?: return emptyMap()
            val map = mutableMapOf<String, String>()

            rawString.split(",").forEach {
                val version = it.substringBefore(":").assertNonBlank()
                val shortHashAndURL = it.substringAfter(":").assertNonBlank()
                map[version] = shortHashAndURL
            }
            return map
        }

        // Both maps keep insertion order, and on a duplicate version the value from metadataTask
        // wins.
        loadPreviousVersions(this, oldMetadataTask?.ignoringKnownCornerCases) +    // Previous deployments to the *current* site, if any
        loadPreviousVersions(this, metadataTask.ignoringKnownCornerCases)          // Previous deployments to the site implied by the conveyor.conf
    }

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        // With neither ZIP task present there is nothing to publish, so the task reports itself as
        // disabled by the machines setting.
        return super.getTaskUnavailability() ?: if (notarized == null && unnotarized == null)
            BuildTask.DisabledByConfiguration("app.machines")
        else null
    }

    /**
     * Prefers the notarized ZIP. Availability checking guarantees at least one of the two exists.
     */
    val zipTask: MacZipTask get() = notarized ?: unnotarized ?: unreachable()

    /**
     * Throws if siteConfig is null, so callers must only reach this when a site is configured.
     */
    val siteBaseURL: URI get() = siteConfig!!.baseURL

    /**
     * Any change to these values, including notarization state or delta count, produces a
     * different cache entry and forces a rebuild.
     */
    override fun getCacheKey(): String {
        return """
            Sparkle appcast for a ${if (notarized != null) "notarized" else "unnotarized"} package for $fsname $sparkleVersion: $appDisplayName
            URL: $siteBaseURL
            Enclosure site: ${enclosureSite.baseURL}
            ZIP name: ${zipTask.result.fileName}
            Max number of deltas: $maxPreviousVersions            
        """.trimIndent()
    }

    protected fun Shell.computeDeltas(): List<AppCastRenderer.Delta> {
        val shell = this
        // Deltas need the fingerprints of the old versions to be present. No need to pre-fetch URLs though,
        // so we don't need oldMetadataTask!!.
        if (maxPreviousVersions == 0 || previousVersionHashes.isEmpty())
            return emptyList()

        // Captured before changing into the temporary directory, so delta files are written
        // outside it and outlive the cd block.
        val workDir = shell.dir()
        val deltas = ArrayList<AppCastRenderer.Delta>()
        shell.cd(shell.mktmp()) {
            // Check to see if we have known old versions of the app in our cache already.
            val dir = shell.mkdir("dest")
            shell.unzip(zipTask.result, dir)
            // single() throws unless the ZIP holds exactly one .app entry at its top level.
            val newAppUnpacked = shell.ls(dir).single { it.toString().endsWith(".app") }

            val oldAppUnpacked = shell.path("src")
            val generator = SparkleDeltaGenerator()
            // Newest first, so that only the newest versions that can be had are downloaded.
            for ((version, hashAndURL) in previousVersionHashes.entries.reversed()) {
                // Stops once the configured number of deltas has been produced. Skipped or failed
                // versions don't count toward the limit.
                if (deltas.size == maxPreviousVersions) break
                // The current version is never diffed against itself. A stored fingerprint that
                // differs from the new ZIP only triggers a warning.
                if (version == sparkleVersion) {
                    // If the user rebuilds an upload with a version string that hasn't been bumped since last time.
                    if (hashAndURL.substringAfter(":") != zipTask.result.fingerprint())
                        PrintUtils.warnOnce("There's already version $sparkleVersion of your Mac app uploaded, are you re-building an existing version?")
                    continue
                }
                // Clears the previous iteration's unpacked app so bundles from two versions never
                // mix.
                shell.rm(oldAppUnpacked)
                shell.mkdir(oldAppUnpacked)

                val fileName = hashAndURL.substringBefore(":").assertNonBlank()
                val expectedHash = hashAndURL.substringAfter(":").assertNonBlank()

                val remoteURL = siteBaseURL.resolve(fileName)
                // Pairing the URL with the expected hash means a replaced remote file maps to a
                // fresh cache entry.
                val cacheKey = "$remoteURL:$expectedHash"

                try {
                    // The loader runs only on a cache miss and fills the cache directory passed in
                    // as "it". Throwing CacheMiss from it abandons this version only.
                    cacheGet(cacheKey) {
                        Logger.debug { "Cache miss for $cacheKey, downloading" }
                        val downloadDir = shell.mktmp()
                        val downloaded = shell.div(downloadDir, fileName)
                        val urlString = computeRealURL(remoteURL, version)
                        try {
                            shell.wget(urlString, downloaded)
                        } catch (e: Shell.HttpException) {
                            // A 403 or 404 is treated as an absent file and skipped. Any other
                            // HTTP failure stops the build as a UserError.
                            if (e.statusCode in 403..404) {
                                // Probably the desired version isn't available on the old site.
                                if (oldMetadataTask != null && siteBaseURL == enclosureSite.baseURL)
                                    throw CacheMiss()
                                PrintUtils.warnOnce(MimeTypedString.markdown("File $urlString not found, no delta from version $version will be generated${if (siteBaseURL != enclosureSite.baseURL) " for the old site" else ""}."))
                                throw CacheMiss()
                            } else {
                                throw UserError("Download failed for $urlString", e)
                            }
                        }

                        // Check the fingerprint. If it doesn't match, the hosted file isn't the version we expect
                        // and no delta can be made from it.
                        val actualFingerprint = downloaded.fingerprint()
                        if (actualFingerprint != expectedHash) {
                            PrintUtils.warnOnce(MimeTypedString.markdown("The contents of $urlString don't match the fingerprint, no delta from version $version will be generated for this site."))
                            throw CacheMiss()
                        }

                        // Only a verified download is moved into the cache directory.
                        shell.mv(downloaded, shell.div(it, fileName))
                    }.use { cacheHit ->
                        val archive = shell.div(cacheHit.directory, fileName)
                        verifyIsExistingFile(archive)
                        shell.unzip(archive, oldAppUnpacked)

                        val oldAppBundle = shell.ls(oldAppUnpacked).single { it.toString().endsWith(".app") }
                        // For fsname "app", old version "1.0.0" and new "1.1.0", this gives
                        // "app-1.0.0-1.1.0-mac-<cpu identifier>.delta" in the original working
                        // directory.
                        val deltaFile = shell.div(workDir, "$fsname-$version-$sparkleVersion-mac-${machine.cpu.identifier}.delta")
                        Logger.info { "Generating delta for $cacheKey ($version -> $sparkleVersion)" }
                        generator.createDelta(oldAppBundle, newAppUnpacked, deltaFile, shell.progressTracker, "Delta from $version to $sparkleVersion: ")
                        // Deltas are expected to be uploaded beside the appcast, so their URL
                        // resolves against the site base URL rather than the enclosure site.
                        val remoteDeltaURL = siteBaseURL.resolve(deltaFile.name)
                        deltas += AppCastRenderer.Delta(
                            remoteDeltaURL,
                            version,
                            deltaFile
                        )
                    }
                } catch (e: CacheMiss) {
                    // Any CacheMiss from download, 404 or fingerprint mismatch lands here, and the
                    // loop continues with the next older version.
                    Logger.warn { "Unable to retrieve app for delta generation ($cacheKey), skipping" }
                }
            }
        }
        return deltas
    }

    // GitHub "latest" download links are rewritten to point at the release for the given version.
    internal fun computeRealURL(url: URI, version: String): URI =
        if (url.host == "github.com" && "/latest/download/" in url.path)
            /**
             * For version "1.2.3", ".../releases/latest/download/app.zip" becomes
             * ".../releases/download/1.2.3/app.zip".
             */
            URI(url.toASCIIString().replace("/latest/download/", "/download/$version/"))
        else
            url

    /**
     * Only the "contents" subdirectory of the result tree is handed to consumers.
     */
    override fun getPathToGet(): Path {
        return result.resolve("contents")
    }

    override fun build(shell: Shell) {
        with(shell) {
            cd("contents") {
            }
        }
    }

    /**
     * Private marker thrown inside the cache loader and caught per version in computeDeltas.
     */
    private class CacheMiss : Exception()
}
