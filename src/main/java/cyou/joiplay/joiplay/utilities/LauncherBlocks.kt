/*
 * Adds a game from a zip, extracts RGSS archives, makes pinned shortcuts, downloads the game
 * database and checks stored games against it. Flags and icons go back to callers through Ref
 * holders and lambdas. Game records are read and written whole through JoiPlay's games.json.
 */
package cyou.joiplay.joiplay.utilities

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.activities.CoroutineErrorHandler
import cyou.joiplay.joiplay.html.HtmlLoader
import cyou.joiplay.joiplay.services.UpdateService
import java.io.File
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.progress.ProgressMonitor

// The bodies of LauncherUtils' background jobs and dialog buttons.

/** Extracts the game zip under the app's games folder, then stores the game and calls back. */
suspend fun addGameBlock(
    context: Context,
    gamezip: ZipFile,
    view: RecyclerView,
    dialogDone: Ref.BooleanRef,
    gameAdded: Ref.BooleanRef,
    callback: () -> Unit,
) {
    // The zip's file name without its extension is the title, and sanitizeTitle turns it into the
    // id. For example, a zip named MyGame gives the folder games/<that id>.
    val title = gamezip.file.nameWithoutExtension
    val id = LauncherUtils.sanitizeTitle(title)
    val folder = File(context.filesDir, "games/$id")
    // The zip runs in its own thread: wait until its progress monitor is done.
    gamezip.extractAll(folder.absolutePath)
    // Polling every 20 ms suspends instead of blocking, so the coroutine's thread stays free
    // between checks.
    while (gamezip.progressMonitor.state == ProgressMonitor.State.BUSY) {
        delay(20)
    }
    // An error that the monitor recorded is rethrown here, which ends the block before any game is
    // stored.
    gamezip.progressMonitor.exception?.let { throw it }
    // This is set once extraction has succeeded and before the type is detected, so it is true
    // even when detection fails next.
    dialogDone.element = true

    val archive = LauncherUtils.findRgssArchive(folder)
    // The archive's extension chooses the type regardless of case; for example, Game.RGSS3A gives
    // rpgmvxace. With no archive, an index.html makes the type html. Otherwise error throws
    // IllegalStateException and nothing is stored.
    val type = when (archive?.extension?.lowercase()) {
        "rgssad" -> "rpgmxp"
        "rgss2a" -> "rpgmvx"
        "rgss3a" -> "rpgmvxace"
        else -> if (HtmlLoader.findIndex(folder) != null) "html" else error("No game of a known type in $title")
    }
    val games = JoiPlay.getGameMap()
    // The whole map is reread and rewritten. A game with the same id replaces the earlier entry
    // and keeps its place in the map. version and icon stay at their empty defaults.
    games.map[id] = Game(id = id, title = title, type = type, folder = folder.absolutePath)
    JoiPlay.saveGameMap(games)
    gameAdded.element = true
    // Changing the adapter touches the view, so this part expects to run on the main thread.
    view.adapter?.notifyDataSetChanged()
    callback()
    // A found archive means the game's files are still packed, so the dialog offers to unpack them
    // once the game is stored.
    if (archive != null) {
        LauncherUtils.showRGSSAExtractDialog(archive, context)
    }
}

/** Extracts the RGSS archive's files beside it, then closes the dialog. */
fun rgssaExtractClick(dialog: MaterialDialog, context: Context, file: File): (MaterialDialog) -> Unit = {
    CoroutineScope(Dispatchers.IO).launch(CoroutineErrorHandler(14)) {
        // Files are written beside the archive, so its folder gets the unpacked tree.
        val count = RgssArchive.extract(file, file.parentFile!!)
        logToFile(context, "Launcher : Extracted $count files from ${file.name}.")
        withContext(Dispatchers.Main) { dialog.dismiss() }
    }
}

fun rgssaCancelClick(dialog: MaterialDialog): (MaterialDialog) -> Unit = { dialog.dismiss() }

/** Reads the game's icon file; the icon stays unset when it can't be read. */
@Suppress("UNUSED_PARAMETER")
fun createShortcutBlock(icon: Ref.ObjectRef<IconCompat>, game: Game, context: Context) {
    // decodeFile gives null for a missing or unreadable file, which leaves element as it was.
    BitmapFactory.decodeFile(game.icon)?.let { icon.element = IconCompat.createWithBitmap(it) }
}

/** Once the icon is read, or could not be, asks for a pinned shortcut that starts the game. */
fun createShortcutDone(context: Context, game: Game, icon: Ref.ObjectRef<IconCompat>, intent: Intent): (Throwable?) -> Unit = {
    val shortcut = ShortcutInfoCompat.Builder(context, game.id).setShortLabel(game.title).setIntent(intent)
    icon.element?.let { shortcut.setIcon(it) }
    ShortcutManagerCompat.requestPinShortcut(context, shortcut.build(), null)
}

fun updateGameDBBlock(url: URL, file: File) {
    // Streams the URL's body into the file and replaces the file's old contents. Both streams
    // close even if the copy throws.
    url.openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
}

/** Hands the stored games that the game database has newer versions of to UpdateService. */
fun checkGameUpdatesBlock(context: Context) {
    val database = ZipFile(File(context.filesDir, "games.zip"))
    // The first non-directory entry holds the list. first throws NoSuchElementException when the
    // zip has no such entry.
    val entry = database.fileHeaders.first { !it.isDirectory }
    val list = ListSerializer(UpdateService.Update.serializer())
    // The entry is read whole and decoded as a JSON array of id and version pairs.
    val latest = database.getInputStream(entry).use { JoiPlay.json.decodeFromString(list, it.readBytes().decodeToString()) }
    val games = JoiPlay.getGameMap().map
    // An update counts only for a game that is stored and only when its parsed number is higher.
    // Version.type is not compared, so a change of type alone is no update.
    val updates = latest.filter { update ->
        val game = games[update.id]
        game != null && LauncherUtils.parseVersion(update.version).number > LauncherUtils.parseVersion(game.version).number
    }
    if (updates.isNotEmpty()) {
        // The service gets only the filtered list, encoded again as JSON, and is not started when
        // nothing is newer.
        context.startService(Intent(context, UpdateService::class.java).putExtra("updates", JoiPlay.json.encodeToString(list, updates)))
    }
}
