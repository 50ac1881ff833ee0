package com.altatix.diagram.infra

import com.altatix.client.Json
import com.altatix.workspace.WorkspaceException

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import tools.jackson.databind.JsonNode

/** Shared connection for Terraform Registry GETs. */
private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()

/** GET a Registry JSON [path] under https://registry.terraform.io/v1/modules (404/429/other mapped). */
internal fun readRegistry(path: String): JsonNode {
    // [path] is appended verbatim, so it must be empty or begin with "/".
    val request = HttpRequest.newBuilder(URI.create("https://registry.terraform.io/v1/modules$path"))
        .timeout(Duration.ofSeconds(20))
        .header("Accept", "application/json")
        .GET()
        .build()
    return try {
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // The body stream is closed whether the status is parsed or mapped to an exception.
        response.body().use { body ->
            when (response.statusCode()) {
                200 -> Json.mapper.readTree(body)
                404 -> throw WorkspaceException(404, "The Terraform Registry has no documentation at this address or version.")
                429 -> throw WorkspaceException(429, "The Terraform Registry is busy. Try again in a moment.")
                else -> throw WorkspaceException(502, "The Terraform Registry returned HTTP ${response.statusCode()}.")
            }
        }
    } catch (e: IOException) {
        // Network failures are reported as 502, the same status as an unexpected HTTP code.
        throw WorkspaceException(502, "Could not reach the Terraform Registry. Check your connection and try again.")
    }
}
