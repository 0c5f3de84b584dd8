/*
 * assertNonBlank throws IllegalStateException "Blank value" on empty or whitespace-only text, else
 * returns it; verifyIsExistingFile raises UserError for a missing or non-regular path.
 */
package hydraulic.kotlin.utils

import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.isRegularFile

fun String.assertNonBlank() = also { check(it.isNotBlank()) { "Blank value" } }

fun verifyIsExistingFile(path: Path) {
    if (!path.isRegularFile()) throw UserError("$path is not a file")
}
