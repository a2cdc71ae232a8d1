/*
 * Robolectric tests that HTML and Tyrano games start their activities and load their pages.
 * gameIntent writes an index file into a folder named after the engine type, starts a game whose
 * id, title and type are all that type, and takes the intent. HTMLActivity is expected to load the
 * index as a file URL with JavaScript on. TyranoActivity is expected to serve the game folder over
 * loopback and load the index's contents with that base URL.
 */
package cyou.joiplay.joiplay.html

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.utilities.LauncherUtils
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HtmlGamesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun gameIntent(type: String, index: String): Intent {
        val folder = File(app.filesDir, type)
        // The page holds the engine type, so each test can tell whose index was loaded.
        File(folder, index).apply { parentFile!!.mkdirs() }.writeText("<html>$type</html>")
        runBlocking { LauncherUtils.startGame(app, Game(type, type, type, folder.path)) }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun htmlGameLoadsItsIndexInTheWebView() {
        val activity = Robolectric.buildActivity(HTMLActivity::class.java, gameIntent("html", "www/index.html")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webview = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertTrue(webview.settings.javaScriptEnabled)
        // An html game's index is expected under www in its folder.
        assertEquals("file://${app.filesDir}/html/www/index.html", shadowOf(webview).lastLoadedUrl)
    }

    @Test
    fun tyranoGameIsServedOnLoopbackAndLoadsWithThatBase() {
        val intent = gameIntent("tyrano", "index.html")
        File(app.filesDir, "tyrano/data/scenario/first.ks").apply { parentFile!!.mkdirs() }.writeText("*start")
        val controller = Robolectric.buildActivity(TyranoActivity::class.java, intent).setup()
        try {
            shadowOf(Looper.getMainLooper()).idle()
            val page = shadowOf(controller.get().webview).lastLoadDataWithBaseURL
            assertEquals("http://127.0.0.1:4263/", page.baseUrl)
            assertEquals("<html>tyrano</html>", page.data)
            // A file written after start is fetched through the base URL, showing the folder is
            // served over HTTP.
            assertEquals("*start", URL(page.baseUrl + "data/scenario/first.ks").readText())
        } finally {
            // Destroyed in finally so the activity is torn down even when an assertion fails.
            controller.destroy()
        }
    }
}
