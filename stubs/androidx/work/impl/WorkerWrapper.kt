// Stand-in for WorkManager's obfuscated work run, whose workerResultFuture is its result future.
package androidx.work.impl

import androidx.work.impl.utils.futures.SettableFuture

class WorkerWrapper {
    @JvmField
    val workerResultFuture = SettableFuture<Any?>()
}
