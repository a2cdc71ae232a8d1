/*
 * Prints the activity title and current navigation destination, then walks the window's view tree
 * depth first, adding two spaces of indent per level. Only visible views with non-empty text, or
 * checkable buttons with their on or off state, get a line.
 */
package cyou.joiplay.joiplay

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import cyou.joiplay.joiplay.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: builds MainActivity with Robolectric, the host here, and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${activity.title}: ${activity.getNavController().currentDestination?.displayName}")
        show(activity.window.decorView, "")
    }

    private fun show(view: View, indent: String) {
        // Returning here also skips every child, so a hidden container hides its whole subtree.
        if (view.visibility != View.VISIBLE) return
        val state = if (view is CompoundButton) (if (view.isChecked) " [on]" else " [off]") else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        // Containers without text print nothing but are still walked, so indentation follows tree
        // depth even where ancestors have no line.
        if (text.isNotEmpty() || view is CompoundButton) println("$indent${view.javaClass.simpleName}$text$state")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it), "$indent  ") }
    }
}
