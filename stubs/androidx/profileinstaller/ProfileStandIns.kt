// Stand-in for profileinstaller's obfuscated Runnable that writes the profile in the background.
package androidx.profileinstaller

import android.content.Context
import kotlin.concurrent.thread

class BackgroundProfileWriter(private val context: Context) : Runnable {
    override fun run() {
        thread(name = "ProfileInstaller") { ProfileInstaller.writeProfile(context) }
    }
}
