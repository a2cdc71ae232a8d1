package dialogs

/** The checkbox prompt's callback: gets the new checked state. */
typealias CheckboxToggleCallback = (Boolean) -> Unit
