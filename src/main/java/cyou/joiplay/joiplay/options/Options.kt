/*
 * Describes one game option: the kind of its value, the control that edits it, its group, and its
 * label and description resources. For choice controls, options holds the allowed values.
 */
package cyou.joiplay.joiplay.options

object Options {
    enum class OptionType { Boolean, String }

    enum class ControlType { Switch, SingleChoiceDialog, FileSelection }
}

/** One option of a game: label and description are string resources; options lists a choice's values. */
data class GameOption(
    val id: String,
    val value: Any,
    val type: Options.OptionType,
    val control: Options.ControlType,
    val group: String,
    val label: Int,
    val description: Int,
    val options: List<String>? = null,
)
