// Stand-in for the font request's callback, which gets the retrieved Typeface.
package fonts

import android.graphics.Typeface

fun interface FontRequestCallback {
    fun onFontRetrieved(typeface: Typeface)
}
