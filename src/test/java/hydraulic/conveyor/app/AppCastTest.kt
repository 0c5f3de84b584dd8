/*
 * End-to-end tests of appcast generation against a local HTTP server that serves a temp site
 * folder and records each requested file name. run writes a fresh new.zip, a metadata.properties
 * of known versions and an app.conf, then calls makeAppCasts and returns the amd64 appcast. The
 * tests check which old versions get deltas, the warnings PrintUtils keeps, and caching through
 * the request log. They also cover old-site output, link rewriting, and whether a delta rebuilds
 * the new tree.
 */
package hydraulic.conveyor.app

import com.sun.net.httpserver.HttpServer
import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.Machine
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.*
import hydraulic.conveyor.mac.*
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.mac.SparkleAppCastTask
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.fingerprint
import io.sigpipe.jbsdiff.Patch
import java.io.ByteArrayOutputStream
import java.net.*
import java.nio.file.Path
import java.util.zip.*
import kotlin.io.path.*
import kotlin.test.*

class AppCastTest {
    // Site, cache and output folders all live under this one temp folder.
    val dir = createTempDirectory()
    val site = dir.resolve("site").createDirectories()
    val requests = mutableListOf<String>()
    // Port 0 lets the system pick a free port, which url reads back.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            // drop(1) strips the leading slash so the path resolves inside site.
            val file = site.resolve(it.requestURI.path.drop(1))
            requests += file.name
            // broken.zip always answers 500; a length of -1 tells HttpServer no body follows.
            val code = if (file.name == "broken.zip") 500 else if (file.exists()) 200 else 404
            it.sendResponseHeaders(code, if (code == 200) file.fileSize() else -1)
            it.responseBody.use { out -> if (code == 200) out.write(file.readBytes()) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    /** Gives "name:fingerprint" for the metadata. */
    fun app(zip: Path, text: String): String {
        // Holds a single entry, My.app/a, whose bytes are text.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("My.app/a")); it.write(text.toByteArray()) }
        return "${zip.name}:${zip.fingerprint()}"
    }

    fun run(known: String, conf: String = ""): String {
        app(dir.resolve("new.zip"), "new")
        // Known versions are comma-separated version:file:fingerprint entries, here for mac-amd64
        // only.
        site.resolve("metadata.properties").writeText("mac-amd64.known-versions=$known")
        // Only mac.amd64 is enabled, with deltas = 9; conf is appended last, so its keys override
        // these.
        dir.resolve("app.conf").writeText("app { fsname = app, display-name = App, version = \"2.0\", revision = 0, machines = [mac.amd64]\n" +
            "site.base-url = \"$url\", mac { deltas = 9, amd64.zip = new.zip } }\n$conf")
        makeAppCasts(dir.resolve("app.conf"))
        return dir.resolve("output/appcast-amd64.rss").readText()
    }

    @Test
    fun appCastWithDeltasSkipsAndCache() {
        val bad = app(site.resolve("bad.zip"), "").substringBefore(":")
        // 1.0.1 and 1.0.2 are valid; missing.zip is never written and gives 404; bad.zip exists
        // but is listed with fingerprint 0; 2.0.0 names new.zip itself.
        val known = "1.0.1:${app(site.resolve("v1.zip"), "1")},1.0.2:${app(site.resolve("v2.zip"), "2")},1.0.3:missing.zip:0,1.0.4:$bad:0,2.0.0:new.zip:0"
        val rss = run(known)
        assertContains(rss, "<enclosure url=\"${url}new.zip\" length=\"${dir.resolve("new.zip").fileSize()}\"")
        // Delta files are named app-<from>-<to>-mac-amd64.delta and served from the site; config
        // version 2.0 appears as 2.0.0.
        assertContains(rss, "<enclosure url=\"${url}app-1.0.1-2.0.0-mac-amd64.delta\" sparkle:version=\"2.0.0\" sparkle:deltaFrom=\"1.0.1\"")
        assertTrue("deltaFrom=\"1.0.2\"" in rss && "1.0.3" !in rss && "1.0.4" !in rss)
        // aarch64 is not in app.machines, so no appcast is written for it.
        assertFalse(dir.resolve("output/appcast-aarch64.rss").exists())
        for (warning in listOf("missing.zip not found", "bad.zip don't match", "re-building"))
            assertTrue(PrintUtils.warned.any { warning in it }, warning)
        // With cache and config unchanged, a second run sends no HTTP request.
        requests.clear()
        run(known)
        assertEquals(listOf(), requests)
        // A new key rebuilds, with the good old ZIPs from the cache and only the newest delta.
        assertFalse("1.0.1" in run(known, "app.mac.deltas = 1"))
        // The 1.0.1 delta built by the first run is still the only one after the rebuild.
        assertEquals(1, dir.resolve(".cache").walk().count { it.name.startsWith("app-1.0.1") })
        // bad.zip and missing.zip are asked for again, so failed fetches are not cached.
        assertEquals(listOf("metadata.properties", "bad.zip", "missing.zip"), requests)
        requests.clear()
        // deltas = 0 drops the sparkle:deltas element and needs no download at all.
        assertFalse("deltas" in run(known, "app.mac.deltas = 0"))
        assertEquals(listOf(), requests)
    }

    @Test
    fun siteStatusesAndBlankEntries() {
        // The none path has no metadata.properties, so the 404 yields null instead of an error.
        assertNull(DownloadMetadataTask(DownloadSiteInfo("${url}none")).ignoringKnownCornerCases)
        // A 500 for a listed ZIP aborts the run with UserError.
        assertFailsWith<UserError> { run("1.0.1:broken.zip:0") }
        // An entry with a version but an empty file name fails with IllegalStateException.
        assertFailsWith<IllegalStateException> { run("1.0.1:") }
    }

    @Test
    fun oldSiteGetsItsOwnAppCast() {
        val old = site.resolve("old").createDirectories()
        // The old site lists 1.0.0 with a correct fingerprint and 1.0.1 with 0.
        old.resolve("metadata.properties").writeText("mac-amd64.known-versions=1.0.0:${app(old.resolve("v0.zip"), "0")},1.0.1:v1.zip:0")
        val rss = run("1.0.1:${app(site.resolve("v1.zip"), "1")}", "app.site.old-base-url = \"${url}old\"")
        // The main appcast draws only on the main site's metadata, so 1.0.0 is absent and v0.zip
        // raises no warning.
        assertTrue("deltaFrom=\"1.0.1\"" in rss && "1.0.0" !in rss && PrintUtils.warned.none { "v0.zip" in it })
        val oldRss = dir.resolve("output/old-site/appcast-amd64.rss").readText()
        // The old appcast's full ZIP still points at the main site, while its delta is served
        // under old/.
        assertContains(oldRss, "<enclosure url=\"${url}new.zip\"")
        assertContains(oldRss, "<enclosure url=\"${url}old/app-1.0.0-2.0.0-mac-amd64.delta\"")
    }

    @Test
    fun rewritesGitHubLatestLinks() {
        val site = DownloadSiteInfo(url)
        val config = AppConfig(ConfigFactory.parseString("fsname=a, display-name=a, version=1, revision=0"))
        // Built with no ZIP tasks, only to reach computeRealURL.
        val task = SparkleAppCastTask(ConveyorBuildContext(dir), config, MacKeys(), Machine(Machine.CPU.AMD64), DownloadMetadataTask(site), null, null, null, site, site)
        val link = URI("https://github.com/o/r/releases/latest/download/x.zip")
        // A releases/latest/download link is pinned to the given tag, x.zip under 1.2.
        assertEquals(URI("https://github.com/o/r/releases/download/1.2/x.zip"), task.computeRealURL(link, "1.2"))
    }

    @Test
    fun deltaTurnsOldBundleIntoNew() {
        val (old, new) = listOf("old", "new").map { dir.resolve(it) }
        // Covers a changed file, a removed one and an added one in a subfolder, each text repeated
        // 50 times.
        for ((file, text) in mapOf("old/changed" to "old ", "old/gone" to "x", "new/changed" to "new ", "new/sub/added" to "y"))
            dir.resolve(file).createParentDirectories().writeText(text.repeat(50))
        SparkleDeltaGenerator().createDelta(old, new, dir.resolve("delta"), {}, "")
        ZipInputStream(dir.resolve("delta").inputStream()).use { zip ->
            for (entry in generateSequence { zip.nextEntry }) {
                val bytes = zip.readBytes()
                // substringAfter strips the add/ or patch/ prefix; for removed it leaves the bare
                // name, which the else branch ignores.
                val file = old.resolve(entry.name.substringAfter("/"))
                // The removed entry has no slash, so it falls to else, which deletes each listed
                // path from old.
                when (entry.name.substringBefore("/")) {
                    "add" -> file.createParentDirectories().writeBytes(bytes)
                    "patch" -> file.writeBytes(ByteArrayOutputStream().also { Patch.patch(file.readBytes(), bytes, it) }.toByteArray())
                    else -> String(bytes).lines().forEach { old.resolve(it).deleteExisting() }
                }
            }
        }
        // walk yields files only, so the trees compare as sets of relative path and text.
        fun tree(root: Path) = root.walk().map { root.relativize(it) to it.readText() }.toSet()
        assertEquals(tree(new), tree(old))
    }
}
