package dialogs

import com.afollestad.materialdialogs.MaterialDialog

typealias AppDialog = MaterialDialog

/** The checkbox prompt's callback: gets the new checked state. */
typealias CheckboxToggleCallback = (Boolean) -> Unit
