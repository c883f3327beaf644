/*
 * Starts MainActivity under Robolectric, checks that it has put main.js into helloNodeDir, and
 * posts /build requests to localhost:8000 for a folder holding no toolkit, expecting HTTP 500 both
 * times. postBuild retries each IOException, such as a refused connection while the server is
 * still starting, every 200 ms until 20 s have passed, then rethrows it.
 */
package com.example.VelaGen

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeServerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startCopiesTheServerAndABuildWithoutToolkitGetsAnErrorAnswer() {
        // The folder is made empty, so the build finds no toolkit in it.
        val dir = File(rule.activity.filesDir, "no-toolkit").apply { mkdirs() }
        assertEquals(500, postBuild(dir.path))
        // A second 500 shows the server still answers after a failed build.
        assertEquals(500, postBuild(dir.path))
        assertTrue(File(rule.activity.helloNodeDir, "main.js").exists())
    }
}

/** Posts /build as the app does, waiting up to 20 s for the server to come up. */
fun postBuild(path: String): Int {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        try {
            val connection = URL("http://localhost:8000/build").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write("{\"path\":\"$path\"}".toByteArray()) }
            // responseCode returns any status, 500 included, without throwing, so only connection
            // failures reach the retry.
            return connection.responseCode
        } catch (e: java.io.IOException) {
            // The deadline is checked only after a failure, so an attempt may begin just before it
            // runs out.
            if (System.currentTimeMillis() > deadline) throw e
            Thread.sleep(200)
        }
    }
}
