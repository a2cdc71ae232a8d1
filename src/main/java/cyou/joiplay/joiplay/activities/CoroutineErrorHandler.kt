/*
 * A coroutine exception handler that writes an uncaught failure with its stack trace to logcat. It
 * also writes it to the app's log file once the app context is set. kind numbers the failed task
 * in the message.
 */
package cyou.joiplay.joiplay.activities

import android.util.Log
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.utilities.logToFile
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs the failure of a background task; [kind] tells which task failed. */
class CoroutineErrorHandler(val kind: Int) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val message = "Launcher : task $kind failed: ${Log.getStackTraceString(exception)}"
        Log.e("JoiPlay", message)
        JoiPlay.appContext?.let { logToFile(it, message) }
    }
}
