/*
 * Robolectric tests of game updates. The first serves a file from a JDK HttpServer on loopback and
 * checks that updateGameDBBlock stores it byte for byte. The second stores two games and a game
 * database zip listing newer versions, then runs checkGameUpdates. The UpdateService it starts is
 * run by hand to post one notice, and the notice's intent opens UpdateActivity.
 */
package cyou.joiplay.joiplay

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.activities.UpdateActivity
import cyou.joiplay.joiplay.services.UpdateService
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.updateGameDBBlock
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import net.lingala.zip4j.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun gameDatabaseIsDownloadedFromItsUrl() {
        val served = File(app.cacheDir, "served.zip").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/games.zip") { exchange ->
            exchange.sendResponseHeaders(200, served.length())
            exchange.responseBody.use { it.write(served.readBytes()) }
        }
        server.start()
        try {
            val file = File(app.filesDir, "games.zip")
            updateGameDBBlock(URL("http://127.0.0.1:${server.address.port}/games.zip"), file)
            assertEquals(served.readBytes().toList(), file.readBytes().toList())
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun newerVersionsPostNoticesThatOpenTheUpdate() {
        JoiPlay.saveGameMap(JoiPlay.GameMap(mutableMapOf("a" to Game("a", "Alpha", version = "1.0"), "b" to Game("b", "Beta", version = "2.1"))))
        // Only a is newer (1.2 over 1.0), and b is at the same version, so exactly one notice is
        // expected.
        val list = File(app.cacheDir, "games.json").apply { writeText("""[{"id":"a","version":"1.2"},{"id":"b","version":"2.1","name":"Beta"}]""") }
        ZipFile(File(app.filesDir, "games.zip")).addFile(list)
        LauncherUtils.checkGameUpdates(app)
        var started: Intent? = null
        // Polls for up to about five seconds. Once a service intent is found, the elvis operator
        // keeps it and the sleeps stop.
        repeat(500) { started = started ?: shadowOf(app).nextStartedService.also { if (it == null) Thread.sleep(10) } }
        // The started service is not run by Robolectric, so it is created and given a start
        // command here.
        Robolectric.buildService(UpdateService::class.java, started).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("JoiPlay.Update", notice.channelId)
        assertEquals("Version 1.2 is available.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // savedIntent is the intent wrapped by the notice's PendingIntent, used to open
        // UpdateActivity as a tap would.
        val opened = shadowOf(notice.contentIntent).savedIntent
        val activity = Robolectric.buildActivity(UpdateActivity::class.java, opened).setup().get()
        val shown = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals("Alpha\nVersion 1.2 is available.", shown.text.toString())
    }
}
