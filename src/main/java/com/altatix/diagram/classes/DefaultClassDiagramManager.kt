package com.altatix.diagram.classes

import com.altatix.cache.CacheRegistry
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.ClassBox
import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.ParsedSource
import com.altatix.sourceparser.SourceParser
import com.altatix.workspace.WorkspaceManager
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Builds class diagrams for a workspace folder or around one focus class: the files are parsed
 * through a shared parse cache and the parsed sources, together with the workspace's type links,
 * are handed to ClassGraph.
 */
internal class DefaultClassDiagramManager(
    private val workspace: WorkspaceManager,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : ClassDiagramManager {
    private val diagrams = MemoryCache<Asked, Drawn>(
        scope,
        MemoryPolicy(maxEntries = MAX_DIAGRAMS, idleTtl = DIAGRAM_IDLE),
    )

    // parsed files, keyed by path and content fingerprint
    private val parses = MemoryCache<Parsed, ParsedSource>(
        scope,
        MemoryPolicy(maxEntries = MAX_PARSES, idleTtl = PARSE_IDLE),
    )
    /**
     * Only one snapshot's links are kept, so a new snapshot or root replaces the previous list.
     */
    private val typeLinks = MemoryCache<Snapshot, List<TypeLink>>(
        scope,
        MemoryPolicy(maxEntries = 1, idleTtl = LINKS_IDLE),
    )

    override suspend fun diagram(path: String, focus: String?): ClassDiagram? {
        val root = workspace.root ?: return null
        // Answers are kept per workspace root and snapshot. The snapshot may be null; the root alone
        // then separates the kept answers.
        val at = Snapshot(root.toString(), workspace.status().snapshot)
        // A null diagram (unknown focus class or no home file) is wrapped in Drawn, so it is kept
        // for the same root, snapshot, path and focus like any drawn answer. The path is trimmed
        // of slashes so "/a/" and "a" share one entry.
        return diagrams.get(Asked(at, path.trim('/'), focus)) { Drawn(draw(at, path, focus)) }.diagram
    }

    /** Exposes the caches in the shared cache registry. */
    fun registerCaches(registry: CacheRegistry) {
        registry.register("Class diagrams", diagrams)
        registry.register("Class diagrams · parsed files", parses)
        registry.register("Class diagrams · type links", typeLinks)
    }

    private suspend fun draw(at: Snapshot, path: String, focus: String?): ClassDiagram? {
        // the workspace's type links, kept per snapshot
        val links = typeLinks.get(at) { workspace.typeLinks() }
        val scope = path.trim('/')
        val files: List<String>
        var skipped = 0
        if (focus == null) {
            // An empty scope takes the whole workspace. Matching "$scope/" keeps "src" from also
            // taking "src2/...".
            val under = workspace.tree().files
                .filter { (scope.isEmpty() || it == scope || it.startsWith("$scope/")) && readable(it) }
                .sorted()
            // at most MAX_FILES files, smallest paths first; the remainder is counted as skipped
            files = under.take(MAX_FILES)
            // For example, 1,000 readable files under the scope load 400 and report 600 as
            // skipped. The focus view never counts skipped files.
            skipped = maxOf(0, under.size - MAX_FILES)
        } else {
            // the focus class's own file plus the files its relations touch, in both
            // directions, capped like the workspace view
            val home = workspace.classInfo(focus)?.symbol?.file ?: return null
            val peers = links.filter { it.from == home }.map(TypeLink::to) +
                links.filter { it.toId == focus }.map(TypeLink::from)
            // The home file always comes first and is removed from the peers, which are
            // de-duplicated and sorted; the build at the end relies on files.first() being the
            // focus class's file.
            files = (listOf(home) + peers.distinct().sorted().filterNot { it == home }).take(MAX_FILES)
        }
        val parsed = parse(files)
        val parsedFiles = parsed.map(ParsedSource::path).toSet()
        // relations that start in a parsed file
        val withinLinks = links.filter { it.from in parsedFiles }
        // Supertype targets in files that were not parsed become external boxes with no members.
        val boxes = withinLinks
            .filter { it.kind == "supertype" && it.to !in parsedFiles }
            .let { outside(it) }
        // ClassGraph is pure CPU work, run on the default dispatcher
        return withContext(Dispatchers.Default) {
            // The focus view is rooted at the focus class's file, the workspace view at the
            // trimmed scope.
            ClassGraph(parsed, withinLinks, boxes).build(if (focus != null) files.first() else scope, focus, skippedFiles = skipped)
        }
    }

    /** Parses the files through the shared parse cache, in chunks on ParseLimit's dispatcher.
     * Files with no known language are skipped; a read or parse failure drops the file. */
    private suspend fun parse(files: List<String>): List<ParsedSource> = coroutineScope {
        // For example, 400 files make 25 async tasks of 16; the results keep chunk order.
        files.chunked(CHUNK).map { chunk ->
            async(ParseLimit.dispatcher) {
                buildList {
                    for (file in chunk) {
                        // Files with no known language are skipped without being read.
                        val language = Language.forFile(file.substringAfterLast('/')) { "" } ?: continue
                        val text = runCatching { workspace.file(file).toString(Charsets.UTF_8) }
                            .getOrNull() ?: continue
                        // runCatching also catches CancellationException; ensureActive rethrows it
                        // when this coroutine is itself cancelled, so only a failure from
                        // elsewhere drops just the one file.
                        add(runCatching {
                            parses.get(Parsed(file, KeptAnswers.fingerprint(text))) { SourceParser.parse(file, language, text) }
                        }.onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                            .getOrNull() ?: continue)
                    }
                }
            }
        }.awaitAll().flatten()
    }

    /** Boxes for supertype targets outside the parsed files, read from each target file's
     * outline and keyed by id. */
    private suspend fun outside(links: List<TypeLink>): Map<String, ClassBox> = buildList {
        for ((file, hits) in links.groupBy(TypeLink::to)) {
            val names = hits.mapNotNull(TypeLink::toId).toSet()
            val symbols = workspace.outline(file)
            // Only non-callable symbols whose ids the links name become boxes.
            for (s in symbols.filter { it.id in names && !it.callable }) {
                add(
                    ClassBox(
                        id = s.id, name = s.name,
                        kind = ClassKinds.stereotype(s.kind, s.signature),
                        language = s.language, file = s.file, line = s.startLine, endLine = s.endLine,
                        signature = s.signature, members = emptyList(), external = true,
                    ),
                )
            }
        }
    }.associateBy(ClassBox::id)

    /** A file the view draws from: known, non-markup language with a typed member model. */
    private fun readable(path: String): Boolean =
        (Language.forFile(path.substringAfterLast('/')) { "" })?.let { it !in Language.MARKUP && it.id in TYPED } ?: false

    private data class Asked(val at: Snapshot, val path: String, val focus: String?)

    internal data class Parsed(val path: String, val hash: String)

    internal data class Snapshot(val root: String, val snapshot: String?)

    private class Drawn(val diagram: ClassDiagram?)

    companion object {
        /** One view loads at most this many files; in the workspace view the rest is counted as skipped. */
        private const val MAX_FILES = 400
        /** Files parsed per async task. */
        private const val CHUNK = 16
        const val MAX_DIAGRAMS = 32L
        val DIAGRAM_IDLE: Duration = Duration.ofMinutes(10)
        const val MAX_PARSES = 1_200L
        val PARSE_IDLE: Duration = Duration.ofMinutes(10)
        val LINKS_IDLE: Duration = Duration.ofMinutes(2)

        /** Language ids whose files are drawn in the diagrams. */
        private val TYPED = setOf(
            "kotlin", "java", "typescript", "tsx", "javascript", "python", "go",
            "csharp", "swift", "scala", "dart", "php", "ruby", "rust", "cpp",
        )
    }
}
