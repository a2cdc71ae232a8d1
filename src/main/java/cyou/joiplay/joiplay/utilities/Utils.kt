/*
 * Small shared helpers: a parsed version record, a strict read of a boolean setting, appending to
 * log.txt in the files directory, a zip validity check, and lateinit choice lists for game
 * options.
 */
package cyou.joiplay.joiplay.utilities

import android.content.Context
import java.io.File
import net.lingala.zip4j.ZipFile

data class Version(val number: Double, val type: VersionType)

enum class VersionType { Stable, Alpha, Beta, RC }

fun getBooleanSetting(settings: Map<String, String>, key: String, default: Boolean): Boolean =
    settings[key]?.toBooleanStrictOrNull() ?: default

/** Appends a line to the app's log file. */
fun logToFile(context: Context, message: String) {
    File(context.filesDir, "log.txt").appendText(message + "\n")
}

object ZipUtils {
    fun isValidZip(zip: ZipFile) = zip.isValidZipFile
}

/** The choice lists of the game options, filled by setup.OptionSetup.ensureInitialized(). */
object OptionChoices {
    /**
     * Reading a list before OptionSetup.ensureInitialized has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var windowSizes: List<String>
    lateinit var fontScales: List<String>
    lateinit var fastForwardSpeeds: List<String>
}
