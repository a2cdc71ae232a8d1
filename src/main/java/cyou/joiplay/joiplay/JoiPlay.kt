/*
 * Holds the application context from onCreate and reads and writes the app's JSON files in its
 * files directory. read decodes a file only when it exists. getGameMap and getSettings fall back
 * to empty defaults, and saveGameMap overwrites games.json whole.
 */
package cyou.joiplay.joiplay

import android.app.Application
import android.content.Context
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class JoiPlay : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    /** The stored games by id. */
    @Serializable
    class GameMap(val map: MutableMap<String, Game> = LinkedHashMap())

    companion object {
        /**
         * This is null until onCreate runs. read and saveGameMap dereference it with !!, so
         * calling them earlier throws.
         */
        var appContext: Context? = null

        /**
         * Keys in a stored file that the model lacks are skipped instead of failing the decode.
         */
        val json = Json { ignoreUnknownKeys = true }

        /** The value stored as JSON in the app's file [name], null when there is none. */
        fun <T> read(name: String, serializer: KSerializer<T>): T? {
            val file = File(appContext!!.filesDir, name)
            return if (file.exists()) json.decodeFromString(serializer, file.readText()) else null
        }

        /**
         * With no games.json this gives an empty map, so callers can add to it and save.
         */
        fun getGameMap(): GameMap = read("games.json", GameMap.serializer()) ?: GameMap()

        fun saveGameMap(games: GameMap) =
            File(appContext!!.filesDir, "games.json").writeText(json.encodeToString(GameMap.serializer(), games))

        fun getSettings(): Settings = read("settings.json", Settings.serializer()) ?: Settings()
    }
}
