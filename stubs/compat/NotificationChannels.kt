// Stand-in for an obfuscated channel helper that hands on to the platform's NotificationChannel.
package compat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

object NotificationChannels {
    /** The platform's channels need no preparation. */
    fun prepare() {}

    @RequiresApi(Build.VERSION_CODES.O)
    fun create(id: String, name: CharSequence) = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
}
