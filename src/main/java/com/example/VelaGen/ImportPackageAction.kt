/*
 * A no-argument callback that opens the activity's file picker limited to ZIP files.
 */
package com.example.VelaGen

class ImportPackageAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.pickFile("application/zip")
    }
}
