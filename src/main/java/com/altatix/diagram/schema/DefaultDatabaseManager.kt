/*
 * Builds database diagrams from the SQL files that `sources` lists by folder. `read` parses files
 * in parallel and keeps each parse in `parses`, keyed by path and content hash. `roots` and
 * `rootFor` choose candidate root folders from the folder map, and `draw` replays every file under
 * a root in migration order into a `SchemaReplay` to get tables, edges and notices. `migration`
 * replays the files before one file twice, applies that file's unsaved text to one copy only, and
 * compares the two. Public answers are cached in `answers` under the sources' version and a
 * question string, so a version change makes old answers unreachable.
 */
package com.altatix.diagram.schema

import com.altatix.cache.CacheRegistry
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.migration.MigrationPicture
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseMigration
import com.altatix.client.response.DatabaseRoot
import com.altatix.diagram.schema.dialect.SqlDialect
import com.altatix.diagram.schema.dialect.SqlDialects
import com.altatix.diagram.schema.migration.FlywayMigrationOrder
import com.altatix.diagram.schema.migration.MigrationOrder
import com.altatix.diagram.schema.source.SqlSources
import com.altatix.diagram.schema.source.WorkspaceSqlSources
import com.altatix.workspace.WorkspaceManager
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * `scope` is used only to build the two memory caches.
 */
class DefaultDatabaseManager(
    internal val sources: SqlSources,
    internal val dialects: List<SqlDialect> = SqlDialects.ALL,
    internal val reader: SchemaReader = JSqlSchemaReader(dialects),
    private val migrations: MigrationOrder = FlywayMigrationOrder(),
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : DatabaseManager {

    /**
     * Reads SQL from the workspace and uses the default dialects, reader and migration order.
     */
    constructor(workspace: WorkspaceManager) : this(WorkspaceSqlSources(workspace))

    // Parses every file, each served from the parse cache while its content is unchanged.
    private suspend fun read(files: List<String>): Map<String, Read> = coroutineScope {
        // `distinct` stops a repeated path from being parsed twice. Each file is read and parsed
        // in its own coroutine, and `coroutineScope` fails as a whole if any one of them fails.
        files.distinct().map { file ->
            async(Dispatchers.Default) {
                val text = sources.read(file)
                // The key includes the text's hash, so an edited file gets a new key and is parsed
                // again instead of reusing the old parse.
                file to parses.get(Parsed(file, text.hashCode().toString())) {
                    Read(reader.read(file, text), SqlDialects.detect(text, dialects))
                }
            }
        }.awaitAll().toMap()
    }

    // A parsed file and the dialects detected in it.
    internal class Read(val schema: FileSchema, val dialects: List<String>)

    // Keyed by path and content hash.
    internal data class Parsed(val file: String, val hash: String)

    internal val parses = MemoryCache<Parsed, Read>(
        scope = scope,
        policy = MemoryPolicy(maxEntries = MAX_FILES, idleTtl = IDLE),
    )

    // Cached answers are keyed by the sources' version and the question asked.
    private data class Asked(val version: String, val what: String)

    /**
     * Wraps the result so that a null answer, such as `rootFor` finding no root, can still be
     * stored.
     */
    internal class Answer(val value: Any?)

    private val answers = MemoryCache<Asked, Answer>(
        scope = scope,
        policy = MemoryPolicy(maxEntries = MAX_ANSWERS, idleTtl = ANSWER_IDLE),
    )

    // Without a version the answer is computed every time.
    private suspend fun <T> kept(what: String, compute: suspend () -> T): T {
        val version = sources.version() ?: return compute()
        /**
         * The cast relies on each question prefix ("roots", "root of", "diagram of") always
         * producing the same result type.
         */
        @Suppress("UNCHECKED_CAST")
        return answers.get(Asked(version, what)) { Answer(compute()) }.value as T
    }

    fun registerCaches(registry: CacheRegistry) {
        registry.register("Database · parsed SQL", parses)
        registry.register("Database · diagrams", answers)
    }

    override suspend fun roots(): List<DatabaseRoot> = kept("roots") {
        val folders = sources.folders()
        val reads = read(folders.values.flatten())
        choices(folders.keys)
            .map { dir ->
                val files = under(dir, folders)
                // A folder that holds SQL directly always counts as whole. An ancestor counts as
                // whole only if every file under it is a migration.
                val whole = folders.containsKey(dir) ||
                    migrations.order(files).all { migrations.isMigration(it) }
                Triple(whole, dir, files.size)
            }
            .map { (whole, dir, count) ->
                Pair(
                    whole,
                    DatabaseRoot(
                        dir = dir,
                        files = count,
                        tables = under(dir, folders).sumOf { reads.getValue(it).schema.tables.size },
                        migrations = under(dir, folders).count { migrations.isMigration(it) },
                        dialects = under(dir, folders).flatMap { reads.getValue(it).dialects }.distinct(),
                    ),
                )
            }
            // Whole migration sets come first.
            .sortedWith(
                compareByDescending<Pair<Boolean, DatabaseRoot>> { it.first }
                    .thenByDescending { it.second.tables }
                    .thenBy { it.second.dir },
            )
            .map { it.second }
    }

    /**
     * The result is the deepest candidate holding the file, widened upward while the wider folder
     * contains only migrations.
     */
    override suspend fun rootFor(file: String): String? = kept("root of $file") {
        val folders = sources.folders()
        val holding = choices(folders.keys)
            .filter { dir -> inside(file, dir) }
            .sortedByDescending { it.length }
        // No candidate holds the file, and this null is cached like any other answer.
        val local = holding.firstOrNull() ?: return@kept null
        // Climb one level at a time and stop at the first level that mixes in anything which is
        // not a migration.
        var shallow = local
        // Example: with candidates db/migration and db, and db also holding a non-migration seed
        // file, the loop breaks and the answer stays db/migration.
        for (dir in holding.drop(1)) {
            val all = migrations.order(under(dir, folders))
            if (all.all { migrations.isMigration(it) }) shallow = dir else break
        }
        shallow
    }

    override suspend fun diagram(root: String): DatabaseDiagram? {
        // Trimming makes "/db/" and "db" share one cache entry and one folder.
        return kept("diagram of ${root.trim('/')}") { draw(root.trim('/')) }
    }

    private suspend fun draw(dir: String): DatabaseDiagram? {
        val files = under(dir, sources.folders())
        if (files.isEmpty()) return null

        val reads = read(files)

        val ordered = migrations.order(files)

        // Replay in order, so a later file's DROP removes what an earlier file created.
        val replay = SchemaReplay()
        // Orders are 1-based, matching `DatabaseMigration.order`.
        ordered.forEachIndexed { i, file ->
            replay.apply(file, i + 1, changes(reads.getValue(file).schema))
        }

        val steps = ordered.mapIndexed { i, file ->
            val schema = reads.getValue(file).schema
            DatabaseMigration(
                file = file,
                order = i + 1,
                label = file.removePrefix(if (dir.isEmpty()) "" else "$dir/"),
                tables = touched(schema),
            )
        }

        val tables = replay.tables()
        val ids = tables.map { it.id }.toSet()
        // The trailing index keeps ids unique even when two keys share a file and line. Targets
        // missing from the final tables become "?", and `distinctBy` keeps only the first edge for
        // each from/to/columns triple.
        val found = replay.keys().mapIndexed { i, key ->
            DatabaseEdge("${key.file}:${key.key.line}:$i",
                key.key.from, if (key.key.target in ids) key.key.target else "?",
                key.key.columns, key.file, key.key.line)
        }.distinctBy { "${it.from}:${it.to}:${it.columns}" }

        val inferred = NameKeys.infer(tables, found)
        // Inferred edges are placed after the declared ones.
        val edges = found + inferred

        val labels = files.flatMap { reads.getValue(it).dialects }.distinct()

        val notices = buildList {
            if (tables.isEmpty()) add("No CREATE TABLE statements were recognized.")
            if (replay.dropped.isNotEmpty()) add(
                "Dropped by a later migration and not shown: " +
                    "${replay.dropped.distinct().joinToString()}.",
            )
            // Only the first 8 skipped changes are named. With 10 skipped, the message lists 8 and
            // ends with ", …".
            if (replay.skipped.isNotEmpty()) add(
                "Changes to tables not created by then were skipped, as the database would refuse them: " +
                    replay.skipped.take(8).joinToString() +
                    (if (replay.skipped.size > 8) ", …" else "") + ".",
            )
            if (inferred.isNotEmpty()) add(
                "${inferred.size} relation${if (inferred.size == 1) " is" else "s are"} inferred from column names (dashed): the SQL declares no foreign key for ${if (inferred.size == 1) "it" else "them"}.",
            )
            if (edges.any { it.to == "?" }) add("Some foreign-key targets are not declared under this folder and remain visible as unknown.")
            if (labels.isEmpty()) add("Dialect: generic SQL. Add a vendor-specific keyword or migration header to label the dialect.")
        }

        return DatabaseDiagram(
            root = dir,
            migrations = ordered,
            migrationDetails = steps,
            tables = tables,
            edges = edges,
            dialects = labels,
            messages = notices,
        )
    }

    override suspend fun migration(file: String, text: String): MigrationPicture {
        // Without a known root, the file's own folder is used.
        val root = rootFor(file) ?: file.substringBeforeLast('/', "")
        // The file is added so that an unsaved new file still gets a place in the order, and
        // `distinct` drops it if it is already there.
        val ordered = migrations.order((under(root, sources.folders()) + file).distinct())

        val migration = migrations.isMigration(file)
        // A file that is not a migration is compared against an empty schema.
        val earlier = if (migration) ordered.takeWhile { it != file } else emptyList()

        // The given text is parsed, not the stored file; the earlier files come from the parses.
        val reads = read(earlier)
        // The given text is parsed directly and bypasses the parse cache, so unsaved edits are
        // shown.
        val (ownSchema, ownDialects) = withContext(Dispatchers.Default) {
            reader.read(file, text) to SqlDialects.detect(text, dialects)
        }

        // Two separate replays are needed because `apply` changes the replay it is called on.
        // `before` stays at the state just prior to the file.
        val before = SchemaReplay().also { replay ->
            earlier.forEachIndexed { i, f -> replay.apply(f, i + 1, changes(reads.getValue(f).schema)) }
        }
        val after = SchemaReplay().also { replay ->
            earlier.forEachIndexed { i, f -> replay.apply(f, i + 1, changes(reads.getValue(f).schema)) }
        }
        val ownChanges = changes(ownSchema)
        after.apply(file, earlier.size + 1, ownChanges)
        val diff = MigrationDiff(before, after, ownChanges, ownSchema.effects)

        val tables = diff.tables()
        val sequence = ordered.filter(migrations::isMigration)
        // This is -1 when the file is not in the migration sequence.
        val at = sequence.indexOf(file)
        return MigrationPicture(
            root = root,
            file = file,
            sequence = if (migration && at >= 0) at + 1 else null,
            total = sequence.size,
            previous = sequence.getOrNull(at - 1).takeIf { at > 0 },
            next = sequence.getOrNull(at + 1).takeIf { at >= 0 },
            tables = tables,
            edges = diff.edges(tables),
            steps = diff.steps(),
            dialects = ownDialects,
            looseIndexes = diff.looseIndexes(),
        )
    }

    /**
     * With no recorded changes, each table's own foreign keys are attached to its creation, so a
     * replay still draws the edges.
     */
    private fun changes(schema: FileSchema): List<SchemaChange> = schema.changes.ifEmpty {
        // Without recorded changes, each declared table counts as created with its foreign keys.
        schema.tables.map { SchemaChange.CreateTable(it, schema.foreignKeys.filter { fk -> fk.from == it.id }, it.line) }
    }

    /**
     * Returns the table names a file affects, once each, in order of first appearance.
     */
    private fun touched(schema: FileSchema): List<String> =
        changes(schema).mapNotNull { change ->
            when (change) {
                is SchemaChange.CreateTable -> change.table.name
                is SchemaChange.AddForeignKey -> change.key.from
                is SchemaChange.DropTable -> change.table
                is SchemaChange.RenameTable -> change.table
                is SchemaChange.AddColumn -> change.table
                is SchemaChange.DropColumn -> change.table
                is SchemaChange.RenameColumn -> change.table
                is SchemaChange.AlterColumn -> change.table
                is SchemaChange.AddPrimaryKey -> change.table
                is SchemaChange.DropConstraint -> change.table
            }
        }.distinct()

    companion object {
        // Parses of up to this many files stay cached.
        const val MAX_FILES = 4_000L
        // Answers kept at most.
        const val MAX_ANSWERS = 64L
        // How long an unused parse stays cached.
        val IDLE: Duration = Duration.ofMinutes(30)
        // How long an unused answer stays cached.
        val ANSWER_IDLE: Duration = Duration.ofMinutes(10)

        // The slash stops a sibling prefix from matching: "db/mi" does not contain "db/migration".
        // An empty root contains every path.
        private fun inside(path: String, root: String) = root.isEmpty() || path == root || path.startsWith("$root/")

        // Joins the file lists of the root folder and every folder below it.
        private fun under(root: String, folders: Map<String, List<String>>) =
            folders.filterKeys { inside(it, root) }.values.flatten()

        // Candidate roots: every folder holding SQL, plus each ancestor that holds at least two of them.
        private fun choices(holding: Set<String>): List<String> {
            val folders = buildSet {
                for (dir in holding) {
                    // Lists each folder's ancestors up to the empty root. `drop(1)` leaves out the
                    // folder itself.
                    generateSequence(dir) { p -> if (p.isEmpty()) null else p.substringBeforeLast('/', "") }
                        .drop(1).toList().forEach(::add)
                }
            } - holding
            // Example: for db/migration and db/seed, the ancestors db and "" each cover both
            // folders. The result is db/migration, db/seed and db, with db kept over "" because it
            // is deeper.
            return (holding + folders)
                .map { dir -> dir to holding.filterTo(mutableSetOf()) { inside(it, dir) } }
                .filter { (dir, below) -> dir in holding || below.size >= 2 }
                // Several folders may cover the same set of folders: keep the deepest.
                .groupBy({ it.second }, { it.first })
                .values
                .map { dirs -> dirs.maxBy { it.length } }
        }
    }
}
