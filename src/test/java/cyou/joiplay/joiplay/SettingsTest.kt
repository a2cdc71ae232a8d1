/*
 * Robolectric tests of the settings screen and the lock screen it leads to, on a MainActivity
 * whose nav controller starts on settings. Switching app lock on navigates to the lock screen in
 * setup mode, and switching it off stays put. The global action carries enableSetup as its
 * argument. The remaining tests check that toggle fragments, Chip and CheckedChangeListener pass
 * the new checked state on.
 */
package cyou.joiplay.joiplay

import android.widget.CheckBox
import android.widget.CompoundButton
import app.listeners.CheckedChangeListener
import app.navigation.lockscreen.ActionGlobalLockScreenFragment
import com.google.android.material.chip.Chip
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.fragments.LockScreenFragment
import cyou.joiplay.joiplay.fragments.SwitchFragment
import cyou.joiplay.joiplay.fragments.ToggleOptionFragment
import cyou.joiplay.joiplay.fragments.ToggleSettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val nav = activity.getNavController()

    /**
     * Idles first so the navigation transaction completes. The nav host's child manager must then
     * hold exactly one fragment, or single throws.
     */
    private fun lockScreen(): LockScreenFragment {
        ShadowLooper.idleMainLooper()
        return activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.single() as LockScreenFragment
    }

    @Test
    fun appLockSwitchOpensLockScreenInSetupMode() {
        // The first toggle found is expected to be the app lock switch.
        val appLock = activity.findViewById<CompoundButton>(R.id.toggle)
        assertEquals("App lock", appLock.text)
        appLock.performClick()
        assertEquals(R.id.lockScreenFragment, nav.currentDestination!!.id)
        assertTrue(lockScreen().enableSetup)
    }

    @Test
    fun turningAppLockOffStaysOnSettings() {
        activity.findViewById<CompoundButton>(R.id.toggle).isChecked = true
        // Switching on has moved to the lock screen, so popping returns to settings, and idling
        // rebuilds its view before the switch is found again.
        nav.popBackStack()
        ShadowLooper.idleMainLooper()
        activity.findViewById<CompoundButton>(R.id.toggle).isChecked = false
        assertEquals(R.id.settingsFragment, nav.currentDestination!!.id)
    }

    @Test
    fun globalActionOpensLockScreenWithItsArgument() {
        nav.navigate(ActionGlobalLockScreenFragment(false))
        assertEquals(false, lockScreen().enableSetup)
        nav.navigate(ActionGlobalLockScreenFragment(true))
        assertEquals(true, lockScreen().enableSetup)
    }

    @Test
    fun toggleFragmentsTakeTheirSwitchState() {
        val setting = ToggleSettingFragment()
        val option = ToggleOptionFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, setting).add(android.R.id.content, option).commitNow()
        // Clicking a fragment's root view is expected to flip its checked state from false to
        // true.
        listOf<SwitchFragment>(setting, option).forEach { it.requireView().performClick() }
        assertTrue(setting.checked && option.checked)
    }

    @Test
    fun chipHandsChangesToItsListenerOnlyOnceSet() {
        val chip = Chip(activity)
        chip.isChecked = true
        val seen = ArrayList<Boolean>()
        chip.onCheckedChangeListenerInternal = CompoundButton.OnCheckedChangeListener { _, checked -> seen.add(checked) }
        // Checking before the listener was set is not reported; only this change reaches it.
        chip.isChecked = false
        assertEquals(listOf(false), seen)
    }

    @Test
    fun checkboxPromptCallbackGetsTheNewState() {
        val seen = ArrayList<Boolean>()
        val callback: (Boolean) -> Unit = { seen.add(it) }
        val box = CheckBox(activity)
        box.setOnCheckedChangeListener(CheckedChangeListener(callback, 0))
        // A click turns the unchecked box on, so the callback sees true.
        box.performClick()
        assertEquals(listOf(true), seen)
    }
}
