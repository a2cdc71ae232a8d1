package cyou.joiplay.joiplay.html

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.tasks.TaskRunnable
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import fi.iki.elonen.NanoHTTPD
import java.io.File

/** Plays the Tyrano game in its "game" extra: its folder is served on 127.0.0.1:4263, where its page loads. */
class TyranoActivity : AppCompatActivity() {
    lateinit var webview: WebView
    private lateinit var server: GameServer

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val game = JoiPlay.json.decodeFromString(Game.serializer(), intent.getStringExtra("game")!!)
        val folder = File(game.folder)
        server = GameServer(folder)
        // The second argument runs the server as a daemon thread, so it does not keep the process
        // alive. The server must be up before the page can request files.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        webview = WebView(this)
        webview.settings.javaScriptEnabled = true
        setContentView(webview)
        // The page's text is read straight from the folder and handed to a kind-19 TaskRunnable,
        // posted to run once the view is attached.
        webview.post(TaskRunnable(this, 19, File(folder, "index.html").readText()))
    }

    override fun onDestroy() {
        // The server is stopped before the activity goes away, so the port is freed for the next
        // launch.
        server.stop()
        super.onDestroy()
    }

    private class GameServer(private val folder: File) : NanoHTTPD("127.0.0.1", 4263) {
        override fun serve(session: IHTTPSession): Response {
            // A request for "/" gives an empty path and so maps to index.html. For example,
            // "/data/a.js" becomes folder/data/a.js.
            val file = File(folder, session.uri.trimStart('/').ifEmpty { "index.html" })
            if (!file.isFile) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
            }
            // The MIME type is taken from the file name's extension, and the response length from
            // the file's size.
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.name), file.inputStream(), file.length())
        }
    }
}
