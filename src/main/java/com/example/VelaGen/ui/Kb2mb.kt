/*
 * Turns a byte count into megabytes cut to six characters, and shows values starting with 0.00 as
 * <0.01MB.
 */
package com.example.VelaGen.ui

internal object Kb2mb: (Int) -> String {
    override fun invoke(bytes: Int): String {
        val mb = (bytes / 1024f /1024f).toString().take(6) + "MB"
        if (mb.startsWith("0.00")){
            return  "<0.01MB"
        }
        return  mb
    }
}
