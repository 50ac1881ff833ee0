/*
 * Turns a SQL script into a FileSchema holding the tables, foreign keys, incremental SchemaChange
 * entries and StatementEffect entries for indexes and row changes. Each dialect recognized in the
 * text first rewrites the source through prepare and then adjusts the JSqlParser instance through
 * configure, so one parse covers the whole file. The statements are then walked one at a time
 * inside runCatching, so an error stops only the rest of that statement's handling. A separate
 * lexer pass over the same prepared text finds semicolon positions, which bound each created
 * table. ALTER statements are visited twice, first for column and key changes and then for index
 * entries.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseTable
import com.altatix.diagram.schema.dialect.SqlDialect
import com.altatix.diagram.schema.dialect.SqlDialects
import net.sf.jsqlparser.expression.operators.relational.ExpressionList
import net.sf.jsqlparser.parser.CCJSqlParserConstants
import net.sf.jsqlparser.parser.CCJSqlParserTokenManager
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.parser.SimpleCharStream
import net.sf.jsqlparser.parser.StringProvider
import net.sf.jsqlparser.schema.MultiPartName
import net.sf.jsqlparser.schema.Table
import net.sf.jsqlparser.statement.alter.Alter
import net.sf.jsqlparser.statement.alter.AlterExpression
import net.sf.jsqlparser.statement.alter.AlterOperation
import net.sf.jsqlparser.statement.create.index.CreateIndex
import net.sf.jsqlparser.statement.create.table.ColumnDefinition
import net.sf.jsqlparser.statement.create.table.CreateTable
import net.sf.jsqlparser.statement.create.table.ForeignKeyIndex
import net.sf.jsqlparser.statement.create.table.Index
import net.sf.jsqlparser.statement.delete.Delete
import net.sf.jsqlparser.statement.drop.Drop
import net.sf.jsqlparser.statement.insert.Insert
import net.sf.jsqlparser.statement.select.PlainSelect
import net.sf.jsqlparser.statement.select.Values
import net.sf.jsqlparser.statement.truncate.Truncate
import net.sf.jsqlparser.statement.update.Update

/**
 * Holds no state besides the candidate dialects, so one instance can read many files; only those
 * dialects that SqlDialects.recognized finds in a file are applied to it.
 */
class JSqlSchemaReader(
    private val dialects: List<SqlDialect> = SqlDialects.ALL,
) : SchemaReader {

    /**
     * Orders by line, then column, so (3,10) sorts before (4,1) and after (3,2).
     */
    private data class Position(val line: Int, val column: Int) : Comparable<Position> {
        override fun compareTo(other: Position): Int = compareValuesBy(this, other, { it.line }, { it.column })
    }

    private fun Table.position(): Position =
        astNode?.jjtGetFirstToken()?.let { Position(it.beginLine, it.beginColumn) } ?: Position(1, 1)

    /** The start of every `;` in the file (statement & CREATE INDEX boundary). */
    private fun semicolons(source: String): List<Position> = runCatching {
        // Lexes the prepared source, not the original, so positions match what the parser saw; any
        // lexer exception yields an empty list and every table then ends at the last line.
        val lexer = CCJSqlParserTokenManager(SimpleCharStream(StringProvider(source)))
        // Pulls tokens until EOF and keeps only ST_SEMICOLON kinds, in source order, which the
        // end-line search below relies on.
        generateSequence { lexer.nextToken }
            .takeWhile { it.kind != CCJSqlParserConstants.EOF }
            .filter { it.kind == CCJSqlParserConstants.ST_SEMICOLON }
            .map { Position(it.beginLine, it.beginColumn) }
            .toList()
    }.getOrDefault(emptyList())

    /**
     * Returns an empty FileSchema when the whole file fails to parse; otherwise statements that
     * fail individually just add nothing further.
     */
    override fun read(file: String, original: String): FileSchema {
        val recognized = SqlDialects.recognized(original, dialects) // dialects this file uses
        // Defensive per-STATEMENT parsing: statements JSqlParser can't parse are skipped (never thrown)
        // so the rest of the file is still diagrammed.
        val source = recognized.fold(original) { s, dialect -> dialect.prepare(s) }
        // Unsupported statements are accepted rather than rejected, and each recognized dialect
        // configures the parser in turn, each seeing the previous one's result.
        val statements = runCatching {
            CCJSqlParserUtil.parseStatements(source) { parser ->
                recognized.fold(parser.withUnsupportedStatements(true)) { p, dialect -> dialect.configure(p) }
            }
        }.getOrNull()
            ?: return FileSchema()

        // Sorted ascending because the lexer emits them in order.
        val ends = semicolons(source) // semicolons mark where each statement/CREATE INDEX ends
        // Trailing whitespace is dropped first, so "a\nb\n\n" gives 2 and an empty source gives 1;
        // used as the end line when no semicolon follows a table.
        val lastLine = source.trimEnd().count { it == '\n' } + 1
        val tables = mutableListOf<DatabaseTable>()
        val foreignKeys = mutableListOf<ForeignKey>()
        val changes = mutableListOf<SchemaChange>()
        val effects = mutableListOf<StatementEffect>()

        // Statements that match none of the branches, including unsupported ones, fall through and
        // contribute nothing.
        for (statement in statements) runCatching {
            when (statement) {
                // CREATE TABLE <name> (…) — record the columns and its foreign keys.
                is CreateTable -> {
                    val start = statement.table.position()
                    val end = ends.firstOrNull { it > start }?.line ?: lastLine
                    val table = table(statement, file, start.line, end)
                    // Both constraint and inline foreign keys carry the CREATE TABLE start line,
                    // not the line of the clause.
                    val fks = foreignKeys(statement, start.line)
                    tables += table
                    foreignKeys += fks
                    changes += SchemaChange.CreateTable(table, fks, start.line)
                }
                // ALTER TABLE — apply every ADD/DROP/RENAME/… operation to its table.
                is Alter -> {
                    // Every operation of this ALTER is stamped with the table's line, whatever
                    // line the operation itself is on.
                    val target = statement.table.nameOf()
                    val line = statement.table.position().line
                    for (op in statement.alterExpressions ?: emptyList()) {
                        val found = alter(target, op, line)
                        // Added foreign keys go into both the key list and the change list, so key
                        // edges include those created by ALTER.
                        foreignKeys += found.filterIsInstance<SchemaChange.AddForeignKey>().map { it.key }
                        changes += found
                    }
                }
                // DROP TABLE / DROP INDEX — remove the table or note the index removal.
                is Drop -> when {
                    // Several names in one DROP are handled individually; a lone name is used when
                    // the list is null.
                    statement.type.equals("TABLE", ignoreCase = true) ->
                        for (dropped in statement.names ?: listOfNotNull(statement.name)) {
                            changes += SchemaChange.DropTable(dropped.nameOf(), dropped.position().line)
                        }

                    statement.type.equals("INDEX", ignoreCase = true) ->
                        // dropping an index doesn't alter the columns — only the (table-less) index entry is removed
                        for (dropped in statement.names ?: listOfNotNull(statement.name)) {
                            // The table is null because DROP INDEX names only the index; the entry
                            // carries no columns and is not unique.
                            effects += StatementEffect.Index(null, dropped.nameOf(), emptyList(), false, dropped = true,
                                dropped.position().line)
                        }
                }
                // CREATE [UNIQUE] INDEX — record the index metadata on its table.
                is CreateIndex -> statement.index?.let { index ->
                    effects += StatementEffect.Index(
                        statement.table.nameOf(), index.name?.constraint(),
                        (index.columnsNames ?: emptyList()).map { it.column() },
                        (index.type ?: "").uppercase().contains("UNIQUE"), dropped = false,
                        statement.table.position().line,
                    )
                }
                // INSERT — pull the target table, columns, row count and SELECT source.
                is Insert -> {
                    // For a VALUES source, counts rows only when every entry is itself an
                    // ExpressionList; otherwise, or when empty, the values count as one row, and
                    // any other source leaves the count null.
                    val rows = (statement.select as? Values)?.expressions?.let { rows ->
                        if (rows.isNotEmpty() && rows.all { it is ExpressionList<*> }) rows.size else 1
                    }
                    // Only a plain SELECT whose FROM item is a single table yields a source name;
                    // joins, subqueries and set operations leave it null.
                    val from = ((statement.select as? PlainSelect)?.fromItem as? Table)?.nameOf()
                    effects += StatementEffect.Rows(
                        statement.table.nameOf(), "insert", statement.table.position().line,
                        (statement.columns ?: emptyList()).map { it.columnName.column() }, rows, from = from,
                    )
                }
                // UPDATE — list target table, assigned columns, and WHERE filter.
                is Update -> effects += StatementEffect.Rows(
                    statement.table.nameOf(), "update", statement.table.position().line,
                    (statement.updateSets ?: emptyList())
                        .flatMap { set -> (set.columns ?: emptyList()).map { it.columnName.column() } },
                    where = statement.where?.toString(),
                )
                // DELETE — list target table and WHERE filter.
                is Delete -> effects += StatementEffect.Rows(
                    statement.table.nameOf(), "delete", statement.table.position().line,
                    where = statement.where?.toString(),
                )
                // TRUNCATE — emptied table.
                is Truncate -> for (dropped in statement.tables ?: listOfNotNull(statement.table)) {
                    // One effect per truncated table, with no columns or filter.
                    effects += StatementEffect.Rows(
                        dropped.nameOf(), "truncate", dropped.position().line,
                    )
                }
            }
        }

        // Indexes written as ALTER TABLE <table> ADD INDEX / ADD UNIQUE / DROP INDEX — not a
        // `CreateIndex`/`Drop`, so handle each here.
        for (statement in statements.filterIsInstance<Alter>()) runCatching {
            // Second pass over ALTER statements, appending index effects after everything from the
            // first pass; the final sort restores line order.
            val target = statement.table.nameOf()
            val line = statement.table.position().line
            for (op in statement.alterExpressions ?: emptyList()) {
                // ADD UNIQUE written through the uk fields is always unique and keeps its listed
                // columns.
                if (op.operation == AlterOperation.ADD && op.uk) {
                    effects += StatementEffect.Index(target, op.ukName?.constraint(),
                        (op.ukColumns ?: emptyList()).map { it.column() }, true, dropped = false, line)
                } else {
                    val index = op.index
                    // Foreign-key and primary-key indexes are excluded here because the first pass
                    // turns them into AddForeignKey and AddPrimaryKey changes.
                    if (op.operation == AlterOperation.ADD && index != null
                        && index !is ForeignKeyIndex && !index.isPrimaryKey()
                    ) {
                        // an in-table INDEX/UNIQUE constraint → an index entry on the table
                        effects += StatementEffect.Index(target, index.name?.constraint(),
                            (index.columnsNames ?: emptyList()).map { it.column() },
                            (index.type ?: "").uppercase().contains("UNIQUE"), dropped = false, line)
                    } else if (op.operation == AlterOperation.DROP && index != null
                        && index !is ForeignKeyIndex && !index.isPrimaryKey()
                    ) {
                        // a dropped index → remove that named index from the table's metadata
                        effects += StatementEffect.Index(target, index.name?.constraint(), emptyList(),
                            unique = false, dropped = true, line)
                    }
                }
            }
        }

        // Effects are sorted by line with a stable sort, so entries on the same line keep their
        // order; tables, keys and changes keep statement order.
        return FileSchema(tables, foreignKeys, changes, effects.sortedBy { it.line })
    }

    /** Interpret one ALTER operation into zero or more incremental schema changes. */
    private fun alter(
        table: String,
        e: AlterExpression,
        line: Int,
    ): List<SchemaChange> = when (e.operation) {
        // A single ADD can yield a foreign key, a primary key and several columns at once, in that
        // order.
        AlterOperation.ADD -> buildList {
            (e.index as? ForeignKeyIndex)?.let { index ->
                add(
                    SchemaChange.AddForeignKey(
                        ForeignKey(
                            from = table, columns = (index.columnsNames ?: emptyList()).map { it.column() },
                            target = index.table.nameOf(), line = line,
                            name = index.name?.constraint()
                        )
                    )
                )
            }
            // Explicit primary-key columns win; otherwise a PRIMARY KEY index supplies them, and
            // neither gives no AddPrimaryKey.
            val pk = (e.pkColumns ?: emptyList()).ifEmpty { (e.index?.takeIf { it.isPrimaryKey() }?.columnsNames ?: emptyList()) }
            if (pk.isNotEmpty()) add(SchemaChange.AddPrimaryKey(table, pk.map { it.column() }, line))
            // ADD COLUMN (possibly several, possibly with an inline REFERENCES)
            for (d in e.colDataTypeList ?: emptyList()) {
                // An empty key list means a column is primary only through its own PRIMARY KEY
                // spec.
                add(SchemaChange.AddColumn(table, d.column(emptyList()), line))
                // An inline REFERENCES on the added column becomes its own AddForeignKey right
                // after the AddColumn.
                reference(table, d, line)?.let { add(SchemaChange.AddForeignKey(it)) }
            }
        }

        // A column name takes precedence over a constraint name; an operation with neither yields
        // nothing.
        AlterOperation.DROP -> listOfNotNull(
            e.columnName?.let { SchemaChange.DropColumn(table, it.column(), line) }
                ?: e.constraintName?.let { SchemaChange.DropConstraint(table, it.constraint(), line) },
        )

        // Needs both old and new names; the old one is normalized to lower case while the new
        // keeps its case after unquoting.
        AlterOperation.RENAME -> listOfNotNull(
            e.columnOldName?.let { old -> e.columnName?.let { SchemaChange.RenameColumn(table, old.column(), it.unquote(), line) } },
        )

        // MODIFY decides nullability from the absence of NOT NULL, ALTER leaves it null, SET NOT
        // NULL gives false and DROP NOT NULL gives true, the last two with a null type.
        AlterOperation.ALTER, AlterOperation.MODIFY ->
            (e.colDataTypeList ?: emptyList()).filter { it.colDataType != null }.map { d ->
                SchemaChange.AlterColumn(
                    table, d.columnName.column(), d.type(),
                    nullable = if (e.operation == AlterOperation.MODIFY) !d.specs().contains("NOT NULL") else null,
                    line = line,
                )
            } +
                    (e.columnSetNotNullList ?: emptyList()).map { SchemaChange.AlterColumn(table, it.toString().column(), null, false, line) } +
                    (e.columnDropNotNullList ?: emptyList()).map { SchemaChange.AlterColumn(table, it.toString().column(), null, true, line) }

        // RENAME TO <name> — only the last part of a qualified name is kept
        AlterOperation.RENAME_TABLE ->
            listOfNotNull(
                e.newTableName?.let {
                    // The schema part is dropped, e.g. "public.Users" becomes "Users", while the
                    // old name is the lowercased target.
                    SchemaChange.RenameTable(
                        table,
                        it.substringAfterLast('.').unquote(),
                        line
                    )
                })

        // Yields a rename first when an old name is given, then an AlterColumn on the new name
        // whose nullability is always decided from NOT NULL.
        AlterOperation.CHANGE -> (e.colDataTypeList ?: emptyList()).filter { it.colDataType != null }.flatMap { d ->
            listOfNotNull(e.columnOldName?.let { old -> SchemaChange.RenameColumn(table, old.column(), d.columnName.unquote(), line) }) +
                    SchemaChange.AlterColumn(table, d.columnName.column(), d.type(), !d.specs().contains("NOT NULL"), line)
        }

        else -> emptyList()
    }

    /** `CREATE TABLE` → its [DatabaseTable], with columns (names + an inferred primary key). */
    private fun table(
        c: CreateTable,
        file: String,
        line: Int,
        endLine: Int,
    ): DatabaseTable {
        val columnDefinitions = c.columnDefinitions ?: emptyList()
        // Only the first primary-key index is used.
        val primaryKey = (c.indexes ?: emptyList()).firstOrNull { it.isPrimaryKey() }
        // Merges the constraint's columns with inline PRIMARY KEY columns, e.g. PRIMARY KEY (id)
        // plus id INT PRIMARY KEY gives just ["id"].
        val primary = (
                (primaryKey?.columnsNames ?: emptyList()).map { it.column() } +
                        columnDefinitions.filter { "PRIMARY KEY" in it.specs() }.map { it.columnName.column() }
                ).distinct()
        val columns = columnDefinitions.map { it.column(primary) }
        val name = c.table.name.unquote()
        // The lowercased name is the lookup key; the unquoted name keeps its case for display.
        return DatabaseTable(name.lowercase(), name, columns, primary, file, line, endLine)
    }

    private fun ColumnDefinition.column(pk: List<String>): DatabaseColumn {
        val name = columnName.column()
        val specs = specs()
        // Matching uses the lowercased column name, while the stored name keeps its case.
        val primaryKey = name in pk || "PRIMARY KEY" in specs
        return DatabaseColumn(
            name = columnName.unquote(),
            type = type(),
            nullable = "NOT NULL" !in specs && !primaryKey,
            defaultValue = columnSpecs?.let { s ->
                val d = s.indexOfFirst { it.equals("DEFAULT", true) }
                // Keeps only the token after DEFAULT, so specs NOT NULL DEFAULT 0 give "0"; a
                // multi-token default keeps just its first token, and a trailing DEFAULT gives
                // null.
                if (d >= 0) s.getOrNull(d + 1) else null
            },
            primaryKey = primaryKey,
        )
    }

    /**
     * Removes whitespace before an opening parenthesis, e.g. "VARCHAR (255)" becomes
     * "VARCHAR(255)"; a missing type gives an empty string.
     */
    private fun ColumnDefinition.type(): String =
        colDataType?.toString()?.replace(Regex("""\s+\("""), "(") ?: ""

    /** The named and inline foreign keys declared within a `CREATE TABLE`. */
    private fun foreignKeys(c: CreateTable, line: Int): List<ForeignKey> {
        val from = c.table.nameOf()
        val constraints = (c.indexes ?: emptyList()).filterIsInstance<ForeignKeyIndex>().map { index ->
            ForeignKey(
                from = from,
                columns = (index.columnsNames ?: emptyList()).map { it.column() },
                target = index.table.nameOf(),
                line = line,
                name = index.name?.constraint()
            )
        }
        // Columns without a REFERENCES spec produce no key.
        val inline = (c.columnDefinitions ?: emptyList()).mapNotNull { reference(from, it, line) }
        return constraints + inline
    }

    // `REFERENCES target(col)` → a foreign-key edge.
    private fun reference(from: String, d: ColumnDefinition, line: Int): ForeignKey? {
        // Splits specs on whitespace and opening parentheses, so "REFERENCES", "users(id)" becomes
        // REFERENCES, users, id).
        val tokens =
            d.columnSpecs?.flatMap { it.split(Regex("""[\s(]+""")) }?.filter { it.isNotBlank() } ?: emptyList()
        val r = tokens.indexOfFirst { it.equals("REFERENCES", true) }
        val target = tokens.getOrNull(r + 1)
        // The r < 0 check is needed because getOrNull(0) could still return a token when
        // REFERENCES is absent.
        if (r < 0 || target == null) return null
        return ForeignKey(
            from = from,
            columns = listOf(d.columnName.column()),
            target = target.substringAfterLast('.').unquote().lowercase(),
            line = line,
        )
    }

    /**
     * Case-insensitive prefix test on the index type.
     */
    private fun Index.isPrimaryKey(): Boolean = (type ?: "").uppercase().startsWith("PRIMARY KEY")

    /** The column specs joined into one upper-case, single-spaced string. */
    private fun ColumnDefinition.specs(): String =
        columnSpecs?.joinToString(" ")?.uppercase()?.replace(Regex("""\s+"""), " ") ?: ""

    /**
     * Unquoted and lowercased so names compare equal across statements regardless of quoting or
     * case.
     */
    private fun Table.nameOf(): String = name.unquote().lowercase()

    /**
     * Keeps the first word only, e.g. " \"Id\" INT" gives "id".
     */
    private fun String.column(): String = trim().substringBefore(' ').unquote().lowercase()

    /**
     * Square brackets are stripped after the library unquote, e.g. "[Order]" gives "Order".
     */
    private fun String.unquote(): String = MultiPartName.unquote(this).removeSurrounding("[", "]")

    private fun String.constraint(): String = trim().unquote().lowercase()
}
