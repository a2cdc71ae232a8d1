// Stand-in for a listenable future: a Future that runs listeners once it completes.
package concurrent

import java.util.concurrent.Executor
import java.util.concurrent.Future

interface PendingFuture<V> : Future<V> {
    fun addListener(listener: Runnable, executor: Executor)
}
