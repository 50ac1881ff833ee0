package com.altatix.workspace

import com.altatix.cache.KeptAnswers
import com.altatix.client.response.ClassInfo
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowGraph
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolInfo
import com.altatix.client.response.TypeLink
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One folder on disk: its files, their contents and the index of their code. */
class WorkspaceManager(folder: Path) : CodeIndex {
    val root: Path? = folder.toAbsolutePath().normalize()

    /** Every regular file below the root, as '/'-separated relative paths. */
    data class Tree(val files: List<String>)

    /** [snapshot] changes whenever a file's path, size or modification time does; [partial] when a folder could not be read. */
    data class Status(val snapshot: String?, val partial: Boolean)

    private class Listing(val files: List<String>, val snapshot: String, val partial: Boolean)

    private suspend fun listing(): Listing = withContext(Dispatchers.IO) {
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
        Listing(files.sorted(), KeptAnswers.fingerprint(stamp.toString()), partial)
    }

    suspend fun tree(): Tree = Tree(listing().files)

    suspend fun status(): Status = listing().let { Status(it.snapshot, it.partial) }

    /** The bytes of [path]; a path that is missing or leaves the root throws a 404. */
    suspend fun file(path: String): ByteArray = withContext(Dispatchers.IO) {
        val base = root!!
        val file = base.resolve(path).normalize()
        if (!file.startsWith(base) || !Files.isRegularFile(file)) throw WorkspaceException(404, "No file $path in the workspace.")
        Files.readAllBytes(file)
    }

    suspend fun typeLinks(): List<TypeLink> = TODO("the code index")

    suspend fun outline(file: String): List<SymbolInfo> = TODO("the code index")

    suspend fun classInfo(id: String): ClassInfo? = TODO("the code index")

    override fun node(id: String): FlowNode? = TODO("the code index")

    override fun graph(): FlowGraph = TODO("the code index")

    override fun edges(id: String, outgoing: Boolean): List<FlowEdge> = TODO("the code index")
}
