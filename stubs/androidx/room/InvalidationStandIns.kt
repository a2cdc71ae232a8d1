// Stand-ins for Room's obfuscated invalidation internals: an observer of tables, its wrapper, and the client
// that holds the tracker whose observerMap maps each observer to its wrapper.
package androidx.room

abstract class InvalidationObserver(val tables: Array<String>) {
    /** Called with the observed tables that changed. */
    abstract fun onInvalidated(tables: Set<String>)
}

class ObserverWrapper(val observer: InvalidationObserver) {
    /** Notifies the observer of those changed tables that it observes, if any. */
    fun notifyByTableNames(changed: Array<String>) {
        val hit = observer.tables.filter { table -> changed.any { it.equals(table, ignoreCase = true) } }
        if (hit.isNotEmpty()) {
            observer.onInvalidated(hit.toSet())
        }
    }
}

class MultiInstanceInvalidationClient {
    @JvmField
    val invalidationTracker = InvalidationTracker()

    class InvalidationTracker {
        @JvmField
        val observerMap = LinkedHashMap<InvalidationObserver, ObserverWrapper>()
    }
}
