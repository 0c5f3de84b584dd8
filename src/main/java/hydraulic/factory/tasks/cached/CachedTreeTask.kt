package hydraulic.factory.tasks.cached

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.sha256
import java.nio.file.Path
import kotlin.io.path.*

/** Output is rebuilt only when the class, version or cache key changes. */
abstract class CachedTreeTask(private val context: ConveyorBuildContext, private val version: Int) : BuildTask {
    abstract fun getCacheKey(): String

    abstract fun build(shell: Shell)

    open fun getPathToGet(): Path = result

    val result: Path by lazy {
        cacheGet("${javaClass.name}\n$version\n${getCacheKey()}") { build(Shell(it)) }.directory
    }

    /** The folder is filled under a temporary name, so a fill that throws never counts as cached. */
    fun cacheGet(key: String, fill: (Path) -> Unit): CacheHit {
        val dir = context.cacheDir.resolve(sha256(key.toByteArray()))
        if (!dir.exists()) {
            val tmp = createTempDirectory(context.cacheDir)
            try {
                fill(tmp)
            } catch (e: Exception) {
                tmp.toFile().deleteRecursively()
                throw e
            }
            tmp.moveTo(dir)
        }
        return CacheHit(dir)
    }

    class CacheHit(val directory: Path) : AutoCloseable {
        override fun close() {}
    }
}
