/*
 * Reads a game's own settings from settings/<id>.json in the files directory, giving null when
 * that file is absent.
 */
package cyou.joiplay.joiplay.models

import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay

object SettingsFactory {
    /** The game's own saved settings, null when it has none. */
    fun load(game: Game): Settings? = JoiPlay.read("settings/${game.id}.json", Settings.serializer())
}
