/*
 * Immutable preset credits whose fields default to "". Each Builder setter swaps in a modified
 * copy and returns the builder for chaining, and build returns the current copy.
 */
package org.lansaza.api.preset

/**
 * The name, author and email that a preset is exported with.
 */
data class PresetInfo(
    val name: String = "",
    val author: String = "",
    val email: String = "",
) {
    class Builder(private var info: PresetInfo = PresetInfo()) {
        fun setAuthor(author: String) = apply { info = info.copy(author = author) }

        fun setEmail(email: String) = apply { info = info.copy(email = email) }

        fun build(): PresetInfo = info
    }
}
