/*
 * Looks up the game by the intent's id extra, starts it through LauncherUtils on the main thread
 * and finishes at once. An unknown or absent id only finishes.
 */
package cyou.joiplay.joiplay.activities

import android.app.Activity
import android.os.Bundle
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.utilities.LauncherUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Starts the game whose id the shortcut's intent carries, then finishes. */
class ShortcutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val game = intent.getStringExtra("id")?.let { JoiPlay.getGameMap().map[it] }
        if (game != null) {
            // Main.immediate runs the launch inline here on the main thread up to its first
            // suspension, before finish is called. Failures go to CoroutineErrorHandler as task
            // 13.
            CoroutineScope(Dispatchers.Main.immediate).launch(CoroutineErrorHandler(13)) {
                LauncherUtils.startGame(this@ShortcutActivity, game)
            }
        }
        finish()
    }
}
