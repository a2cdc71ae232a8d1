// Stand-ins for WorkManager's obfuscated settable future and its cancelled outcome.
package androidx.work.impl.utils.futures

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class Cancellation(val interrupted: Boolean)

class SettableFuture<V> : ListenableFuture<V> {
    /** The outcome: null while pending, a Cancellation once cancelled, a Failure, or the value (NULL for null). */
    @Volatile
    @JvmField
    var value: Any? = null

    private val listeners = ArrayList<Pair<Runnable, Executor>>()
    private val done = CountDownLatch(1)

    fun set(value: V?): Boolean = complete(value ?: NULL)

    /** Takes the outcome of future once it completes. */
    fun setFuture(future: ListenableFuture<out V>): Boolean {
        if (value != null) {
            return false
        }
        // Unlike androidx.work's SettableFuture, whose AbstractFuture counts itself as set once
        // setFuture succeeds, this one stays pending, so a later set, cancel or setFuture still
        // succeeds and decides the outcome.
        future.addListener({ complete(outcomeOf(future)) }, Runnable::run)
        return true
    }

    /**
     * Unlike the library's AbstractFuture, cancelling here never passes the cancellation on to a
     * future handed to setFuture.
     */
    override fun cancel(mayInterruptIfRunning: Boolean) = complete(Cancellation(mayInterruptIfRunning))

    override fun isCancelled() = value is Cancellation

    override fun isDone() = value != null

    override fun get(): V {
        done.await()
        return result()
    }

    override fun get(timeout: Long, unit: TimeUnit): V {
        if (!done.await(timeout, unit)) {
            throw TimeoutException()
        }
        return result()
    }

    override fun addListener(listener: Runnable, executor: Executor) {
        synchronized(this) {
            if (value == null) {
                listeners.add(listener to executor)
                return
            }
        }
        executor.execute(listener)
    }

    private fun complete(outcome: Any): Boolean {
        val waiting: List<Pair<Runnable, Executor>>
        synchronized(this) {
            if (value != null) {
                return false
            }
            value = outcome
            waiting = ArrayList(listeners)
            listeners.clear()
        }
        done.countDown()
        waiting.forEach { (listener, executor) -> executor.execute(listener) }
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun result(): V = when (val outcome = value) {
        is Cancellation -> throw CancellationException()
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
            Cancellation(false)
        } catch (e: ExecutionException) {
            Failure(e.cause)
        }
    }
}
