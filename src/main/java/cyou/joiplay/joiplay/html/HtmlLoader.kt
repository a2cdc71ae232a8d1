/*
 * Finds a game's start page and loads it as a file URL in a WebView with JavaScript and file
 * access turned on. index.html at the folder's top is preferred over www/index.html.
 */
package cyou.joiplay.joiplay.html

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import java.io.File

object HtmlLoader {
    /** The game's index.html, in its folder or in www/; null when there is none. */
    fun findIndex(folder: File): File? =
        listOf(File(folder, "index.html"), File(folder, "www/index.html")).firstOrNull { it.isFile }

    @SuppressLint("SetJavaScriptEnabled")
    fun load(activity: HTMLActivity, webview: WebView) {
        webview.settings.javaScriptEnabled = true
        webview.settings.allowFileAccess = true
        webview.loadUrl(Uri.fromFile(findIndex(File(activity.game.folder))).toString())
    }
}
