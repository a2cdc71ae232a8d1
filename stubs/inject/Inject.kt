// Stand-ins for the injector's Provider (a value on each get()) and the handler of a deferred provider.
package inject

fun interface Provider<T> {
    fun get(): T
}

fun interface DeferredHandler {
    fun handle(provider: Provider<*>)
}
