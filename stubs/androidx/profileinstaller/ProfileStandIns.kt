// Stand-in for profileinstaller's obfuscated Runnable that writes the profile in the background (e_2).
package androidx.profileinstaller

import android.content.Context
import kotlin.concurrent.thread

@Suppress("UNUSED_PARAMETER")
class e_2(private val context: Context, kind: Int) : Runnable {
    override fun run() {
        thread(name = "ProfileInstaller") { ProfileInstaller.writeProfile(context) }
    }
}
