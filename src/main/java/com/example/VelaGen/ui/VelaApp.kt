/*
 * Serializable app metadata record; only rawLink and link are mutable, and they default to null.
 */
package com.example.VelaGen.ui

import kotlinx.serialization.Serializable

@Serializable
data class VelaApp(
    val name: String,
    val version: String,
    val description: String,
    val icon: String,
    val author: String,
    val path: String,
    var rawLink: String? = null,
    var link: String? = null,
)
