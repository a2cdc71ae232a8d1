/*
 * Maps internal game type ids to readable engine names for display. An unknown id, such as
 * "unity", is shown unchanged. Lookups are exact and case-sensitive, so "RPGMXP" is not matched
 * and shows as it stands.
 */
package gametypes

object GameTypeNames {
    private val names = mapOf(
        "renpy" to "Ren'Py",
        "renpy7" to "Ren'Py 7",
        "renpy8" to "Ren'Py 8",
        "legacyrenpy" to "Ren'Py (legacy)",
        "rpgmxp" to "RPG Maker XP",
        "mkxp-z" to "MKXP-Z",
        "rpgmvx" to "RPG Maker VX",
        "rpgmvxace" to "RPG Maker VX Ace",
        "rpgmmv" to "RPG Maker MV",
        "rpgmmz" to "RPG Maker MZ",
        "html" to "HTML",
        "construct" to "Construct",
        "twine" to "Twine",
        "tyrano" to "TyranoBuilder",
        "flash" to "Flash",
        "artemis" to "Artemis",
        "kirikiri2" to "KiriKiri 2",
        "nscripter" to "NScripter",
    )

    /** A readable engine name for the type, the type itself when it has none. */
    fun displayName(type: String) = names[type] ?: type
}
