// Stand-in for WorkManager's ConstraintTrackingWorker: its lock z, its constraints-unmet flag A and its future B.
package androidx.work.impl.workers

import androidx.work.impl.utils.futures.i_2

class ConstraintTrackingWorker {
    @JvmField
    val z = Any()

    @Volatile
    @JvmField
    var A = false

    @JvmField
    val B = i_2<Any?>()
}
