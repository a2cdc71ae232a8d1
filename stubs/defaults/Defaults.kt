// Stand-in for the transport's defaults: the Provider of its Logger.
package defaults

import javax.inject.Provider
import logging.Logger

object Defaults {
    private val logger = object : Logger {}

    val provider = Provider<Logger> { logger }
}
