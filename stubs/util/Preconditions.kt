// Stand-in for the builders' precondition helpers.
package util

object Preconditions {
    /** Hands the value back; null passes, as a value that is not required may stay unset. */
    fun <T> verify(value: T): T = value
}
