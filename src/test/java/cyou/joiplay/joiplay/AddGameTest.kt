/*
 * Robolectric tests for adding a zipped game and extracting its RGSS archive. Each test builds
 * MainActivity, writes its inputs into the activity's files directory, calls LauncherUtils, then
 * checks the files, game list or UI that result. Part of the work runs off the main thread, so
 * waitFor polls a condition in real time while advancing the paused main looper. answer clicks a
 * button on the newest MaterialDialog once posted messages have run. archive writes the test
 * archives from entries, in the version 1 layout or in the indexed layout used for every other
 * version.
 */
package cyou.joiplay.joiplay

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.utilities.LauncherUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import net.lingala.zip4j.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AddGameTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly set-up
     * activity, and files is that activity's files directory.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val files = activity.filesDir
    /**
     * Names keep the backslashes stored inside the archive, and the first test turns them into
     * slashes to find the extracted files.
     */
    private val entries = mapOf("Data\\Scripts.rxdata" to "scripts".toByteArray(), "Graphics\\title.png" to ByteArray(9) { it.toByte() })

    @Test
    fun gameZipIsExtractedStoredAndItsArchiveExtractedOnYes() {
        val source = File(files, "src").apply { mkdirs() }
        File(source, "Game.rgss3a").writeBytes(archive(3))
        // The archive is written to a src folder first and added from there, so the zip holds
        // Game.rgss3a at its root.
        val zip = ZipFile(File(files, "My Game.zip")).apply { source.listFiles()!!.forEach { addFile(it) } }
        var added = false
        // The callback only flips added, and waitFor lets the background add finish before the
        // game list is read.
        LauncherUtils.addGame(activity, RecyclerView(activity), zip) { added = true }
        waitFor { added }
        val folder = File(files, "games/MyGame")
        // The id and folder drop the space from the zip's name, the title keeps it, and an .rgss3a
        // archive is expected to give type rpgmvxace.
        assertEquals(listOf(Game("MyGame", "My Game", "rpgmvxace", folder.path)), LauncherUtils.getGameList())
        // Adding leaves an extract prompt open, and yes starts extraction into the game folder.
        answer(WhichButton.POSITIVE)
        waitFor { File(folder, "Graphics/title.png").exists() }
        entries.forEach { (name, data) -> assertEquals(data.toList(), File(folder, name.replace('\\', '/')).readBytes().toList()) }
    }

    @Test
    fun archiveOfVersionOneIsExtractedOnlyOnYes() {
        val file = File(files, "Game.rgssad").apply { writeBytes(archive(1)) }
        LauncherUtils.showRGSSAExtractDialog(file, activity)
        answer(WhichButton.NEGATIVE)
        // No must extract nothing, so no Data folder appears beside the archive.
        assertFalse(File(files, "Data").exists())
        // The same file is offered again, and this time yes extracts into the archive's own
        // folder.
        LauncherUtils.showRGSSAExtractDialog(file, activity)
        answer(WhichButton.POSITIVE)
        waitFor { File(files, "Graphics/title.png").exists() }
        assertEquals("scripts", File(files, "Data/Scripts.rxdata").readText())
    }

    @Test
    fun corruptZipShowsTheFileCorruptedSnackbar() {
        val zip = ZipFile(File(files, "broken.zip").apply { writeText("not a zip") })
        // The callback throws if it ever runs, so an unreadable zip must not reach it. One idle
        // pass is enough for the snackbar to appear.
        LauncherUtils.addGame(activity, RecyclerView(activity), zip) { error("called back") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.file_corrupted), activity.findViewById<TextView>(R.id.snackbar_text).text)
    }

    private fun answer(button: WhichButton) {
        // Runs posted main-thread work, so the dialog has been shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getActionButton(button).performClick()
        // Waiting for dismissal means the click's handler has run before the caller goes on.
        waitFor { !dialog.isShowing }
    }

    private fun waitFor(done: () -> Boolean) {
        // At most 500 rounds of a 10 ms real sleep plus 50 ms of looper time, about five seconds
        // of wall time, before the test fails.
        repeat(500) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        error("timed out")
    }

    /** Writes [entries] as an RGSS archive of the given format version. */
    private fun archive(version: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Writes one little-endian 32-bit value, e.g. 85 as the bytes 85, 0, 0, 0.
        fun int32(value: Int) = out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array())
        // Int arithmetic wraps on overflow; the version 1 seed is already negative after toInt.
        fun next(key: Int) = key * 7 + 3
        fun mask(data: ByteArray, start: Int): ByteArray {
            var key = start
            // XORs byte i with byte i % 4 of the key, lowest byte first, and steps the key every
            // four bytes: bytes 0 to 3 use start and bytes 4 to 7 use next(start). Only the low 8
            // bits survive toByte.
            return ByteArray(data.size) { i ->
                if (i > 0 && i % 4 == 0) key = next(key)
                (data[i].toInt() xor (key ushr 8 * (i % 4))).toByte()
            }
        }
        // Eight header bytes: RGSSAD, a zero byte, then the version as one byte.
        out.write("RGSSAD\u0000".toByteArray() + version.toByte())
        if (version == 1) {
            // One key rolls through the whole file. Each length or size is XORed with the key and
            // then steps it, each name character steps it once more, and the data is masked from
            // the key reached after its size.
            var key = 0xDEADCAFE.toInt()
            for ((name, data) in entries) {
                int32(name.length xor key)
                key = next(key)
                name.forEach { out.write(it.code xor key); key = next(key) }
                int32(data.size xor key)
                key = next(key)
                out.write(mask(data, key))
            }
        } else {
            // Any other version writes 5 here, giving the fixed key 5 * 9 + 3 = 48 for the whole
            // entry table.
            int32(5)
            val key = 5 * 9 + 3
            // Data begins after 12 header bytes, 16 bytes plus the name for each entry, and a
            // 4-byte terminator: 12 + (16 + 19) + (16 + 18) + 4 = 85. The offsets are therefore
            // 85, 92 (after the 7 script bytes) and 101.
            val offsets = entries.values.runningFold(12 + entries.keys.sumOf { 16 + it.length } + 4) { at, data -> at + data.size }
            // Each entry writes its offset, size, own key (offset + 77) and name length, all XORed
            // with 48.
            entries.entries.forEachIndexed { n, (name, data) ->
                listOf(offsets[n], data.size, offsets[n] + 77, name.length).forEach { int32(it xor key) }
                // Name characters are masked with the fixed key, one key byte per character in
                // turn, without stepping it.
                name.forEachIndexed { i, c -> out.write(c.code xor (key ushr 8 * (i % 4))) }
            }
            // The terminator is the key itself, so XORing it with 48 gives 0.
            int32(key)
            // Each entry's data is masked from its own key; the script bytes start from 85 + 77 =
            // 162.
            entries.values.forEachIndexed { n, data -> out.write(mask(data, offsets[n] + 77)) }
        }
        return out.toByteArray()
    }
}
