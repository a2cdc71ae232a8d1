// Stand-in for material-dialogs' obfuscated checkbox-prompt listener: hands the new state to the prompt's callback.
package com.afollestad.materialdialogs.checkbox

import android.widget.CompoundButton

@Suppress("UNUSED_PARAMETER")
fun onCheckBoxPromptChanged(callback: (Boolean) -> Unit, button: CompoundButton, checked: Boolean) = callback(checked)
