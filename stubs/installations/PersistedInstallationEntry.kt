// Stand-in for the installations' persisted entry: its seven values.
package installations

import com.google.firebase.installations.local.PersistedInstallation

data class PersistedInstallationEntry(
    val identifier: String?,
    val registrationStatus: PersistedInstallation.RegistrationStatus?,
    val authToken: String?,
    val refreshToken: String?,
    val expiresInSecs: Long?,
    val tokenCreationEpochInSecs: Long?,
    val extra: String?
)
