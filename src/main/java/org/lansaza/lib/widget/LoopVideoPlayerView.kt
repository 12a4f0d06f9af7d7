package org.lansaza.lib.widget

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.widget.VideoView
import ef.R
import org.lansaza.lib.extensions.toUriStringOrNull

class LoopVideoPlayerView @JvmOverloads constructor(context: Context,
                                                    attrs: AttributeSet? = null,
                                                    defStyleAttr: Int = 0) : VideoView(context, attrs, defStyleAttr) {

    init {
        context.obtainStyledAttributes(attrs, R.styleable.LoopVideoPlayerView).apply {
            // Only an attribute that converts to a URI string is applied; any scheme other than
            // raw is passed to the VideoView as is.
            getString(R.styleable.LoopVideoPlayerView_videoUri)?.toUriStringOrNull()?.let {
                setVideoURIString(it)
            }
            recycle()
        }
        // Every prepared video loops and starts on its own, with no separate start call.
        setOnPreparedListener { mp -> onPrepared(mp) }
    }

    private fun onPrepared(mp: MediaPlayer) {
        mp.isLooping = true
        mp.start()
    }

    fun setVideoURIString(uriString: String) {
        // Implement support for raw videos
        val uri = Uri.parse(uriString)
        if (uri.scheme == "raw") {
            val rawUri = Uri.parse("android.resource://${context.packageName}/raw/${uri.host}")
            setVideoURI(rawUri)
            return
        }
        // Any other or missing scheme is passed to the VideoView as is.
        setVideoURI(uri)
    }
}
