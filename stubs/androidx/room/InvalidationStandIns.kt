// Stand-ins for Room's obfuscated invalidation internals: an observer of tables (p_2), its wrapper (m_2), and
// the holder (t_2) of the tracker whose j maps each observer to its wrapper.
package androidx.room

abstract class p_2(val tables: Array<String>) {
    /** Called with the observed tables that changed. */
    abstract fun a(tables: Set<String>)
}

class m_2(val observer: p_2) {
    /** Notifies the observer of those changed tables that it observes, if any. */
    fun a(changed: Array<String>) {
        val hit = observer.tables.filter { table -> changed.any { it.equals(table, ignoreCase = true) } }
        if (hit.isNotEmpty()) {
            observer.a(hit.toSet())
        }
    }
}

class t_2 {
    @JvmField
    val b = Tracker()

    class Tracker {
        @JvmField
        val j = LinkedHashMap<p_2, m_2>()
    }
}
