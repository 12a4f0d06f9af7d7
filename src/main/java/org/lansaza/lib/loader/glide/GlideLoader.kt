/*
 * Wraps a Glide request in a CustomTarget, so the caller receives the drawable as a callback
 * instead of binding it to a view. The clear callback is empty, so nothing is released or reset
 * when Glide clears the request.
 */
package org.lansaza.lib.loader.glide

import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Runs a Glide request and hands the loaded drawable to [onLoaded]; a failed load calls nothing.
 */
object GlideLoader {
    fun load(request: RequestBuilder<Drawable>, onLoaded: (Drawable) -> Unit) {
        request.into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = onLoaded(resource)

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }
}
