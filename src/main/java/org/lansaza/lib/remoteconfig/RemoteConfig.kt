/*
 * Decides whether a pack is sold apart from the app. It also maps a featured config value, a JSON
 * object with an items array, onto FeaturedItem objects named by Gson's @SerializedName.
 */
package org.lansaza.lib.remoteconfig

import android.content.Context
import com.google.gson.annotations.SerializedName
import org.lansaza.lib.utils.JsonUtils

/**
 * The loader's view of the remote config: the featured packs it offers.
 */
object RemoteConfig {

    /**
     * Whether an app's preset pack is sold apart from the app: every pack but the app's own is,
     * so it stays locked until the user's licence unlocks it.
     */
    fun isPaidPack(context: Context, pkg: String): Boolean = pkg != context.packageName

    /**
     * One pack of the featured list, as the remote config value describes it.
     */
    class FeaturedItem {
        /**
         * JSON keys differ from property names where marked; for example, "package" fills
         * packageName and "license_url" fills licenseUrl.
         */
        @SerializedName("title")
        var title: String? = null
        @SerializedName("description")
        var description: String? = null
        @SerializedName("author")
        var author: String? = null
        @SerializedName("version")
        var version: String? = null
        @SerializedName("url")
        var url: String? = null
        @SerializedName("package")
        var packageName: String? = null
        @SerializedName("license_url")
        var licenseUrl: String? = null
        /**
         * Every property has a default, so Kotlin gives the class a no-argument constructor, and
         * an item whose JSON omits "enabled" stays enabled.
         */
        @SerializedName("enabled")
        var isEnabled: Boolean = true

        /**
         * Wraps the top-level "items" array; for example, {"items":[{"title":"A"}]} yields one
         * enabled item titled A, with its other text fields null.
         */
        class FeaturedItems {
            @SerializedName("items")
            var featuredItems: List<FeaturedItem>? = null
        }

        companion object {
            /**
             * @return the items of a featured config value, null when it does not parse
             */
            fun parseRemoteConfig(value: String?): FeaturedItems? =
                JsonUtils.fromJson(value, FeaturedItems::class.java)
        }
    }
}
