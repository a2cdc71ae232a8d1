/*
 * Runs one of many unrelated callbacks chosen by an integer kind, casting receiver and argument
 * inside run() to the types that kind expects. The caller must pair kind with a matching receiver
 * and argument, because a mismatch shows up as a ClassCastException only when run() executes, not
 * at construction. Most branches forward the argument to a method on the receiver, while a few
 * take a lock on receiver state before changing it. Any kind without its own branch reaches the
 * final branch, which treats receiver as an update service and posts one notification per update.
 */
package app.tasks

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.provider.FontsContractCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.strictmode.Violation
import androidx.fragment.app.Operation
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.work.impl.workers.ConstraintTrackingWorker

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.inject.Deferred.DeferredHandler
import com.google.firebase.inject.Provider

import components.DeferredProvider
import components.LazySet
import controllers.ValueController
import cyou.joiplay.joiplay.activities.UpdateActivity
import cyou.joiplay.joiplay.html.HTMLActivity
import cyou.joiplay.joiplay.html.HtmlLoader
import cyou.joiplay.joiplay.html.TyranoActivity
import cyou.joiplay.joiplay.services.UpdateService
import cyou.joiplay.wyplzs.R
import foreground.ForegroundTask
import images.BitmapPublisher
import kotlinx.serialization.json.Json
import notifications.BigTextStyle
import notifications.NoticeBuilder
import trackers.ListenerHolder

import java.util.Random

/**
 * receiver is the object acted on, argument is the payload and kind selects the branch; none of
 * the three is checked until run().
 */
class TaskRunnable(val receiver: Any, val kind: Int, val argument: Any) : Runnable 
{
    // Fixes kind to 8, the serial-executor branch, so the task runs and then the executor is told
    // to schedule its next task.
    constructor(serialExecutor: SerialExecutor, task: Runnable) : this(serialExecutor, 8, task)

    override fun run() {
        when (kind) {
            0 -> {
                this.receiver as SerialExecutor
                this.argument as Runnable
                try {
                    argument.run()
                } finally {
                    // scheduleNext() sits in finally so the executor moves on to the next queued
                    // task even when this task throws; the exception still propagates afterwards.
                    this.receiver.scheduleNext()
                }
            }
            1 -> {
                val callback = receiver as FontsContractCompat.FontRequestCallback
                callback.onTypefaceRetrieved(argument as Typeface)
            }
            2 -> {
                val effect = receiver as androidx.fragment.app.SpecialEffectsInfo
                val operation = argument as Operation

                // The effect is completed before the optional verbose log, so logging settings
                // never affect completion.
                effect.completeSpecialEffect()
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    Log.v("FragmentManager", "Transition for operation $operation has completed")
                }
            }
            4 -> {
                val fragmentName = receiver as String
                val violation = argument as Violation

                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $fragmentName", violation)
                // Logs first, then rethrows the violation so it escapes run() and reaches whatever
                // thread runs this task.
                throw violation
            }
            5 -> {
                this.receiver as androidx.lifecycle.DispatchQueue
                this.argument as Runnable
                // offer() returns false when the queue cannot take more, which becomes an
                // exception; on success the queue is drained at once, so the runnable runs only
                // through drainQueue().
                if (!(receiver.queue.offer(argument))) {
                    throw IllegalStateException("cannot enqueue any more runnables")
                } else {
                    receiver.drainQueue()
                }
            }
            6 -> { // ProfileInstaller
                this.receiver as ProfileInstallerInitializer
                this.argument as Context

                // From API 28 an asynchronous handler is used, whose messages are not held back by
                // synchronization barriers; older releases use a plain main-looper handler.
                val mainHandler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Handler.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                val random = Random()
                // maxOf(1000, 1) is 1000, so nextInt yields 0 to 999 and the profile write is
                // posted 5000 to 5999 ms later on the main thread.
                val delayInMs = 5000 + random.nextInt(maxOf(1000, 1)).toLong()
                mainHandler.postDelayed(androidx.profileinstaller.BackgroundProfileWriter(argument), delayInMs)

            }
            7 -> {
                receiver as androidx.room.MultiInstanceInvalidationClient
                this.argument as Array<String>

                val tracker = receiver.invalidationTracker
                // Observers receive a copy of the table names, so later changes to the caller's
                // array do not reach them.
                val tables = argument.copyOf()
                // walks the registered observers while holding the tracker's lock
                synchronized(tracker.observerMap) {
                    val iterator = tracker.observerMap.iterator()
                    while (iterator.hasNext()) {
                        // Each wrapper decides which of the named tables concern it; all of them
                        // run while the map lock is held, so a slow observer delays others waiting
                        // on that lock.
                        val wrapper = iterator.next().value
                        wrapper.notifyByTableNames(tables)
                    }
                }
            }
            8 -> {
                this.receiver as SerialExecutor
                this.argument as Runnable
                try {
                    argument.run()
                } finally {
                    this.receiver.scheduleNext()
                }
            }
            9 -> {
                this.receiver as androidx.work.impl.WorkerWrapper
                this.argument as ListenableFuture<*>
                // The future is cancelled only when receiver.workerResultFuture.value is a
                // Cancellation. Kind 11 tests the opposite case.
                if (receiver.workerResultFuture.value is androidx.work.impl.utils.futures.Cancellation) {
                    argument.cancel(true)
                }
            }
            10 -> {
                this.receiver as List<ValueController>
                this.argument as ListenerHolder
                // state is reread for every controller, so controllers can see different values if
                // it changes during the loop; each controller stores the value before its callback
                // is invoked with it.
                for (controller in receiver) {
                    val value = argument.state
                    controller.currentValue = value
                    controller.updateCallback(controller.callback, value)
                }
            }
            11 -> {
                this.receiver as ForegroundTask
                this.argument as androidx.work.impl.utils.futures.SettableFuture<Any?>
                // If the task's future was not cancelled, the worker is started here and its
                // result future is chained into argument, so argument completes when the work
                // does; otherwise argument is cancelled with interruption allowed.
                if (receiver.future.value !is androidx.work.impl.utils.futures.Cancellation) {
                    argument.setFuture(receiver.worker.startWork())
                } else {
                    argument.cancel(true)
                }
            }
            12 -> {
                completeWorkFuture()
            }
            13 -> {
                this.receiver as BitmapPublisher
                this.argument as Bitmap
                receiver.target.deliver(argument)
            }
            14 -> {
                this.receiver as JobInfoSchedulerService
                this.argument as JobParameters
                // false tells the job scheduler the job is done and does not need rescheduling.
                receiver.jobFinished(argument, false)
            }
            15 -> {
                this.receiver as DeferredProvider
                val provider = argument as Provider<Any?>
                // Checked before the lock, so a repeated call fails at once; the delegate is then
                // set inside the lock together with clearing the handler.
                if (receiver.delegate != DeferredProvider.NOT_PROVIDED) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                val handler: DeferredHandler<Any?>?
                synchronized(receiver) {
                    // Taking and clearing the handler under the same lock that sets the delegate
                    // means later callers see the delegate and no pending handler.
                    handler = receiver.handler
                    receiver.handler = null
                    receiver.delegate = provider
                }

                // The handler runs outside the lock, so its work does not block other code
                // synchronizing on the receiver.
                handler!!.handle(provider)
            }
            16 -> {
                this.receiver as LazySet
                this.argument as Provider<*>
                synchronized(receiver) {
                    val values = receiver.values
                    // A null values set means the set is not yet resolved, so the provider is
                    // queued for later; once resolved, the provider is resolved now and its value
                    // added.
                    if (values == null) {
                        receiver.providers.add(argument)
                    } else {
                        values.add(argument.get())
                    }
                }
            }
            18 -> {
                this.receiver as HTMLActivity
                this.argument as WebView
                HtmlLoader.load(receiver, argument)
            }
            19 -> {
                this.receiver as TyranoActivity
                val data = argument as String

                receiver.webview.also {
                    // The HTML string is loaded with a fixed base URL, so relative links in the
                    // page resolve against it; the final null leaves no history URL.
                    it.loadDataWithBaseURL(
                        "http://127.0.0.1:4263/",
                        data,
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
            }
            else -> {
                this.receiver as UpdateService
                val updates = argument as List<UpdateService.Update>

                for (update in updates) {

                    // The notification id comes from the hash of the update id, so posting the
                    // same update again replaces its earlier notification instead of adding
                    // another.
                    val id = update.id.hashCode()

                    // Channels exist only from API 26; the channel is created again on every
                    // update, which the platform treats as an update of the existing channel with
                    // the same id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val name = receiver.getString(R.string.app_update)
                        val description = receiver.getString(R.string.app_update_channel_desc)

                        // Register the channel with the system
                        val channel = NotificationChannel(
                            "JoiPlay.Update",
                            name,
                            NotificationManager.IMPORTANCE_DEFAULT
                        ).apply {
                            this.description = description
                        }
                        val notificationManager =
                            receiver.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.createNotificationChannel(channel)
                    }

                    val i = Intent(receiver, UpdateActivity::class.java)

                    // The whole update is serialized to JSON so the activity can read it back from
                    // this extra.
                    i.putExtra("update", Json.Default.encodeToString(UpdateService.Update.serializer(), update))
                    // The current time in the action makes each Intent unequal to earlier ones, so
                    // getActivity with request code 0 creates a new pending intent carrying this
                    // extra instead of returning an older one with stale data.
                    i.action = "JoiPlay.Update.ACTION-" + update.id + "-" + System.currentTimeMillis()
                    // These flags reuse an existing top instance of the activity and clear
                    // activities above it, rather than stacking a new one.
                    i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    val pendingIntent = PendingIntent.getActivity(
                        receiver,
                        0,
                        i,
                        PendingIntent.FLAG_IMMUTABLE
                    )

                    val builder: NoticeBuilder
                    // Settings are applied inside with(), and builder = this captures the
                    // configured builder so the val is assigned exactly once.
                    with(NoticeBuilder(receiver, "JoiPlay.Update")) {
                        notification.icon = cyou.joiplay.joipad.R.drawable.ic_stat_notify
                        contentTitle = NoticeBuilder.text(receiver.getString(R.string.app_update))
                        contentText = NoticeBuilder.text(
                            receiver.getString(
                                R.string.app_update_content,
                                update.version
                            )
                        )
                        val style = BigTextStyle()
                        // The expanded text repeats the collapsed content text so the full message
                        // shows when the notification is expanded.
                        style.bigText = NoticeBuilder.text(
                            receiver.getString(
                                R.string.app_update_content,
                                update.version
                            )
                        )
                        setStyle(style)
                        priority = NotificationCompat.PRIORITY_DEFAULT
                        contentIntent = pendingIntent
                        // Auto-cancel removes the notification once the user taps it.
                        setAutoCancel(true)

                        builder = this
                    }

                    val notice = builder.build()
                    with(NotificationManagerCompat.from(receiver)) {
                        // notify is skipped when build() returns null.
                        notice?.also { notification ->
                            notify(id, notification)
                        }
                    }

                } // end for update
            } //end receiver is updateService
        } // end when
    } // end run

    // Completes the constraint-tracking worker's future, either with a retry result or by
    // following argument.
    private fun completeWorkFuture() {
        this.receiver as ConstraintTrackingWorker
        this.argument as ListenableFuture<Nothing>
        // The flag check and the completion of the future happen under one lock, so they cannot interleave
        // with other holders of receiver.lock.
        synchronized(receiver.lock) {
            if (receiver.areConstraintsUnmet) {
                // Unmet constraints end the work with a retry result instead of waiting on
                // argument.
                receiver.future.set(androidx.work.RetryResult())
            } else {
                // setFuture makes receiver.future mirror argument's outcome once argument
                // completes.
                receiver.future.setFuture(argument)
            }
        }
    }


} // end class TaskRunnable
