/*
 * Routes one checked-change event to the receiver chosen by the integer kind fixed at
 * construction: a chip's internal listener, a toggle fragment's stored state, a settings screen
 * that opens the lock screen, or a checkbox prompt callback. The target is cast without checks, so
 * kind and target type must match or the event throws ClassCastException.
 */
package app.listeners

import android.os.Bundle
import android.widget.CompoundButton
import com.afollestad.materialdialogs.checkbox.onCheckBoxPromptChanged
import com.google.android.material.chip.Chip
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.fragments.SettingsFragment
import cyou.joiplay.joiplay.fragments.ToggleOptionFragment
import cyou.joiplay.joiplay.fragments.ToggleSettingFragment
import cyou.joiplay.wyplzs.R
import dialogs.CheckboxToggleCallback

/**
 * Shared checked-change listener; [kind] selects how [target] handles the event.
 */
class CheckedChangeListener(
    val target: Any,
    val kind: Int
) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Any kind other than 0 to 3, negatives included, falls to the else branch and is treated
        // as a ToggleOptionFragment.
        when (kind) {
            // The event is dropped while onCheckedChangeListenerInternal is null.
            1 -> (target as Chip).onCheckedChangeListenerInternal?.onCheckedChanged(buttonView, isChecked)
            2 -> {
                val f = target as ToggleSettingFragment
                f.checked = isChecked
            }
            3 -> {
                val f = target as SettingsFragment
                // Unchecking does nothing here; only switching on navigates, passing enableSetup
                // as true.
                if (isChecked) {
                    (f.requireActivity() as MainActivity).prepareForNavigation()

                    val navController =
                        (f.requireActivity() as MainActivity).getNavController()
                    val bundle = Bundle().apply { putBoolean("enableSetup", true) }

                    navController.navigate(R.attr.action_settingsFragment_to_lockScreenFragment, bundle)
                }
            }
            0 -> onCheckBoxPromptChanged(target as CheckboxToggleCallback, buttonView, isChecked)
            else -> {
                val f = target as ToggleOptionFragment
                f.checked = isChecked
            }
        }
    }
}
