// Stand-in for a foreground work task: its future, and the worker whose startWork() starts the work.
package foreground

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture

class ForegroundTask(val future: SettableFuture<*>, val worker: Worker) {
    fun interface Worker {
        /** Starts the work; the future completes with its result. */
        fun startWork(): ListenableFuture<*>
    }
}
