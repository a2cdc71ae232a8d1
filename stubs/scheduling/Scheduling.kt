// Stand-ins for the transport's Scheduler type and its Dispatcher, which holds what it is built from.
package scheduling

import android.content.Context
import cache.Cache
import clock.Clock
import java.util.concurrent.Executor
import logging.Logger
import store.Store

interface Scheduler

class Dispatcher(
    val context: Context?,
    val clock: Clock?,
    val store: Store?,
    val scheduler: Scheduler?,
    val executor: Executor?,
    val cache: Cache?,
    val logger: Logger?
)
