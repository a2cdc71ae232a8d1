// Stand-in for an obfuscated dispatch queue: d holds at most its capacity of runnables; a() runs what is queued.
package androidx.lifecycle

import java.util.concurrent.ArrayBlockingQueue

class g_2(capacity: Int) {
    @JvmField
    val d = ArrayBlockingQueue<Runnable>(capacity)

    fun a() {
        while (true) {
            (d.poll() ?: return).run()
        }
    }
}
