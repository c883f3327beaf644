/*
 * Json builder setup that turns on indented, multi-line output.
 */
package com.example.VelaGen

import kotlinx.serialization.json.JsonBuilder

object JsonPrettyPrint : (JsonBuilder) -> Unit {
    override fun invoke(json: JsonBuilder) {
        json.prettyPrint = true
    }
}
