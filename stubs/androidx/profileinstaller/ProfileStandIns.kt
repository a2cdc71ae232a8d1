// Stand-ins for profileinstaller's obfuscated helpers: an async Handler (h_2) and the Runnable that writes the
// profile in the background (e_2).
package androidx.profileinstaller

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

object h_2 {
    fun a(looper: Looper): Handler = Handler.createAsync(looper)
}

@Suppress("UNUSED_PARAMETER")
class e_2(private val context: Context, kind: Int) : Runnable {
    override fun run() {
        thread(name = "ProfileInstaller") { ProfileInstaller.writeProfile(context) }
    }
}
