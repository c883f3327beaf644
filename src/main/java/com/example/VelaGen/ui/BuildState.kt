/*
 * Sealed set of build states, each subclass passing its fixed label to str.
 */
package com.example.VelaGen.ui

sealed class BuildState(val str : String) {
    class Select : BuildState("选择TXT")
    class Building : BuildState("打包中")
}
