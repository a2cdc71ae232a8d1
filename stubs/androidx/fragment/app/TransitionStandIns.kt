// Stand-ins for obfuscated FragmentManager internals: a transition's special effect and the operation it runs
// for.
package androidx.fragment.app

class Operation(val fragment: Fragment?) {
    override fun toString() = "Operation {$fragment}"
}

class SpecialEffectsInfo(val operation: Operation) {
    var completed = false
        private set

    fun completeSpecialEffect() {
        completed = true
    }
}
