/*
 * Holds one music item's descriptive fields as an immutable serializable value; defaults let
 * decoding succeed when keys are absent.
 */
package com.example.VelaGen.data

import kotlinx.serialization.Serializable

@Serializable
data class MusicItem(
    val name: String = "",
    val singer: String = "",
    val album: String? = null,
    val duration: String = "",
    val path: String? = null,
    val cover: String? = null,
    val bitrate: Int = 0,
    val lyrics: String = ""
)
