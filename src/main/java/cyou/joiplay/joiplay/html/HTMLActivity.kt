/*
 * Decodes the game from the required game extra, shows a WebView and posts a TaskRunnable of kind
 * 18 with that WebView. View.post runs it only once the view is attached, after game has been set.
 */
package cyou.joiplay.joiplay.html

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.tasks.TaskRunnable
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay

/** Plays the HTML game in its "game" extra in a WebView. */
class HTMLActivity : AppCompatActivity() {
    lateinit var game: Game

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        game = JoiPlay.json.decodeFromString(Game.serializer(), intent.getStringExtra("game")!!)
        val webview = WebView(this)
        setContentView(webview)
        webview.post(TaskRunnable(this, 18, webview))
    }
}
