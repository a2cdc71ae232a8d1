// Stand-in for WorkManager's ConstraintTrackingWorker: its lock, its constraints-unmet flag and its future.
package androidx.work.impl.workers

import androidx.work.impl.utils.futures.SettableFuture

/**
 * Unlike WorkManager's ConstraintTrackingWorker, this is no ListenableWorker and runs no work.
 */
class ConstraintTrackingWorker {
    @JvmField
    val lock = Any()

    @Volatile
    @JvmField
    var areConstraintsUnmet = false

    @JvmField
    val future = SettableFuture<Any?>()
}
