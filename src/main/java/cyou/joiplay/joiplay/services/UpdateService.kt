/*
 * An unbound started service. It decodes the updates list from its intent, posts a kind-17
 * TaskRunnable with that list on the main looper, then posts its own stop.
 */
package cyou.joiplay.joiplay.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.tasks.TaskRunnable
import cyou.joiplay.joiplay.JoiPlay
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** Posts a notice for each update in its "updates" extra. */
class UpdateService : Service() {
    @Serializable
    data class Update(val id: String, val version: String)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an absent extra decodes as an empty list.
        val updates = JoiPlay.json.decodeFromString(ListSerializer(Update.serializer()), intent?.getStringExtra("updates") ?: "[]")
        Handler(Looper.getMainLooper()).apply {
            post(TaskRunnable(this@UpdateService, 17, updates))
            // This is posted after the task, so the main looper runs the task before the service
            // stops for this startId. START_NOT_STICKY keeps it from being restarted after a kill.
            post { stopSelf(startId) }
        }
        return START_NOT_STICKY
    }
}
