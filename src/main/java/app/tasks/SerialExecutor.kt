/*
 * Queues tasks and hands them to the wrapped executor one at a time. execute wraps each task in a
 * TaskRunnable and starts the queue only when nothing is active. Nothing else moves the queue on,
 * so scheduleNext must run after each task ends.
 */
package app.tasks

import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs the tasks handed to it one at a time, in order, on [executor]. */
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(r: Runnable) {
        tasks.add(TaskRunnable(this, r))
        if (active == null) {
            scheduleNext()
        }
    }

    @Synchronized
    fun scheduleNext() {
        // An empty queue leaves active null, so the next execute call starts the queue again.
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
