/*
 * Tests ModuleRegistry against a fake fetch function instead of the network. The lambda records
 * every path it is asked for, answers for the module ns/vpc/aws, each listed version of it and
 * searches, and throws a 404 WorkspaceException for anything else. The cases cover choosing a
 * version from a Terraform constraint, fetching exact and installed versions directly, reading a
 * submodule's manual, refusing bad input with 400 before any fetch, paging searches, and
 * readRegistry's status mapping against a local server. Failures are also written through the
 * Notifier into log.
 */
package com.altatix.diagram.infra

import com.altatix.client.Json
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceException
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class ModuleRegistryTest {
    /**
     * 2.1.0-beta.1 is a prerelease, so no constraint in these tests selects it.
     */
    private val versions = listOf("1.0.0", "1.2.0", "1.4.2", "1.9.1", "2.0.0", "2.1.0-beta.1")
    private val asked = mutableListOf<String>()
    private val log = ByteArrayOutputStream()

    /**
     * A fake registry answer for one version: its root manual, one submodule, and the full version
     * list that constraint matching chooses from.
     */
    private fun details(version: String) = """
        {"version": "$version", "description": "VPC", "versions": ${versions.map { "\"$it\"" }},
         "root": {"readme": "root $version", "inputs": [{"name": "cidr", "type": "string", "required": true}, {"name": "azs", "default": ["a"]}], "outputs": [{"name": "id"}]},
         "submodules": [{"path": "modules/sub", "readme": "sub", "inputs": [], "outputs": []}]}
    """

    /**
     * The bare module path answers with the details of 2.0.0, a path ending in a listed version
     * answers with that version, and paths starting with /search? or ? answer with one search
     * page.
     */
    private val registry = ModuleRegistry(Notifier(PrintStream(log))) { path ->
        asked += path
        when {
            path == "/ns/vpc/aws" -> Json.mapper.readTree(details("2.0.0"))
            path.startsWith("/ns/vpc/aws/") && path.substringAfterLast('/') in versions -> Json.mapper.readTree(details(path.substringAfterLast('/')))
            path.startsWith("/search?") || path.startsWith("?") -> Json.mapper.readTree(
                """{"meta": {"next_offset": 16}, "modules": [{"namespace": "ns", "name": "vpc", "provider": "aws", "version": "2.0.0"}]}""")
            else -> throw WorkspaceException(404, "none")
        }
    }

    /**
     * Returns the version the registry settles on for a constraint, optionally given an installed
     * version.
     */
    private fun version(constraint: String, installed: String = "") = runBlocking { registry.manual("ns/vpc/aws", constraint, installed).version }

    @Test
    fun `constraints choose the highest stable version that every condition allows`() {
        // Each constraint picks the highest stable version it allows. ~> 1.2 allows any 1.x from
        // 1.2 up, which gives 1.9.1, while ~> 1.2.0 allows only 1.2.x, which gives 1.2.0, and ~>
        // 1.4.0 gives 1.4.2.
        assertEquals(
            listOf("2.0.0", "1.9.1", "1.2.0", "2.0.0", "1.9.1", "1.9.1", "1.2.0", "1.4.2"),
            listOf("", ">= 1.2, < 2.0", "<= 1.2", "> 1.9.1", "!= 2.0.0", "~> 1.2", "~> 1.2.0", "~> 1.4.0").map { version(it) },
        )
        // No listed version is below 1.0, and the only one at 2.1 or above is the prerelease, so
        // both constraints fail with 404.
        assertEquals(404, assertFailsWith<WorkspaceException> { version("< 1.0") }.status)
        assertEquals(404, assertFailsWith<WorkspaceException> { version(">= 2.1") }.status)
    }

    @Test
    fun `exact and installed versions are fetched directly, and a first answer that fits is reused`() {
        // Traced through asked: an exact = constraint and an installed version are fetched by
        // their own path, and an empty constraint takes the latest answer as it is. For ~> 1.2 the
        // latest answer, 2.0.0, does not fit, so the chosen 1.9.1 is fetched next.
        assertEquals("1.4.2", version("= 1.4.2"))
        assertEquals("1.0.0", version("~> 1.2", installed = "1.0.0"))
        assertEquals("2.0.0", version(""))
        assertEquals("1.9.1", version("~> 1.2"))
        assertEquals(listOf("/ns/vpc/aws/1.4.2", "/ns/vpc/aws/1.0.0", "/ns/vpc/aws", "/ns/vpc/aws", "/ns/vpc/aws/1.9.1"), asked)
        val manual = runBlocking { registry.manual("ns/vpc/aws", "", "") }
        // Inputs keep a type only when one is given and a default as JSON text, and required is
        // false unless set.
        assertEquals(listOf(RegistryField("cidr", "", "string", true, null), RegistryField("azs", "", null, false, "[\"a\"]")), manual.inputs)
        assertEquals("root 2.0.0", manual.readme)
        // A double slash separates the module address from a submodule path, whose manual is
        // looked up in the submodules list.
        assertEquals("sub", runBlocking { registry.manual("ns/vpc/aws//modules/sub", "", "") }.readme)
        assertEquals(404, assertFailsWith<WorkspaceException> { runBlocking { registry.manual("ns/vpc/aws//modules/none", "", "") } }.status)
        assertEquals(404, assertFailsWith<WorkspaceException> { runBlocking { registry.manual("ns/other/aws", "", "") } }.status)
        // A failed fetch is logged together with the exception's message.
        assert("Module documentation: failed · none" in log.toString())
    }

    @Test
    fun `invalid addresses, constraints and searches are refused with 400`() = runBlocking {
        // A bad address, constraint, installed version, offset, over-long query or provider with
        // ../ is refused before the fetch function runs, which the empty asked list confirms.
        for (call in listOf<suspend () -> Any>(
            { registry.manual("not a source", "", "") },
            { registry.manual("ns/vpc/aws", "about 2", "") },
            { registry.manual("ns/vpc/aws", "", "latest") },
            { registry.search("vpc", "", "-1") },
            { registry.search("vpc", "", "x") },
            { registry.search("v".repeat(301), "", "") },
            { registry.search("vpc", "aws/../x", "") },
        )) assertEquals(400, assertFailsWith<WorkspaceException> { call() }.status)
        assertEquals(emptyList(), asked)
    }

    @Test
    fun `search pages the registry, and a blank query lists modules`() = runBlocking {
        // The next offset comes from meta.next_offset, and the space in the query is encoded as +.
        val page = registry.search("big vpc", "aws", "16")
        assertEquals(RegistryPage(listOf(RegistryEntry("ns/vpc/aws", "2.0.0", "")), 16), page)
        registry.search(" ", "", "")
        // A blank provider and offset become an empty provider and offset 0 with limit 16, and a
        // blank query is sent on a path that starts with ? instead of /search?.
        assertEquals(listOf("/search?limit=16&offset=16&q=big+vpc&provider=aws", "?limit=16&offset=0&q=+&provider="), asked)
    }

    @Test
    fun `readRegistry maps each status and an unreachable address`() {
        // Each request is answered with the status named by the last path segment, which is echoed
        // in the body; port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val status = exchange.requestURI.path.substringAfterLast('/').toInt()
            val body = """{"status": $status}""".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The registry base URL is read from the terraform.registry system property, which is
        // restored afterwards.
        val before = System.getProperty("terraform.registry")
        try {
            System.setProperty("terraform.registry", "http://127.0.0.1:${server.address.port}/v1/modules")
            assertEquals(200, readRegistry("/200").path("status").asInt())
            // 404 and 429 pass through unchanged, while a 500 from the server is reported as 502.
            assertEquals(listOf(404, 429, 502), listOf("/404", "/429", "/500").map { assertFailsWith<WorkspaceException> { readRegistry(it) }.status })
            server.stop(0)
            // With the server stopped the address is unreachable, which is also reported as 502.
            assertEquals(502, assertFailsWith<WorkspaceException> { readRegistry("/200") }.status)
        } finally {
            server.stop(0)
            if (before == null) System.clearProperty("terraform.registry") else System.setProperty("terraform.registry", before)
        }
    }
}
