// Stand-in for the snapshot that OptionsBuilder.buildSnapshot makes: its six values.
package snapshot

data class OptionsSnapshot(
    val identifier: String?,
    val version: String?,
    val creationTime: String?,
    val authToken: String?,
    val refreshToken: String?,
    val extra: String?
)
