/*
 * Serializable chapter record holding position, name, text and size; bookId and paging default to
 * 0.
 */
package com.example.VelaGen.ui

import kotlinx.serialization.Serializable

@Serializable
data class Chapter(val index:Int,val name:String, val content:String,val size:Int,val bookId:Int=0,val paging:Int=0){
}
