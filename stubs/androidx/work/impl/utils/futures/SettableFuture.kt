// Stand-ins for WorkManager's obfuscated settable future (i_2) and its cancelled outcome (a_2).
package androidx.work.impl.utils.futures

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class a_2(val interrupted: Boolean)

class i_2<V> : ListenableFuture<V> {
    /** The outcome: null while pending, an a_2 once cancelled, a Failure, or the value (NULL for null). */
    @Volatile
    @JvmField
    var c: Any? = null

    private val listeners = ArrayList<Pair<Runnable, Executor>>()
    private val done = CountDownLatch(1)

    fun i(value: V?): Boolean = complete(value ?: NULL)

    /** Takes the outcome of future once it completes. */
    fun k(future: ListenableFuture<out V>): Boolean {
        if (c != null) {
            return false
        }
        future.addListener({ complete(outcomeOf(future)) }, Runnable::run)
        return true
    }

    override fun cancel(mayInterruptIfRunning: Boolean) = complete(a_2(mayInterruptIfRunning))

    override fun isCancelled() = c is a_2

    override fun isDone() = c != null

    override fun get(): V {
        done.await()
        return value()
    }

    override fun get(timeout: Long, unit: TimeUnit): V {
        if (!done.await(timeout, unit)) {
            throw TimeoutException()
        }
        return value()
    }

    override fun addListener(listener: Runnable, executor: Executor) {
        synchronized(this) {
            if (c == null) {
                listeners.add(listener to executor)
                return
            }
        }
        executor.execute(listener)
    }

    private fun complete(outcome: Any): Boolean {
        val waiting: List<Pair<Runnable, Executor>>
        synchronized(this) {
            if (c != null) {
                return false
            }
            c = outcome
            waiting = ArrayList(listeners)
            listeners.clear()
        }
        done.countDown()
        waiting.forEach { (listener, executor) -> executor.execute(listener) }
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun value(): V = when (val outcome = c) {
        is a_2 -> throw CancellationException()
        is Failure -> throw ExecutionException(outcome.cause)
        NULL -> null as V
        else -> outcome as V
    }

    private class Failure(val cause: Throwable?)

    private companion object {
        val NULL = Any()

        fun outcomeOf(future: ListenableFuture<*>): Any = try {
            future.get() ?: NULL
        } catch (e: CancellationException) {
            a_2(false)
        } catch (e: ExecutionException) {
            Failure(e.cause)
        }
    }
}
