/*
 * Searches the Terraform module registry and reads a module's published documentation for one
 * resolved version. Every request goes through `fetch`, which defaults to `readRegistry`: a
 * blocking GET that returns the parsed JSON or throws a `WorkspaceException` carrying an
 * HTTP-style status. `search` and `manual` each validate their input first, then register a
 * notifier task. They run the fetch on the IO dispatcher and end the task as done, cancelled or
 * failed. `manual` resolves a version from the installed version, an exact constraint, or the
 * newest stable version that meets every condition, then picks the root or submodule
 * documentation.
 */
package com.altatix.diagram.infra

import com.altatix.client.Json
import com.altatix.jackson.mapElements
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.workspace.WorkspaceException
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.semver4j.Semver
import tools.jackson.databind.JsonNode

/** Shared connection for Terraform Registry GETs. */
private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()

/**
 * GET a Registry JSON [path] under https://registry.terraform.io/v1/modules (404/429/other mapped), or under the base
 * address that the system property `terraform.registry` or the environment variable `TERRAFORM_REGISTRY` names.
 */
internal fun readRegistry(path: String): JsonNode {
    // A system property takes precedence over the environment variable, which takes precedence
    // over the public default. The path is appended as-is, and callers pass paths that start with
    // "/" or "?".
    val base = System.getProperty("terraform.registry") ?: System.getenv("TERRAFORM_REGISTRY") ?: "https://registry.terraform.io/v1/modules"
    val request = HttpRequest.newBuilder(URI.create("$base$path"))
        .timeout(Duration.ofSeconds(20))
        .header("Accept", "application/json")
        .GET()
        .build()
    return try {
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // The body stream is closed on every status branch, including the error statuses that
        // throw.
        response.body().use { body ->
            when (response.statusCode()) {
                200 -> Json.mapper.readTree(body)
                404 -> throw WorkspaceException(404, "The Terraform Registry has no documentation at this address or version.")
                429 -> throw WorkspaceException(429, "The Terraform Registry is busy. Try again in a moment.")
                else -> throw WorkspaceException(502, "The Terraform Registry returned HTTP ${response.statusCode()}.")
            }
        }
    } catch (e: IOException) {
        throw WorkspaceException(502, "Could not reach the Terraform Registry. Check your connection and try again.")
    }
}

/** Searches public Terraform registry modules and reads their published documentation. */
class ModuleRegistry(
    private val notifier: Notifier,
    private val fetch: (String) -> JsonNode = ::readRegistry,
) {
    suspend fun search(query: String, provider: String, offset: String): RegistryPage {
        // An empty offset means 0. A non-numeric offset such as "abc", or a negative one such as
        // "-1", is rejected with 400 before any request is made.
        val start = offset.ifEmpty { "0" }.toIntOrNull()
        if (start == null || start < 0 || query.length > 300 ||
            provider.isNotEmpty() && !provider.matches(NAME)
        ) throw WorkspaceException(400, "Invalid module search.")
        // After `begin`, each exit path below calls exactly one of `done`, `cancelled` or
        // `failed`.
        val running = notifier.begin(Work("terraform-registry", "Module search"))
        return try {
            runInterruptible(Dispatchers.IO) {
                // A blank query lists modules without the "/search" path. The query is
                // URL-encoded, but the provider is not; it is inserted raw after being checked
                // against NAME. For example, query "vpc", offset 16 and provider "aws" give
                // "/search?limit=16&offset=16&q=vpc&provider=aws".
                val path = (if (query.isBlank()) "" else "/search") +
                    "?limit=16&offset=$start&q=${URLEncoder.encode(query, Charsets.UTF_8)}" +
                    "&provider=$provider"
                val response = fetch(path)
                RegistryPage(
                    response.path("modules").mapElements {
                        // The entry id joins three fields into "namespace/name/provider".
                        RegistryEntry(
                            listOf("namespace", "name", "provider").joinToString("/") { key ->
                                it.path(key).asString()
                            },
                            it.path("version").asString(),
                            it.path("description").asString(""),
                        )
                    },
                    response.path("meta").get("next_offset")?.takeIf { it.isNumber() }?.asInt(),
                )
            }.also { running.done("") }
        } catch (e: CancellationException) {
            // Cancellation and interruption are caught before Throwable, so they are reported as
            // cancelled rather than as failures, and are then rethrown.
            running.cancelled()
            throw e
        } catch (e: InterruptedException) {
            running.cancelled()
            throw e
        } catch (e: Throwable) {
            running.failed(FailureReason.of(e))
            throw e
        }
    }

    suspend fun manual(source: String, constraint: String, installed: String): ModuleManual {
        // PUBLIC_SOURCE accepts an address such as "ns/vpc/aws", optionally followed by a nested
        // path such as "//modules/subnet".
        if (!source.matches(PUBLIC_SOURCE) || source.length > 400 || constraint.length > 200)
            throw WorkspaceException(400, "Invalid public module address or version.")
        val running = notifier.begin(Work("terraform-registry", "Module documentation"))
        return try {
            runInterruptible(Dispatchers.IO) {
                val address = source.substringBefore("//")
                // Parsing the constraint before any fetch means a malformed constraint fails with
                // 400 without a network call.
                val constraints = requirements(constraint)
                val installedVersion = installed.takeIf(String::isNotBlank)?.let {
                    Semver.parse(it)?.toString() ?: throw WorkspaceException(
                        400,
                        "Invalid installed module version.",
                    )
                }
                // An installed version always wins. Otherwise the constraint, with one leading "="
                // removed, is used directly only when it parses as a version; a constraint such as
                // "~> 1.2" yields null here.
                val direct = installedVersion ?: Semver.parse(constraint.trim().removePrefix("=").trim())?.toString()
                // With no direct version, this request returns the module's latest record, which
                // includes its "versions" list.
                val first = fetch("/$address${direct?.let { "/$it" } ?: ""}")
                // Only versions without a pre-release part are considered. An empty constraint
                // produces no predicates, so `all` is true and the highest stable version is
                // chosen.
                val version = direct ?: first.path("versions").mapNotNull { Semver.parse(it.asString()) }
                    .filter { it.preRelease.isEmpty() && constraints.all { rule -> rule(it) } }
                    .maxOrNull()?.toString() ?: throw WorkspaceException(
                        404,
                        "No published version matches ${constraint.ifEmpty { "this module" }}.",
                    )
                // The first response is reused when it already describes the chosen version, which
                // saves a second request.
                val module = if (first.path("version").asString("") == version) first else fetch("/$address/$version")
                val nested = source.substringAfter("//", "")
                // An empty nested path selects the root documentation. Otherwise the submodule
                // whose "path" equals the nested path exactly is chosen, and a missing match
                // throws 404.
                val content = if (nested.isEmpty()) module.path("root") else module.path("submodules")
                    .firstOrNull { it.path("path").asString("") == nested } ?: throw WorkspaceException(
                        404,
                        "Version $version has no published documentation for $nested.",
                    )
                // Each input and output field is built from the chosen content. A default that is
                // a JSON string is kept as plain text; any other value, such as a number or list,
                // is kept as JSON text.
                fun fields(key: String) = content.path(key).mapElements {
                    RegistryField(
                        it.path("name").asString(),
                        it.path("description").asString(""),
                        it["type"]?.asString(),
                        it.path("required").asBoolean(false),
                        it["default"]?.let { value -> if (value.isString) value.asString() else value.toString() },
                    )
                }
                ModuleManual(
                    source,
                    version,
                    module.path("description").asString(""),
                    content.path("readme").asString(""),
                    fields("inputs"),
                    fields("outputs"),
                )
            }.also { running.done("") }
        } catch (e: CancellationException) {
            running.cancelled()
            throw e
        } catch (e: InterruptedException) {
            running.cancelled()
            throw e
        } catch (e: Throwable) {
            running.failed(FailureReason.of(e))
            throw e
        }
    }

    companion object {
        private val NAME = Regex("[A-Za-z0-9][A-Za-z0-9_-]*")
        val PUBLIC_SOURCE = Regex("$NAME/$NAME/$NAME(?://$NAME(?:/$NAME)*)?")
        /**
         * A condition has an optional operator, one to three numeric parts, and an optional
         * pre-release or build suffix.
         */
        private val CONDITION = Regex("(>=|<=|!=|~>|>|<|=)?\\s*(\\d+(?:\\.\\d+){0,2})([-+][\\w.+-]+)?")

        /** Turns a comma-separated Terraform version constraint into one predicate per condition. */
        private fun requirements(value: String): List<(Semver) -> Boolean> = value.takeIf(String::isNotBlank)?.split(',')
            ?.map { part ->
                val match = CONDITION.matchEntire(part.trim()) ?: throw WorkspaceException(
                    400,
                    "Unrecognized Terraform version constraint: $part",
                )
                val (operator, core, suffix) = match.destructured
                val target = run {
                    val parts = core.split('.')
                    // Missing parts are padded with zeros, so "1.2" becomes "1.2.0" before the
                    // suffix is appended.
                    Semver.parse((parts + List(3 - parts.size) { "0" }).joinToString(".") + suffix)
                        ?: throw WorkspaceException(400, "Invalid Terraform version: $part")
                }
                // The precision decides how strict "~>" is. With "~> 1.2", version 1.5.0 matches
                // but 2.0.0 does not. With "~> 1.2.3", version 1.2.9 matches but 1.3.0 does not,
                // because the minor part must also be equal. No operator, or "=", requires exact
                // equality.
                val precision = core.split('.').size
                val check = { version: Semver ->
                    when (operator) {
                        "<" -> version < target
                        "<=" -> version <= target
                        ">" -> version > target
                        ">=" -> version >= target
                        "!=" -> version != target
                        "~>" -> version >= target && version.major == target.major &&
                            (precision < 3 || version.minor == target.minor)
                        else -> version == target
                    }
                }
                check
            }.orEmpty()
    }
}
