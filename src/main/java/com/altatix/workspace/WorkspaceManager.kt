package com.altatix.workspace

import com.altatix.cache.KeptAnswers
import com.altatix.client.response.ClassInfo
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowGraph
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolInfo
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.ParsedSource
import com.altatix.sourceparser.ParsedSymbol
import com.altatix.sourceparser.SourceParser
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One folder on disk: its files, their contents and the index of their code. */
class WorkspaceManager(folder: Path) {
    val root: Path? = folder.toAbsolutePath().normalize()

    /** Every regular file below the root, as '/'-separated relative paths. */
    data class Tree(val files: List<String>)

    /** [snapshot] changes whenever a file's path, size or modification time does; [partial] when a folder could not be read. */
    data class Status(val snapshot: String?, val partial: Boolean)

    private class Listing(val files: List<String>, val snapshot: String, val partial: Boolean)

    private fun listing(): Listing {
        val base = root!!
        val files = mutableListOf<String>()
        val stamp = StringBuilder()
        var partial = false
        Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes) =
                if (dir != base && dir.fileName.toString() == ".git") FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile) {
                    val path = base.relativize(file).joinToString("/")
                    files += path
                    stamp.append(path).append('|').append(attrs.size()).append('|')
                        .append(attrs.lastModifiedTime().toMillis()).append('\n')
                }
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                partial = true
                return FileVisitResult.CONTINUE
            }
        })
        return Listing(files.sorted(), KeptAnswers.fingerprint(stamp.toString()), partial)
    }

    suspend fun tree(): Tree = withContext(Dispatchers.IO) { Tree(listing().files) }

    suspend fun status(): Status = withContext(Dispatchers.IO) { listing().let { Status(it.snapshot, it.partial) } }

    /** The bytes of [path]; a path that is missing or leaves the root throws a 404. */
    suspend fun file(path: String): ByteArray = withContext(Dispatchers.IO) {
        val base = root!!
        val file = base.resolve(path).normalize()
        if (!file.startsWith(base) || !Files.isRegularFile(file)) throw WorkspaceException(404, "No file $path in the workspace.")
        Files.readAllBytes(file)
    }

    /** The parsed Kotlin and Java files of the tree, the type links and the calls between them, for one snapshot. */
    private class Index(val snapshot: String, sources: List<ParsedSource>) : CodeIndex {
        val symbols = sources.flatMap { it.symbols }
        val byId = symbols.associateBy { it.id }
        private val types = symbols.filter { !it.callable }.groupBy { it.name }
        private val callables = symbols.filter { it.callable }.groupBy { it.name }

        val links = sources.flatMap { source ->
            source.typeRefs.map { ref ->
                val target = types[ref.name]?.firstOrNull { it.path != source.path }
                TypeLink(source.path, ref.line, ref.name, target?.id, target?.path ?: "", ref.kind)
            }
        }

        private val nodes = symbols.map { FlowNode(it.id, if (it.callable) it.kind else "class", label(it), it.owner, it.path, it.startLine, it.endLine) }
        private val nodesById = nodes.associateBy { it.id }

        // A call goes to the functions of its name, those of the caller's own type first.
        private val calls = sources.flatMap { it.calls }.flatMap { call ->
            val named = callables[call.name].orEmpty()
            named.filter { it.owner == byId[call.from]?.owner }.ifEmpty { named }.map { FlowEdge(call.from, it.id, "call", call.line) }
        }
        private val outgoing = calls.groupBy { it.from }
        private val incoming = calls.groupBy { it.to }

        override fun node(id: String): FlowNode? = nodesById[id]

        override fun graph(): FlowGraph = FlowGraph(nodes)

        override fun edges(id: String, outgoing: Boolean): List<FlowEdge> =
            (if (outgoing) this.outgoing[id] else incoming[id]).orEmpty()

        /** A function's name with its parameter list as written; a type's name. */
        private fun label(symbol: ParsedSymbol): String {
            val at = symbol.signature.indexOf(symbol.name + "(")
            if (!symbol.callable || at < 0) return symbol.name
            var depth = 0
            for (i in at + symbol.name.length until symbol.signature.length) {
                if (symbol.signature[i] == '(') depth++
                if (symbol.signature[i] == ')' && --depth == 0) return symbol.signature.substring(at, i + 1)
            }
            return symbol.signature.substring(at)
        }
    }

    @Volatile
    private var index: Index? = null

    private fun index(): Index {
        val listing = listing()
        index?.takeIf { it.snapshot == listing.snapshot }?.let { return it }
        val sources = listing.files.mapNotNull { path ->
            val language = Language.forFile(path.substringAfterLast('/')) { "" }
                ?.takeIf { it == Language.KOTLIN || it == Language.JAVA } ?: return@mapNotNull null
            runCatching { SourceParser.parse(path, language, Files.readString(root!!.resolve(path))) }.getOrNull()
        }
        return Index(listing.snapshot, sources).also { index = it }
    }

    private fun ParsedSymbol.info() = SymbolInfo(id, name, kind, signature, language, path, startLine, endLine, callable)

    /** Each type reference resolved by name to a type declared in another file; an unresolved one has no `toId`. */
    suspend fun typeLinks(): List<TypeLink> = withContext(Dispatchers.IO) { index().links }

    suspend fun outline(file: String): List<SymbolInfo> = withContext(Dispatchers.IO) {
        index().symbols.filter { it.path == file }.map { it.info() }
    }

    suspend fun classInfo(id: String): ClassInfo? = withContext(Dispatchers.IO) {
        index().byId[id]?.takeIf { !it.callable }?.let { ClassInfo(it.info()) }
    }

    /** The code index of the folder as it is now; one answer is checked against one such index, not a walk of the folder per call. */
    fun codeIndex(): CodeIndex = index()
}
