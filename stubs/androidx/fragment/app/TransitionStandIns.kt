// Stand-ins for obfuscated FragmentManager internals: a transition's effect (i_2) and the operation it runs for
// (z1_2).
package androidx.fragment.app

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
