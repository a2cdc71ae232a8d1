// Stand-ins for the component runtime's deferred provider (provided once, handed to its handler) and lazy
// set (values, null until resolved; the providers queued until then).
package components

import com.google.firebase.inject.Deferred.DeferredHandler
import com.google.firebase.inject.Provider

class DeferredProvider(var handler: DeferredHandler<Any?>?) {
    var delegate: Provider<*> = NOT_PROVIDED

    companion object {
        val NOT_PROVIDED = Provider<Any?> { throw IllegalStateException("Not provided yet.") }
    }
}

class LazySet {
    var values: MutableSet<Any?>? = null

    val providers = LinkedHashSet<Provider<*>>()
}
