/*
 * Robolectric tests of SerialExecutor's ordering and of TaskRunnable, whose kind number chooses
 * what run does with its target and argument. Each test builds a target, runs one TaskRunnable of
 * a given kind and checks the effect. The effects are a delivered value, a rethrown or refused
 * call, a delayed post on the main looper, notified observers, linked futures, a finished job or a
 * resolved provider.
 */
package app.tasks

import android.app.job.JobParameters
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Looper
import androidx.core.provider.FontsContractCompat
import androidx.fragment.app.strictmode.Violation
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.room.InvalidationObserver
import androidx.room.MultiInstanceInvalidationClient
import androidx.room.ObserverWrapper
import androidx.work.RetryResult
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.inject.Provider
import components.DeferredProvider
import components.LazySet
import controllers.ValueController
import foreground.ForegroundTask
import images.BitmapPublisher
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import trackers.ListenerHolder

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    @Test
    fun serialExecutorRunsTasksInOrderAndGoesOnAfterAThrow() {
        val handedOn = ArrayDeque<Runnable>()
        // The wrapped executor only queues what it is given, so each task runs when the test takes
        // it out and calls run.
        val serial = SerialExecutor { handedOn.add(it) }
        val ran = ArrayList<Int>()
        serial.execute { ran.add(1) }
        serial.execute { throw IllegalStateException("task 2") }
        // A TaskRunnable of kind 0 built by hand goes through the queue just like the plain
        // lambdas.
        TaskRunnable(serial, 0, Runnable { ran.add(3) }).let { serial.execute(it) }
        // Only the first task is handed on at once; the others wait in the queue while it is
        // active.
        assertEquals(1, handedOn.size)
        handedOn.removeFirst().run()
        // The next task is still handed on after this one throws, so a throw does not stall the
        // queue.
        assertThrows(IllegalStateException::class.java) { handedOn.removeFirst().run() }
        handedOn.removeFirst().run()
        // Task 2 adds nothing, so the list holds 1 and 3.
        assertEquals(listOf(1, 3), ran)
        assertTrue(handedOn.isEmpty())
    }

    @Test
    fun callbacksGetTheirValues() {
        var font: Typeface? = null
        val callback = object : FontsContractCompat.FontRequestCallback() {
            override fun onTypefaceRetrieved(typeface: Typeface) {
                font = typeface
            }
        }
        // Kind 1 passes the typeface to the font request callback.
        TaskRunnable(callback, 1, Typeface.DEFAULT).run()
        assertSame(Typeface.DEFAULT, font)

        val effect = androidx.fragment.app.SpecialEffectsInfo(androidx.fragment.app.Operation(null))
        // Kind 2 completes the special-effects info with its operation.
        TaskRunnable(effect, 2, effect.operation).run()
        assertTrue(effect.completed)

        val seen = ArrayList<Any?>()
        // Kind 10 passes the holder's value to each controller in the list.
        TaskRunnable(listOf(ValueController { seen.add(it) }, ValueController { seen.add(it) }), 10, ListenerHolder("on")).run()
        assertEquals(listOf("on", "on"), seen)

        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        var delivered: Bitmap? = null
        // Kind 13 hands the same bitmap instance to the publisher, as assertSame checks.
        TaskRunnable(BitmapPublisher { delivered = it }, 13, bitmap).run()
        assertSame(bitmap, delivered)
    }

    @Test
    fun strictModeViolationIsLoggedAndRethrown() {
        val violation = object : Violation(androidx.fragment.app.Fragment(), "retained") {}
        // Kind 4 rethrows the very same violation object after logging it.
        assertSame(violation, assertThrows(Violation::class.java) { TaskRunnable("MyFragment", 4, violation).run() })
        // single() also checks that exactly one line was logged under FragmentStrictMode, ending
        // with the given fragment name.
        assertTrue(ShadowLog.getLogsForTag("FragmentStrictMode").single().msg.endsWith("in MyFragment"))
    }

    @Test
    fun dispatchQueueRunsWhatItTakesAndRefusesWhenFull() {
        val queue = androidx.lifecycle.DispatchQueue(1)
        var runs = 0
        // Kind 5 runs the runnable when the queue has room.
        TaskRunnable(queue, 5, Runnable { runs++ }).run()
        assertEquals(1, runs)
        queue.queue.add(Runnable { runs++ })
        // With one runnable already in queue.queue, another kind-5 run throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { TaskRunnable(queue, 5, Runnable { runs++ }).run() }
    }

    @Test
    fun profileWriteIsPostedFiveToSixSecondsAhead() {
        // Kind 6 posts work on the main looper.
        TaskRunnable(ProfileInstallerInitializer(), 6, RuntimeEnvironment.getApplication()).run()
        val delay = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - android.os.SystemClock.uptimeMillis()
        // The gap between the posted task's time and now must lie between 5000 and 5999 ms.
        assertTrue(delay in 5000..5999)
        // Idling for 6 s runs the posted task, so nothing is left queued after the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    }

    @Test
    fun observersOfChangedTablesAreNotified() {
        val notified = ArrayList<Set<String>>()
        val holder = MultiInstanceInvalidationClient()
        // Two observers are registered, one on games and saves and one on settings.
        for (tables in listOf(arrayOf("games", "saves"), arrayOf("settings"))) {
            val observer = object : InvalidationObserver(tables) {
                override fun onInvalidated(tables: Set<String>) {
                    notified.add(tables)
                }
            }
            holder.invalidationTracker.observerMap[observer] = ObserverWrapper(observer)
        }
        // Kind 7 with "GAMES" notifies only the first observer, and with its own lower-case table
        // name, so the match ignores case.
        TaskRunnable(holder, 7, arrayOf("GAMES")).run()
        assertEquals(listOf(setOf("games")), notified)
    }

    @Test
    fun workFuturesFollowCancellationRetryAndInnerResults() {
        val run = WorkerWrapper()
        val inner = SettableFuture<Any?>()
        // Kind 9 leaves the inner future alone while the worker's result future is still live.
        TaskRunnable(run, 9, inner).run()
        assertFalse(inner.isCancelled)
        run.workerResultFuture.cancel(false)
        // Once that future is cancelled, the same run cancels the inner future too.
        TaskRunnable(run, 9, inner).run()
        assertTrue(inner.isCancelled)

        val work = SettableFuture<Any?>()
        val outer = SettableFuture<Any?>()
        // Kind 11, with a first future that is not cancelled, passes the work future's result to
        // outer once that result is set.
        TaskRunnable(ForegroundTask(SettableFuture<Any?>(), { work }), 11, outer).run()
        work.set("done")
        assertEquals("done", outer.get())
        val cancelled = SettableFuture<Any?>().apply { cancel(true) }
        val next = SettableFuture<Any?>()
        // When the first future is already cancelled, the outer future is cancelled instead.
        TaskRunnable(ForegroundTask(cancelled, { work }), 11, next).run()
        assertTrue(next.isCancelled)

        val worker = ConstraintTrackingWorker()
        worker.areConstraintsUnmet = true
        // Kind 12 with unmet constraints gives the worker's future a retry result.
        TaskRunnable(worker, 12, SettableFuture<Nothing>()).run()
        assertTrue(worker.future.get() is RetryResult)
        val met = ConstraintTrackingWorker()
        val result = SettableFuture<Any?>()
        TaskRunnable(met, 12, result).run()
        // With constraints met, the worker's future takes the value the inner future gets later,
        // here 42.
        result.set(42)
        assertEquals(42, met.future.get())
    }

    @Test
    fun jobFinishesWithoutRescheduling() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // Kind 14 finishes the job and asks for no reschedule.
        TaskRunnable(service, 14, Shadow.newInstanceOf(JobParameters::class.java)).run()
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun deferredProviderIsProvidedOnceAndLazySetQueuesUntilResolved() {
        val handled = ArrayList<Provider<*>>()
        val deferred = DeferredProvider { handled.add(it) }
        val provider = Provider { "value" }
        // Kind 15 hands the provider to the handler once and keeps it as the delegate.
        TaskRunnable(deferred, 15, provider).run()
        assertEquals(listOf(provider), handled)
        assertSame(provider, deferred.delegate)
        // A second provide for the same DeferredProvider throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { TaskRunnable(deferred, 15, provider).run() }

        val set = LazySet()
        // While values is null, kind 16 only records the provider.
        TaskRunnable(set, 16, provider).run()
        assertEquals(setOf(provider), set.providers)
        set.values = HashSet()
        // Once values is set, kind 16 adds the provided value itself.
        TaskRunnable(set, 16, provider).run()
        assertEquals(setOf<Any?>("value"), set.values)
    }
}
