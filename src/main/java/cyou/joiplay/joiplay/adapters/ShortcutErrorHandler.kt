/*
 * A coroutine exception handler for shortcut creation. It writes the game's title, the class that
 * the shortcut's intent targets and the stack trace to logcat and to the app's log file.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.utilities.logToFile
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs a failure to make the shortcut that [intent] would start. */
class ShortcutErrorHandler(val context: Context, val game: Game, val intent: Intent) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val message = "Launcher : could not create a shortcut for ${game.title} (${intent.component?.className}): " +
            Log.getStackTraceString(exception)
        Log.e("JoiPlay", message)
        // this.context is the Android Context from the constructor. The bare name context here
        // would be the coroutine context parameter.
        logToFile(this.context, message)
    }
}
