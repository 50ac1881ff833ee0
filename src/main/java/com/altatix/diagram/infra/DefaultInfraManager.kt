/*
 * Builds an infrastructure graph from the workspace's Terraform files on every query, then hands
 * roots, diagram and rootFor to it. All .tf files are parsed concurrently on the IO dispatcher,
 * and their blocks are grouped by directory into modules. Parsed blocks live in a memory cache
 * keyed by path, size and modification time, so only changed files are parsed again. Each
 * directory's .terraform/modules/modules.json manifest supplies its installed modules. Without a
 * workspace root, the queries return null or an empty list.
 */
package com.altatix.diagram.infra

import com.altatix.cache.CacheRegistry
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraRoot
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class DefaultInfraManager(
    private val workspace: WorkspaceManager,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : InfraManager {

    /**
     * A file edit that changes its size or modification time produces a new key, so an older parse
     * is not returned for it.
     */
    private data class Parsed(val path: String, val size: Long, val modifiedNanos: Long)

    private val parses = MemoryCache<Parsed, List<TfBlock>>(
        scope,
        MemoryPolicy(MAX_FILES, IDLE)
    )

    fun registerCaches(registry: CacheRegistry) {
        registry.register("Infrastructure · parsed Terraform", parses)
    }

    override suspend fun roots(): List<InfraRoot> = graph()?.roots().orEmpty()

    /**
     * Trimming slashes makes "/net/" and "net" name the same module directory.
     */
    override suspend fun diagram(root: String): InfraDiagram? = graph()?.build(root.trim('/'))

    override suspend fun rootFor(file: String): String? = graph()?.rootFor(file.trim('/'))

    private suspend fun graph(): InfraGraph? {
        workspace.root ?: return null
        val files = workspace.tree().files.filter { it.endsWith(".tf") }
        if (files.isEmpty()) return InfraGraph(emptyMap())

        val root = workspace.root ?: return null
        val blocksByPath = coroutineScope {
            // The blocks function catches its own parse and read failures, so one bad file yields
            // an empty list instead of failing the whole graph.
            files.map { path -> async(Dispatchers.IO) { path to blocks(root, path) } }
                .awaitAll()
        }.toMap()
        // Files are grouped by parent directory, for example "net/main.tf" becomes "net" and
        // "main.tf" becomes "".
        val modules = files.groupBy { it.substringBeforeLast('/', "") }
            .mapValues { (_, paths) -> paths.flatMap { blocksByPath.getValue(it) } }
        return InfraGraph(modules, installed(modules.keys))
    }

    /** Parsed blocks for one file, cached by path, size and modification time. */
    private suspend fun blocks(root: Path, path: String): List<TfBlock> {
        val file = root.resolve(path).normalize()
        // A path that normalizes to somewhere outside the workspace root, for example through
        // "..", is skipped.
        if (!file.startsWith(root)) return emptyList()
        val attributes = runCatching { Files.readAttributes(file, BasicFileAttributes::class.java) }.getOrNull()
            ?: return emptyList()
        if (!attributes.isRegularFile) return emptyList()
        return try {
            val key = Parsed(path, attributes.size(), attributes.lastModifiedTime().to(TimeUnit.NANOSECONDS))
            parses.get(key) { TerraformReader.read(path, workspace.file(path).decodeToString()) }
        } catch (c: CancellationException) {
            currentCoroutineContext().ensureActive()
            emptyList()
        } catch (_: Exception) {
            emptyList()       // unreadable file → skip it
        }
    }

    /**
     * Maps each directory in [dirs] to the modules installed for it, keyed by module key, with
     * module directories resolved against the workspace and normalized. Directories without any
     * installed modules are left out.
     */
    private suspend fun installed(dirs: Set<String>): Map<String, Map<String, InstalledModule>> =
        dirs.filterNot { it.contains(".terraform") }
            .associateWith { installedModules(it) }
            .filterValues { it.isNotEmpty() }

    private suspend fun installedModules(dir: String): Map<String, InstalledModule> {
        // For example, "net" reads "net/.terraform/modules/modules.json", and the root directory
        // reads ".terraform/modules/modules.json".
        val manifest = ((if (dir.isEmpty()) "" else "$dir/") + ".terraform/modules/modules.json")
        val node = runCatching { Json.mapper.readTree(workspace.file(manifest).decodeToString()) }
            .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            .getOrNull() ?: return emptyMap()
        val modules = node.get("Modules") ?: return emptyMap()
        return modules.mapNotNull { m ->
            val key = m.get("Key")?.asString()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val relative = m.get("Dir")?.asString() ?: return@mapNotNull null
            // Dir is relative to the directory that holds the manifest.
            val moduleDir = if (dir.isEmpty()) relative else "$dir/$relative"
            key to InstalledModule(
                dir = normalize(moduleDir),
                source = m.path("Source").asString(""),
                version = m.get("Version")?.asString(),
            )
        }.toMap()
    }

    /** Collapses empty, `.` and `..` segments so paths match the module keys. */
    private fun normalize(path: String): String {
        val parts = ArrayDeque<String>()
        for (segment in path.split('/')) {
            // For example, "net/./../a//b" becomes "a/b". A leading ".." is dropped because
            // removeLastOrNull does nothing on an empty deque.
            when (segment) { "", "." -> Unit; ".." -> parts.removeLastOrNull(); else -> parts.addLast(segment) }
        }
        return parts.joinToString("/")
    }

    companion object {
        const val MAX_FILES = 4000L
        val IDLE: Duration = Duration.ofMinutes(30)
    }
}
