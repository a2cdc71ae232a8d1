/*
 * Serializable records for a stored game and for the settings maps. Every field has a default, so
 * JSON that lacks a key still decodes.
 */
package cyou.joiplay.commons.models

import kotlinx.serialization.Serializable

@Serializable
data class Game(
    val id: String = "",
    val title: String = "",
    val type: String = "",
    val folder: String = "",
    val version: String = "",
    val icon: String = "",
)

/** The setting values by setting id: the app's and the essentials scripts'. */
@Serializable
data class Settings(
    val app: Map<String, String> = emptyMap(),
    val essentials: Map<String, String> = emptyMap(),
)
