/*
 * Defines a closed set of pick types whose only case is the singleton More.
 */
package com.example.VelaGen

sealed class PickType {
    object More : PickType()
}
