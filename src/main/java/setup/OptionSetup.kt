/*
 * Fills the OptionChoices lists on the first call and does nothing on later calls. The lock and
 * the flag together make concurrent first calls fill them only once.
 */
package setup

import cyou.joiplay.joiplay.utilities.OptionChoices

object OptionSetup {
    private var initialized = false

    /** Fills OptionChoices once. */
    @Synchronized
    fun ensureInitialized() {
        if (initialized) {
            return
        }
        OptionChoices.windowSizes = listOf("544x416", "640x480", "800x600", "1024x768", "1280x720")
        OptionChoices.fontScales = listOf("0.5", "0.6", "0.7", "0.8", "0.9", "1.0")
        OptionChoices.fastForwardSpeeds = listOf("1", "2", "3", "4", "5")
        // The flag is set last, so every list is assigned before a later call sees the work as
        // done.
        initialized = true
    }
}
