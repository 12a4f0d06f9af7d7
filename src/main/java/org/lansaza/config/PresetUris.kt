package org.lansaza.config

import android.content.Context

/**
 * Content uris of a space's data: "content://<package>.provider/<variant>/<index>/<part>".
 */
object PresetUris {

    @JvmStatic
    fun uriFor(context: Context, space: EnvConfig, part: String): String =
        "content://${context.packageName}.provider/${space.name}/${space.index}/$part"

    @JvmStatic
    fun styleUri(context: Context, space: EnvConfig): String = uriFor(context, space, "style")
}
