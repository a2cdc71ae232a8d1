// Stand-in for WorkManager's obfuscated work run, whose J is its result future.
package androidx.work.impl

import androidx.work.impl.utils.futures.i_2

class c0_2 {
    @JvmField
    val J = i_2<Any?>()
}
