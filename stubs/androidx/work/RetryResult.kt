// Stand-in for WorkManager's obfuscated retry result.
package androidx.work

class RetryResult {
    override fun toString() = "Retry"
}
