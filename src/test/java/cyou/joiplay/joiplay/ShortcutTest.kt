/*
 * Robolectric tests of home-screen shortcuts for games. pin asks LauncherUtils for a shortcut and
 * polls ShortcutManager until it is pinned, and the tests then check its label, icon and launch
 * intent. The shortcut's intent is then used to start ShortcutActivity, which is expected to start
 * the stored game with that id and finish in every case.
 */
package cyou.joiplay.joiplay

import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.activities.ShortcutActivity
import cyou.joiplay.joiplay.utilities.LauncherUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ShortcutTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shortcuts = app.getSystemService(ShortcutManager::class.java)

    private fun pin(game: Game): ShortcutInfo {
        LauncherUtils.createShortcut(app, game)
        // Polls the pinned shortcuts for the game's id, up to 500 times 10 ms, since the shortcut
        // may be made on another thread.
        repeat(500) { shortcuts.pinnedShortcuts.firstOrNull { it.id == game.id }?.let { return it }; Thread.sleep(10) }
        error("no shortcut for ${game.id}")
    }

    @Test
    fun shortcutIsPinnedWithTitleIconAndGameIntent() {
        val iconFile = File(app.filesDir, "icon.png")
        // A real 8 by 8 PNG at the game's icon path lets the shortcut get an icon.
        iconFile.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shortcut = pin(Game("quest", "Quest", "rpgmxp", icon = iconFile.path))
        assertEquals("Quest", shortcut.shortLabel)
        // getIcon is called by reflection rather than directly.
        assertNotNull(ReflectionHelpers.callInstanceMethod<Icon?>(shortcut, "getIcon"))
        assertEquals(ShortcutActivity::class.java.name, shortcut.intent!!.component!!.className)
        assertEquals("quest", shortcut.intent!!.getStringExtra("id"))
    }

    @Test
    fun shortcutActivityStartsTheStoredGameAndFinishes() {
        // The game must be in the stored map, because the shortcut carries only its id.
        JoiPlay.saveGameMap(JoiPlay.GameMap(mutableMapOf("quest" to Game("quest", "Quest", "tyrano"))))
        val shortcut = pin(Game("quest", "Quest", "tyrano"))
        val activity = Robolectric.buildActivity(ShortcutActivity::class.java, shortcut.intent).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals("cyou.joiplay.joiplay.html.TyranoActivity", shadowOf(app).nextStartedActivity.component!!.className)
        // An id with no stored game still finishes the activity but starts nothing.
        val unknown = Robolectric.buildActivity(ShortcutActivity::class.java, shortcut.intent!!.putExtra("id", "gone")).setup().get()
        assertTrue(unknown.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
