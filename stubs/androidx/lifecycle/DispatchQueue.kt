// Stand-in for an obfuscated dispatch queue: queue holds at most its capacity of runnables; drainQueue() runs
// what is queued.
package androidx.lifecycle

import java.util.concurrent.ArrayBlockingQueue

class DispatchQueue(capacity: Int) {
    @JvmField
    val queue = ArrayBlockingQueue<Runnable>(capacity)

    fun drainQueue() {
        while (true) {
            (queue.poll() ?: return).run()
        }
    }
}
