// Stand-in for the transport's scheduler configuration: a Provider of the Scheduler that it holds.
package config

import javax.inject.Provider
import scheduling.Scheduler

class Config(private val scheduler: Scheduler?) : Provider<Scheduler?> {
    override fun get() = scheduler
}
