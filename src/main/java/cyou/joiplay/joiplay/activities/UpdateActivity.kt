/*
 * Decodes the update JSON from the intent and shows it in a padded TextView. The stored game's
 * title comes first, or the update's id when no game matches, then the formatted update text.
 */
package cyou.joiplay.joiplay.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.services.UpdateService

/** Shows the update in its "update" extra. */
class UpdateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The update extra is required; without it this line throws.
        val update = JoiPlay.json.decodeFromString(UpdateService.Update.serializer(), intent.getStringExtra("update")!!)
        val title = JoiPlay.getGameMap().map[update.id]?.title ?: update.id
        setContentView(TextView(this).apply {
            setPadding(48, 48, 48, 48)
            text = title + "\n" + getString(R.string.app_update_content, update.version)
        })
    }
}
