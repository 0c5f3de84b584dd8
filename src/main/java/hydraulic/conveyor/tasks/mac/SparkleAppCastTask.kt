/*
 * Renders the appcast for one CPU. It uses the deltas, ZIP task, display name and Sparkle version
 * inherited from AbstractSparkleAppCastTask. Only build is defined here, and it writes under the
 * shell's current folder.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.*
import hydraulic.conveyor.mac.*
import hydraulic.conveyor.tasks.*
import hydraulic.shell.Shell
import kotlin.io.path.*

class SparkleAppCastTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    keys: MacKeys,
    machine: Machine,
    metadataTask: DownloadMetadataTask,
    oldMetadataTask: DownloadOldSiteMetadataTask?,
    unnotarized: UnnotarizedMacZipTask?,
    notarized: NotarizedMacZipTask?,
    siteConfig: DownloadSiteInfo?,
    enclosureSite: DownloadSiteInfo,
) : AbstractSparkleAppCastTask(build, appConfig, keys, machine, metadataTask, oldMetadataTask, unnotarized, notarized, siteConfig, enclosureSite) {
    // The config version verbatim, e.g. "2.0", shown as shortVersionString; sparkleVersion can
    // differ, as the tests find "2.0.0" there.
    private val shortVersion = appConfig.version

    override fun build(shell: Shell) {
        // Output goes to a contents subfolder, which cd creates; the shell's folder is restored
        // afterwards.
        shell.cd("contents") {
            val deltas = shell.computeDeltas()
            val zip = zipTask.result
            // The full ZIP's URL is its file name resolved under the enclosure site.
            val xml = AppCastRenderer.render(appDisplayName, sparkleVersion, shortVersion, enclosureSite.baseURL.resolve(zip.name), zip, deltas)
            // Named per CPU, e.g. appcast-amd64.rss, so one output folder can hold both CPUs.
            shell.path("appcast-${machine.cpu.identifier}.rss").writeText(xml)
        }
    }
}
