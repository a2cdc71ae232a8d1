// Stand-in for WorkManager's obfuscated retry result.
package androidx.work

class l_2 {
    override fun toString() = "Retry"
}
