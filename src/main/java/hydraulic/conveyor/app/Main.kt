/*
 * Command-line entry that writes Sparkle appcasts for Mac builds from one HOCON config file.
 * makeAppCasts reads the config and builds the metadata downloads once. Then, for each CPU, it
 * builds a SparkleAppCastTask per site and copies that task's output files into folders next to
 * the config. Config paths and the .cache and output folders are resolved against the config
 * file's folder. A UserError ends the run with its message and exit code 1; other exceptions
 * propagate.
 */
package hydraulic.conveyor.app

import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.*
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.*
import hydraulic.conveyor.tasks.mac.SparkleAppCastTask
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.*
import kotlin.system.exitProcess

class ConveyorBuildContext(val cacheDir: Path)

fun main(args: Array<String>) {
    try {
        // single() demands exactly one argument; any other count throws IllegalArgumentException,
        // which is not caught here.
        makeAppCasts(Path(args.single()))
    } catch (e: UserError) {
        System.err.println(e.message)
        exitProcess(1)
    }
}

fun makeAppCasts(configFile: Path) {
    val root = configFile.toAbsolutePath().parent
    val config = ConfigFactory.parseFile(configFile.toFile()).resolve()
    // One cache folder serves every CPU and both sites; createDirectories returns the path, so it
    // is passed straight on.
    val build = ConveyorBuildContext(root.resolve(".cache").createDirectories())
    val appConfig = AppConfig(config.getConfig("app"))
    val keys = MacKeys()
    val site = DownloadSiteInfo(config.getString("app.site.base-url"))
    // Only when app.site.old-base-url is set is a second appcast written, into output/old-site.
    val oldSite = if (config.hasPath("app.site.old-base-url")) DownloadSiteInfo(config.getString("app.site.old-base-url")) else null
    // These instances are shared by every task built below, so each lazy download runs at most
    // once per run.
    val metadata = DownloadMetadataTask(site)
    val oldMetadata = oldSite?.let(::DownloadOldSiteMetadataTask)
    for (cpu in Machine.CPU.values()) {
        val id = cpu.identifier
        // A CPU counts only if "mac.<id>" is listed in app.machines, e.g. "mac.amd64"; a disabled
        // CPU gets no ZIP tasks.
        val enabled = "mac.$id" in config.getStringList("app.machines")
        // Null when the CPU is disabled or the key is absent; app.mac.amd64.zip = new.zip gives
        // <config folder>/new.zip.
        fun zip(key: String) = "app.mac.$id.$key".takeIf { enabled && config.hasPath(it) }?.let { root.resolve(config.getString(it)) }
        val unnotarized = zip("zip")?.let(::UnnotarizedMacZipTask)
        val notarized = zip("notarized-zip")?.let(::NotarizedMacZipTask)
        fun write(siteConfig: DownloadSiteInfo, output: Path) {
            // The enclosure site is always the main site, so the old site's appcast still points
            // its full ZIP there; only siteConfig varies.
            val task = SparkleAppCastTask(build, appConfig, keys, Machine(cpu), metadata, oldMetadata, unnotarized, notarized, siteConfig, site)
            val unavailable = task.getTaskUnavailability()
            // An unavailable task is reported on stdout and skipped, so the other CPU and site
            // still run.
            if (unavailable != null) return println("Skipping the appcast for mac.$id: ${unavailable.reason}")
            // Each entry in the task's output folder is copied flat into the output folder,
            // overwriting any earlier copy.
            for (file in task.getPathToGet().listDirectoryEntries())
                println("Wrote " + file.copyTo(output.createDirectories().resolve(file.name), true))
        }
        write(site, root.resolve("output"))
        if (oldSite != null) write(oldSite, root.resolve("output/old-site"))
    }
}
