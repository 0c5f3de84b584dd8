package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import java.net.URI

class AppConfig(config: Config) {
    val fsname: String = config.getString("fsname")
    val displayName: String = config.getString("display-name")
    val version: String = config.getString("version")
    val revision = config.getInt("revision")
    val mac = if (config.hasPath("mac")) Mac(config.getConfig("mac")) else null

    class Mac(config: Config) {
        val deltas = config.getInt("deltas")
    }
}

/** Ends in a slash, so resolving a file name keeps the site's path. */
class DownloadSiteInfo(url: String) {
    val baseURL = URI(url.removeSuffix("/") + "/")
}
