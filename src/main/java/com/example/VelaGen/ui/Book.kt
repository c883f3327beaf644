/*
 * Serializable book record in which every field except name and count has a default, so decoded
 * input may omit them.
 */
package com.example.VelaGen.ui

import kotlinx.serialization.Serializable

@Serializable
data class Book(
    val name: String,
    val count: Int,
    val start: Int = 0,
    val cover: Boolean = false,
    val end: Int = 0,
    val byteSize: Int = 0,
    val chapters: List<Chapter> = emptyList()
)
