/*
 * Gathers launcher helpers for a game library: turning version strings into a comparable number
 * and release type, adding a zipped game, finding archive files in game folders, showing snackbars
 * and dialogs, and launching a game. Slow work is handed to coroutines on the IO, Main or Default
 * dispatcher. Their bodies live in helper functions such as addGameBlock, checkGameUpdatesBlock,
 * createShortcutBlock and updateGameDBBlock, while CoroutineErrorHandler or ShortcutErrorHandler
 * catch their failures. Values shared between a coroutine and its follow-up are passed in Ref
 * holders, not fields. startGame picks settings, chooses a target activity in a plugin package
 * from the game type, and sends the game and settings as JSON extras.
 */
package cyou.joiplay.joiplay.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.core.graphics.drawable.IconCompat
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar

import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.CoroutineErrorHandler
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.activities.ShortcutActivity
import cyou.joiplay.joiplay.adapters.ShortcutErrorHandler
import cyou.joiplay.joiplay.models.SettingsFactory

import gametypes.GameTypeNames

import java.io.File
import java.net.URL
import java.util.Locale

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import kotlin.jvm.internal.Ref

import net.lingala.zip4j.ZipFile

object LauncherUtils {
    /**
     * Reduces a free-form version string to a Version made of one double and a VersionType; null
     * or blank input gives 0.0 Stable.
     */
    fun parseVersion(version: String?): Version {
        if (version.isNullOrBlank()) {
            return Version(0.0, VersionType.Stable)
        }

        // Commas become dots so "1,2" reads as "1.2", and lowercasing lets the type checks below
        // match "Beta" or "BETA".
        val ver = version.lowercase().replace(',', '.')
        // Keeps only digits and dots, so "v1.2.3-beta" becomes "1.2.3".
        val verStr = ver.replace(Regex("[^0-9.]"), "")
        var verNum = 0.0

        // Branch order matters: whole words are tested first, then any single 'a' or 'b' anywhere
        // in the string, and "rc" only after those. So "1.0rc" is RC, "1.0b" is Beta and "1.0rcb"
        // is Beta.
        val verType = when {
            ver.contains("alpha") -> VersionType.Alpha
            ver.contains("beta") -> VersionType.Beta
            ver.contains('a') -> VersionType.Alpha
            ver.contains('b') -> VersionType.Beta
            ver.contains("rc") -> VersionType.RC
            else -> VersionType.Stable
        }

        try {
            // Only the first dot is kept and the remaining parts are joined as the fraction, so
            // "1.2.3" becomes 1.23 and "1.10.2" becomes 1.102.
            val verSplit = if (verStr.contains('.')) {
                val verNumList = verStr.split('.').toMutableList()
                val verMainNumStr = verNumList.removeAt(0)
                val verMainNumSubStr = verNumList.joinToString("")
                "$verMainNumStr.$verMainNumSubStr"
            } else {
                verStr
            }

            verNum = verSplit.toDouble()
        } catch (e: Exception) {}

        return Version(verNum, verType)
    }

    /**
     * Checks the zip and, if it is valid, runs addGameBlock on the main dispatcher; otherwise it
     * shows a corrupted-file snackbar. The invalid branch casts context to MainActivity, and any
     * exception thrown here is logged to logcat and to a file instead of reaching the caller.
     */
    fun addGame(context: Context, view: RecyclerView, gamezip: ZipFile, callback: () -> Unit) {
        try {
            // JoiPlay.appContext must already be set; the non-null assertion throws otherwise.
            val c = JoiPlay.appContext!!
            Log.d("JoiPlay", "Launcher : Adding ${gamezip.file.name} to launcher.")
            CoroutineScope(Dispatchers.IO).launch(CoroutineErrorHandler(12)) {
                logToFile(c, "Launcher : Adding ${gamezip.file.name} to launcher.")
            }
            // With zip4j's run-in-thread mode on, later zip operations on this file run on a
            // background thread instead of blocking the caller.
            gamezip.isRunInThread = true
            // Both flags start false and are handed to addGameBlock, so it and its dialog
            // callbacks can share and update them.
            val gameAdded = Ref.BooleanRef()
            val dialogDone = Ref.BooleanRef()
            if (ZipUtils.isValidZip(gamezip)) {
                CoroutineScope(Dispatchers.Main).launch(CoroutineErrorHandler(9)) {
                    addGameBlock(
                        context,
                        gamezip,
                        view,
                        dialogDone,
                        gameAdded,
                        callback,
                    )
                }
            } else {
                val rootView = (context as MainActivity).window.decorView
                showSnackbar(context, rootView, R.string.file_corrupted)
            }
        } catch (e: Exception) {
            val c = JoiPlay.appContext!!
            Log.d("JoiPlay", "Launcher : ${Log.getStackTraceString(e)}")
            CoroutineScope(Dispatchers.IO).launch(CoroutineErrorHandler(12)) {
                logToFile(c, "Launcher : ${Log.getStackTraceString(e)}")
            }
        }
    }

    /**
     * Builds a locale from the system language code alone, dropping any country part, makes it the
     * JVM default and applies it to the activity's base context resources.
     */
    fun updateLocale(context: Activity) {
        val locale = Locale(Resources.getSystem().configuration.locale.language)
        val config = Configuration(context.resources.configuration)

        Locale.setDefault(locale)
        config.setLocale(locale)
        context.baseContext.resources.updateConfiguration(config, context.baseContext.resources.displayMetrics)
    }

    /**
     * Returns at once; checkGameUpdatesBlock runs on the IO dispatcher and nothing is reported
     * back to the caller.
     */
    fun checkGameUpdates(context: Context) {
        CoroutineScope(Dispatchers.IO).launch(CoroutineErrorHandler(10)) {
            checkGameUpdatesBlock(context)
        }
    }

    /**
     * Builds a ShortcutActivity intent carrying the game id, creates the icon on the Default
     * dispatcher, then finishes in createShortcutDone once that job ends.
     */
    fun createShortcut(context: Context, game: Game) {
        val shortcutIntent = Intent(context, ShortcutActivity::class.java)
        shortcutIntent.action = Intent.ACTION_MAIN
        shortcutIntent.putExtra("id", game.id)

        // The coroutine stores the icon here so that the completion handler can read it after the
        // job ends.
        val icon = Ref.ObjectRef<IconCompat>()

        val job =
            CoroutineScope(Dispatchers.Default).launch(
                ShortcutErrorHandler(
                    context,
                    game,
                    shortcutIntent,
                ),
            ) {
                createShortcutBlock(icon, game, context)
            }

        // invokeOnCompletion fires on success and on failure alike, so createShortcutDone must
        // cope with the icon never being set.
        job.invokeOnCompletion(
            createShortcutDone(
                context,
                game,
                icon,
                shortcutIntent,
            ),
        )
    }

    /**
     * Checks the folder and three fixed subfolders in that order, without recursion, and returns
     * the first file whose extension is "asar" in any case. Folders that are missing or unreadable
     * make listFiles return null and are skipped, and null is returned if nothing matches.
     */
    fun findAsarFile(directory: File): File? {
        val directoryPath = directory.absolutePath
        val potentialPaths =
            arrayOf(
                directoryPath,
                "$directoryPath/resources",
                "$directoryPath/www",
                "$directoryPath/www/resources",
            )

        for (path in potentialPaths) {
            val files = File(path).listFiles()

            if (files != null) {
                for (file in files) {
                    if (file.extension.lowercase(Locale.getDefault()) == "asar") {
                        return file
                    }
                }
            }
        }

        return null
    }

    /**
     * Looks only in the given folder, not its subfolders, and returns the first rgss2a, rgss3a or
     * rgssad file found, or null.
     */
    fun findRgssArchive(path: File): File? {
        val files = path.listFiles()

        if (files != null) {
            for (file in files) {
                val extension = file.extension.lowercase(Locale.getDefault())
                if (extension == "rgss2a" || extension == "rgss3a" || extension == "rgssad") {
                    return file
                }
            }
        }

        return null
    }

    /**
     * Keeps only ASCII letters and digits, so "Café 2!" becomes "Caf2". If nothing is left, for
     * example with a title in a non-Latin script, it returns random lowercase letters as long as
     * the title, which differ on each call; an empty title gives "".
     */
    fun sanitizeTitle(title: String): String {
        val fileName = title.replace(Regex("[^A-Za-z0-9]"), "")
        if (fileName.isBlank()) {
            val letters = 'a'..'z'
            val random = Random(System.currentTimeMillis())
            return title.map { letters.random(random) }
                .joinToString("")
        }
        return fileName
    }

    /**
     * Copies the values of the stored game map into a new list. On any failure it logs and returns
     * an empty list instead of throwing.
     */
    fun getGameList(): ArrayList<Game> {
        val games = ArrayList<Game>()
        try {
            val storage = JoiPlay.getGameMap()

            for (game in storage.map) {
                games.add(game.value)
            }
        } catch (e: Exception) {
            val c = JoiPlay.appContext!!
            Log.d("JoiPlay", "Could not get game list.")
            CoroutineScope(Dispatchers.IO).launch(CoroutineErrorHandler(12)) {
                logToFile(c, "Could not get game list.")
            }
            return ArrayList()
        }
        return games
    }

    /**
     * Does the same work on the Default dispatcher for suspending callers.
     */
    suspend fun getGameListAsync(): ArrayList<Game> =
        withContext(Dispatchers.Default) {
            getGameList()
        }

    /**
     * Reads the "contentFilter" app setting and treats it as false when it is absent.
     */
    fun isContentFilterEnabled(): Boolean {
        val preferences = JoiPlay.getSettings().app
        return getBooleanSetting(preferences, "contentFilter", false)
    }

    /**
     * A folder that does not exist gives false. With fewer than two external files dirs, or on
     * Android 11 and later, it returns true without looking at the path.
     */
    fun isExternalStoragePath(folder: File): Boolean {
        var status = true

        if (!folder.exists()) {
            return false
        }

        val c = JoiPlay.appContext!!
        if (c.getExternalFilesDirs("").size < 2) {
            return status
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return status
        }

        // Kotlin's `or` does not short-circuit, so all three path tests run. The result is true if
        // the path starts with /sdcard, contains /storage/emulated/, or contains the app package
        // name.
        status = folder.absolutePath.startsWith("/sdcard") or
            folder.absolutePath.contains("/storage/emulated/") or
            folder.absolutePath.contains("cyou.joiplay.joiplay")

        return status
    }

    /**
     * Yes runs rgssaExtractClick with the archive and No runs rgssaCancelClick; both get the
     * dialog so they can act on it.
     */
    fun showRGSSAExtractDialog(rgssFile: File, context: Context) {
        val dialog =
            MaterialDialog(
                context,
            )
        dialog.positiveButton(
            R.string.yes,
            click =
                rgssaExtractClick(
                    dialog,
                    context,
                    rgssFile,
                ),
        )
        dialog.message(
            R.string.game_contains_rgssa,
            null,
            null,
        )
        dialog.negativeButton(R.string.no, click = rgssaCancelClick(dialog))
        dialog.show()
    }

    fun showSnackbar(
        context: Context,
        view: View,
        res: Int,
    ) {
        // The snackbar takes its background and text colors from the theme attributes
        // youSecondaryColor and youOnSecondaryColor, resolved through references.
        val snackbar = Snackbar.make(view, res, Snackbar.LENGTH_LONG)

        val snackbarView = snackbar.view
        val backgroundColor = TypedValue()
        context.theme.resolveAttribute(R.attr.youSecondaryColor, backgroundColor, true)
        snackbarView.setBackgroundColor(backgroundColor.data)

        // snackbar_text is the Material library's message view inside the snackbar layout.
        val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        val textColor = TypedValue()
        context.theme.resolveAttribute(R.attr.youOnSecondaryColor, textColor, true)
        textView.setTextColor(textColor.data)

        snackbar.show()
    }

    fun showPluginNeededMessage(
        context: Context,
        type: String,
    ) {
        val link = "https://launcher.example"
        // RPG Maker types and "renpy" name their plugin directly; any other type is shown by its
        // display name from GameTypeNames.
        val message: String =
            when (type) {
                "rpgmxp", "mkxp-z", "rpgmvx", "rpgmvxace" -> context.getString(R.string.plugin_needed, "RPG Maker Plugin")

                "renpy" -> context.getString(R.string.plugin_needed, "Ren'Py Plugin")

                else -> {
                    val formattedType = GameTypeNames.displayName(type)

                    context.getString(R.string.plugin_needed_unknown, formattedType)
                }
            }

        // Posting to the main looper lets this be called from background coroutines, since dialogs
        // must be built on the UI thread.
        Handler(Looper.getMainLooper()).post(Runnable {
            val dialog = MaterialDialog(context)
            dialog.message(text = message)

            // The link itself is the button label. Tapping it opens a second dialog, and only its
            // Yes button opens the browser with ACTION_VIEW.
            dialog.positiveButton(text = link, click = {
                MaterialDialog(context).title(R.string.open_website_prompt)
                    .message(text = context.getString(R.string.open_url, link))
                    .positiveButton(R.string.yes, click = { _ ->
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        context.startActivity(browserIntent)
                    }).negativeButton(R.string.cancel).show()
            })

            dialog.show()
        })
    }

    /**
     * Passes the fixed archive URL and games.zip in the app's private files dir to
     * updateGameDBBlock on the IO dispatcher; it returns before that work finishes.
     */
    fun updateGameDB(context: Context) {
        val url =
            URL("https://launcher.example/games/games.zip")

        val file = File(context.filesDir.absolutePath + "/games.zip")

        CoroutineScope(Dispatchers.IO).launch(CoroutineErrorHandler(11)) {
            updateGameDBBlock(
                url,
                file,
            )
        }
    }

    suspend fun startGame(
        context: Context,
        game: Game,
        extras: Bundle? = null,
        flags: Int? = null,
    ) {
        // Falls back to the sanitized title when the id is blank.
        val path = game.id.ifBlank { sanitizeTitle(game.title) }

        when (game.type) {
            "rpgmvxace", "rpgmvx", "rpgmxp", "renpy" -> {}
        }

        // Uses the game's own settings when SettingsFactory.load returns them, otherwise the
        // global settings; the chosen object is what gets sent to the plugin.
        val settings = SettingsFactory.load(game) ?: JoiPlay.getSettings()

        val preloadScripts = ArrayList<String>()
        val postloadScripts = ArrayList<String>()

        getBooleanSetting(settings.app, "cheats", true)

        // Each enabled flag appends a script name, so the list order follows these checks. All
        // default to on except pokeinput.
        if (getBooleanSetting(settings.essentials, "pokefix", true)) {
            postloadScripts.add("pokefix.rb")
        }

        if (getBooleanSetting(settings.essentials, "inorifix", true)) {
            postloadScripts.add("inoritilemapfix.rb")
        }

        if (getBooleanSetting(settings.essentials, "pokeinput", false)) {
            postloadScripts.add("pokeinput.rb")
        }

        if (getBooleanSetting(settings.essentials, "disableautotiles", true)) {
            postloadScripts.add("disableautotiles.rb")
        }

        val intent = Intent()

        // Matching below mostly uses contains, so the chain's order decides ties. "legacyrenpy" is
        // matched exactly before any contains test runs.
        if (game.type == "renpy" || game.type == "renpy7" || game.type == "renpy8") {
            intent.setClassName("cyou.joiplay.renpy", "cyou.joiplay.renpy.PermissionActivity")
        } else if (game.type == "legacyrenpy") {
            var isPluginInstalled = false

            try {
                // getApplicationInfo throws when the legacy plugin is not installed, and the
                // launch then falls back to the main Ren'Py plugin.
                context.packageManager.getApplicationInfo("cyou.joiplay.renpy.legacy", 0)

                isPluginInstalled = true
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (isPluginInstalled) {
                intent.setClassName(
                    "cyou.joiplay.renpy.legacy",
                    "cyou.joiplay.renpy.legacy.PermissionActivity",
                )
            } else {
                intent.setClassName("cyou.joiplay.renpy", "cyou.joiplay.renpy.PermissionActivity")
            }
        } else if (game.type.contains("rpgmxp")) {
            intent.setClassName("cyou.joiplay.rpgm", "cyou.joiplay.rpgm.PermissionActivity")
        } else if (game.type.contains("mkxp-z")) {
            intent.setClassName("cyou.joiplay.rpgm", "cyou.joiplay.rpgm.PermissionActivity")
        } else if (game.type.contains("rpgmvxace")) {
            intent.setClassName("cyou.joiplay.rpgm", "cyou.joiplay.rpgm.PermissionActivity")
        } else if (game.type.contains("rpgmvx")) {
            intent.setClassName("cyou.joiplay.rpgm", "cyou.joiplay.rpgm.PermissionActivity")
        } else if (game.type.contains("rpgmm") || game.type.contains("html") || game.type.contains("construct") || game.type.contains("twine")) {
            // A ".crosswalk" marker file in the game folder selects the alternate web activity.
            val isCrosswalk = File("${game.folder}/.crosswalk").exists()
            if (isCrosswalk) {
                intent.setClassName(
                    "cyou.joiplay.wyplzs",
                    "com.joiplay.joiplay.crosswalk.MainActivity",
                )
            } else {
                intent.setClassName(
                    "cyou.joiplay.wyplzs",
                    "cyou.joiplay.joiplay.html.HTMLActivity",
                )
            }
        } else if (game.type.contains("tyrano")) {
            intent.setClassName(
                "cyou.joiplay.wyplzs",
                "cyou.joiplay.joiplay.html.TyranoActivity",
            )
        } else if (game.type.contains("flash")) {
            intent.setClassName("cyou.joiplay.ruffle", "cyou.joiplay.ruffle.PermissionActivity")
        } else if (game.type.contains("artemis")) {
            intent.setClassName("cyou.joiplay.artemis", "cyou.joiplay.artemis.PermissionActivity")
        } else if (game.type.contains("kirikiri2")) {
            intent.setClassName("cyou.joiplay.kirikiri2", "cyou.joiplay.kirikiri2.PermissionActivity")
        } else if (game.type.contains("nscripter")) {
            intent.setClassName("cyou.joiplay.nscripter", "cyou.joiplay.nscripter.PermissionActivity")
        } else {
            // Any other type is turned into a class name, so type "foo" targets
            // cyou.joiplay.foo.MainActivity.
            intent.setClassName("cyou.joiplay.wyplzs", "cyou.joiplay.${game.type}.MainActivity")
        }

        // NEW_TASK is needed because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        intent.putStringArrayListExtra("preloadScripts", preloadScripts)
        intent.putStringArrayListExtra("postloadScripts", postloadScripts)
        intent.putExtra("game", Json.encodeToString(Game.serializer(), game))
        intent.putExtra("settings", Json.encodeToString(Settings.serializer(), settings))

        // Caller extras are added last, so any key that matches one set above, such as "game",
        // replaces it.
        if (extras != null) {
            intent.putExtras(extras)
        }

        // Setting flags replaces all flags, including the NEW_TASK added above.
        if (flags != null) {
            intent.flags = flags
        }

        // If the target package or activity is missing, startActivity throws
        // ActivityNotFoundException to the caller.
        context.startActivity(intent)
    }
}
