// Stand-in for a foreground work task: its future, and the worker whose a() starts the work.
package foreground

import androidx.work.impl.utils.futures.i_2
import com.google.common.util.concurrent.ListenableFuture

class ForegroundTask(val future: i_2<*>, val worker: Worker) {
    fun interface Worker {
        /** Starts the work; the future completes with its result. */
        fun a(): ListenableFuture<*>
    }
}
