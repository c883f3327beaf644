/*
 * Shows a short toast, then opens the same ZIP file picker that package import uses.
 */
package com.example.VelaGen

import android.widget.Toast

class ReinstallAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Toast.makeText(activity, "重新安装打包环境", Toast.LENGTH_SHORT).show()
        activity.pickFile("application/zip")
    }
}
