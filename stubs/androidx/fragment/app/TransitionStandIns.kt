// Stand-ins for obfuscated FragmentManager internals: a transition's effect (i_2), the operation it runs for
// (z1_2) and FragmentManager's logging switch (x0_2).
package androidx.fragment.app

import android.util.Log

class z1_2(val fragment: Fragment?) {
    override fun toString() = "Operation {$fragment}"
}

class i_2(val operation: z1_2) {
    var completed = false
        private set

    fun a() {
        completed = true
    }
}

object x0_2 {
    fun I(level: Int): Boolean = Log.isLoggable("FragmentManager", level)
}
