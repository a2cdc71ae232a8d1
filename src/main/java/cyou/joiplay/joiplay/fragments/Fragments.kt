/*
 * Fragments for the launcher screens. SwitchFragment connects its toggle to a
 * CheckedChangeListener built from the fragment and a kind number, and each subclass chooses the
 * kind. SettingsFragment sets the toggle's label first. LockScreenFragment shows setup text or
 * unlock text, chosen by its enableSetup argument.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.listeners.CheckedChangeListener
import cyou.joiplay.joiplay.R

/** A screen of one switch, whose changes go to CheckedChangeListener(this, [kind]). */
abstract class SwitchFragment(private val kind: Int) : Fragment(R.layout.fragment_switch) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<CompoundButton>(R.id.toggle).setOnCheckedChangeListener(CheckedChangeListener(this, kind))
    }
}

/** The settings screen: its switch turns the app lock on. */
class SettingsFragment : SwitchFragment(3) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The toggle is read as a TextView, which a CompoundButton is, only to set its label
        // before super attaches the listener.
        view.findViewById<TextView>(R.id.toggle).setText(R.string.app_lock)
        super.onViewCreated(view, savedInstanceState)
    }
}

class ToggleSettingFragment : SwitchFragment(2) {
    var checked = false
}

class ToggleOptionFragment : SwitchFragment(4) {
    var checked = false
}

class LockScreenFragment : Fragment() {
    /** Whether the lock is being set up rather than unlocked. */
    val enableSetup get() = requireArguments().getBoolean("enableSetup")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            setPadding(48, 48, 48, 48)
            setText(if (enableSetup) R.string.lock_setup else R.string.lock_screen)
        }
}
