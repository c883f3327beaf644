/*
 * Shared Ktor client on the CIO engine that logs traffic and aborts any request running past sixty
 * seconds.
 */
package com.example.VelaGen.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.logging.Logging

val client = HttpClient(CIO) {
    install(Logging)
    install(HttpTimeout) {
        requestTimeoutMillis = 60000
    }
}
