/*
 * Robolectric tests of LauncherUtils against the application's files directory. They cover which
 * activity each engine type starts and what the start intent carries, how stored games and
 * settings are read, and the parsing and naming helpers. They also check the snackbar's colours
 * and the plugin-needed dialogs. started runs the suspend startGame to completion and takes the
 * intent it recorded, so each call checks exactly one start.
 */
package cyou.joiplay.joiplay

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.Version
import cyou.joiplay.joiplay.utilities.VersionType
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LauncherUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val files = app.filesDir

    /**
     * runBlocking waits for the suspend call. nextStartedActivity removes the intent it returns,
     * so the next call sees only the next start.
     */
    private fun started(game: Game, extras: Bundle? = null, flags: Int? = null): Intent {
        runBlocking { LauncherUtils.startGame(app, game, extras, flags) }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun startGameRoutesEachEngineTypeToItsActivity() {
        val routes = mapOf(
            "renpy8" to "cyou.joiplay.renpy.PermissionActivity",
            "legacyrenpy" to "cyou.joiplay.renpy.PermissionActivity",
            "mkxp-z" to "cyou.joiplay.rpgm.PermissionActivity",
            "rpgmvxace" to "cyou.joiplay.rpgm.PermissionActivity",
            "rpgmmv" to "cyou.joiplay.joiplay.html.HTMLActivity",
            "twine" to "cyou.joiplay.joiplay.html.HTMLActivity",
            "tyrano" to "cyou.joiplay.joiplay.html.TyranoActivity",
            "flash" to "cyou.joiplay.ruffle.PermissionActivity",
            "kirikiri2" to "cyou.joiplay.kirikiri2.PermissionActivity",
            "nscripter" to "cyou.joiplay.nscripter.PermissionActivity",
            "artemis" to "cyou.joiplay.artemis.PermissionActivity",
            "pixel" to "cyou.joiplay.pixel.MainActivity",
        )
        // The type is the assertion message, so a failure names the engine that was routed
        // wrongly.
        routes.forEach { (type, activity) -> assertEquals(type, activity, started(Game("g", "G", type)).component!!.className) }
        File(files, "web").mkdirs()
        File(files, "web/.crosswalk").createNewFile()
        // A .crosswalk file in the game's folder is expected to send an html game to the crosswalk
        // activity.
        assertEquals("com.joiplay.joiplay.crosswalk.MainActivity", started(Game("g", "G", "html", "$files/web")).component!!.className)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "cyou.joiplay.renpy.legacy" })
        // Once a package with this name is installed, legacyrenpy is expected to start that
        // package instead.
        assertEquals("cyou.joiplay.renpy.legacy", started(Game("g", "G", "legacyrenpy")).component!!.packageName)
    }

    @Test
    fun startGamePassesTheGameItsSettingsAndSelectedScripts() {
        // Global settings turn pokefix off and pokeinput on. The expected script list leaves out
        // pokefix and keeps the other three in a fixed order.
        File(files, "settings.json").writeText("""{"essentials":{"pokefix":"false","pokeinput":"true"}}""")
        val global = started(Game("a", "A", "rpgmxp"))
        assertEquals(listOf("inoritilemapfix.rb", "pokeinput.rb", "disableautotiles.rb"), global.getStringArrayListExtra("postloadScripts"))
        assertEquals(Game("a", "A", "rpgmxp"), JoiPlay.json.decodeFromString(Game.serializer(), global.getStringExtra("game")!!))
        // Without caller flags the intent still carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue(global.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        File(files, "settings").mkdirs()
        // A per-game file under settings/ named by the game id takes over from settings.json. The
        // settings extra is expected to hold just that file's values.
        File(files, "settings/b.json").writeText("""{"essentials":{"disableautotiles":"false"}}""")
        val own = started(Game("b", "B", "rpgmxp"), Bundle().apply { putString("game", "caller") }, NEW_TASK_CLEAR_TOP)
        assertEquals(Settings(essentials = mapOf("disableautotiles" to "false")), JoiPlay.json.decodeFromString(Settings.serializer(), own.getStringExtra("settings")!!))
        assertEquals(listOf("pokefix.rb", "inoritilemapfix.rb"), own.getStringArrayListExtra("postloadScripts"))
        // Caller extras override the game extra that startGame sets, and caller flags replace the
        // defaults outright.
        assertEquals("caller", own.getStringExtra("game"))
        assertEquals(NEW_TASK_CLEAR_TOP, own.flags)
    }

    @Test
    fun gameListAndSettingsComeFromStorage() {
        val games = JoiPlay.GameMap(mutableMapOf("a" to Game("a", "A", "html")))
        JoiPlay.saveGameMap(games)
        assertEquals(listOf(Game("a", "A", "html")), runBlocking { LauncherUtils.getGameListAsync() })
        assertFalse(LauncherUtils.isContentFilterEnabled())
        // Setting values are strings, so contentFilter is written as "true".
        File(files, "settings.json").writeText("""{"app":{"contentFilter":"true"}}""")
        assertTrue(LauncherUtils.isContentFilterEnabled())

        File(files, "games.json").writeText("not json")
        // An unreadable games.json gives an empty list rather than an exception.
        assertEquals(emptyList<Game>(), LauncherUtils.getGameList())
        LauncherUtils.checkGameUpdates(app) // no game database yet: the failure is logged
        val log = File(files, "log.txt")
        val logged = { log.exists() && log.readText().let { it.contains("Could not get game list.") && it.contains("task 10 failed") } }
        // The log is written off the main thread and needs no looper, so this polls in real time
        // for up to about five seconds.
        repeat(500) { if (!logged()) Thread.sleep(10) }
        assertTrue(logged())
    }

    @Test
    fun parseVersionReadsNumberAndType() {
        // A comma is read as the decimal point, and a trailing b marks Beta.
        assertEquals(Version(1.5, VersionType.Beta), LauncherUtils.parseVersion("1,5b"))
        // Digits after the first point are joined, so 1.2.3 becomes 1.23.
        assertEquals(Version(1.23, VersionType.Alpha), LauncherUtils.parseVersion("1.2.3-alpha"))
        assertEquals(Version(2.0, VersionType.RC), LauncherUtils.parseVersion("2.0 rc"))
        // With no number the value is 0.0. A blank string gives 0.0 Stable.
        assertEquals(Version(0.0, VersionType.RC), LauncherUtils.parseVersion("rc"))
        assertEquals(Version(0.0, VersionType.Stable), LauncherUtils.parseVersion(" "))
    }

    @Test
    fun titlesAndFoldersAreRead() {
        // Spaces and punctuation are dropped while letters and digits are kept.
        assertEquals("MyGame2", LauncherUtils.sanitizeTitle("My Game 2!"))
        // When nothing is left, three lowercase letters are expected instead.
        assertTrue(LauncherUtils.sanitizeTitle("!!!").matches(Regex("[a-z]{3}")))
        val game = File(files, "game")
        File(game, "www/resources").mkdirs()
        assertNull(LauncherUtils.findAsarFile(game))
        assertNull(LauncherUtils.findRgssArchive(game))
        // The extension match ignores case, and the asar file is looked for under www/resources.
        File(game, "www/resources/app.ASAR").createNewFile()
        File(game, "Game.rgss3a").createNewFile()
        assertEquals("app.ASAR", LauncherUtils.findAsarFile(game)!!.name)
        assertEquals("Game.rgss3a", LauncherUtils.findRgssArchive(game)!!.name)
        assertTrue(LauncherUtils.isExternalStoragePath(game))
        // A path that does not exist is not treated as external storage.
        assertFalse(LauncherUtils.isExternalStoragePath(File(files, "missing")))
    }

    @Test
    fun snackbarShowsTheTextInTheThemeColours() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The default locale is changed first, so the check shows updateLocale replacing it with
        // the system locale's language.
        Locale.setDefault(Locale.GERMANY)
        LauncherUtils.updateLocale(activity)
        assertEquals(Locale(Resources.getSystem().configuration.locales[0].language), Locale.getDefault())
        LauncherUtils.showSnackbar(activity, activity.window.decorView, R.string.file_corrupted)
        shadowOf(Looper.getMainLooper()).idle()
        val text = activity.window.decorView.findViewById<TextView>(R.id.snackbar_text)
        assertEquals(activity.getString(R.string.file_corrupted), text.text)
        assertEquals(0xFFFFFFFF.toInt(), text.currentTextColor)
        // The snackbar's background sits on the text view's grandparent, the snackbar layout.
        assertEquals(0xFF1E3A5F.toInt(), ((text.parent.parent as View).background as ColorDrawable).color)
    }

    @Test
    fun pluginMessageNamesThePluginAndItsLinkOpensTheBrowser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        LauncherUtils.showPluginNeededMessage(activity, "flash")
        shadowOf(Looper.getMainLooper()).idle()
        // The engine type is shown by a display name, flash as Flash.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("No plugin for Flash is installed."))
        LauncherUtils.showPluginNeededMessage(activity, "rpgmvx")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(texts(dialog.window!!.decorView).contains("This game needs RPG Maker Plugin. Install it to play."))
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // The first yes opens no activity but a second dialog, and that dialog's yes opens the
        // link.
        assertNull(shadowOf(activity).nextStartedActivity)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("https://launcher.example", shadowOf(activity).nextStartedActivity.dataString)
    }

    private companion object {
        /**
         * Used where caller flags must come back unchanged.
         */
        const val NEW_TASK_CLEAR_TOP = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    /**
     * Collects the text of every TextView depth first, whether visible or not.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }
}
