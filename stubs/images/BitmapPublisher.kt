// Stand-in for an image request's publisher: hands the loaded bitmap to its target.
package images

import android.graphics.Bitmap

class BitmapPublisher(val target: Target) {
    fun interface Target {
        fun deliver(bitmap: Bitmap)
    }
}
