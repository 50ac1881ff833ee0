/*
 * Runs one command against a workspace folder and prints its answer. main checks that the first
 * argument is a directory, builds a Program over a WorkspaceManager for it, and calls run under
 * runBlocking with the remaining arguments. run splits those arguments into options and positional
 * words, picks a manager call by the first word, and writes the answer as pretty-printed JSON;
 * `schema` and an empty `sequence` answer return plain text instead. main turns each kind of
 * failure into a message on standard error, exiting with 1 for tool and workspace failures and 2
 * for usage, read and JSON errors.
 */
package com.altatix

import com.altatix.cache.CacheRegistry
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.diagram.classes.DefaultClassDiagramManager
import com.altatix.diagram.infra.DefaultInfraManager
import com.altatix.diagram.infra.ModuleRegistry
import com.altatix.diagram.schema.DefaultDatabaseManager
import com.altatix.diagram.schema.ReadSchemaTool
import com.altatix.diagram.sequence.SequenceSpec
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.internal.JsonSchemaElementUtils
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import tools.jackson.core.JacksonException

/**
 * The usage text is also the message of the IllegalArgumentException thrown for an unknown command
 * or a missing word, so main prints it and exits with 2.
 */
const val USAGE = """usage: altatix FOLDER COMMAND [ARGS]
  databases | database ROOT | database-root FILE | migration FILE | schema [--root ROOT] [TABLE]
  infras | infra ROOT | infra-root FILE
  modules QUERY [--provider P] [--offset N] | module SOURCE [--version CONSTRAINT] [--installed V]
  classes [PATH] [--focus ID] | sequence-schema | sequence ANSWER.json [--entry ID]"""

/** The program over one workspace folder: its managers, created and joined as the commands need them. */
class Program(val workspace: WorkspaceManager, notifier: Notifier = Notifier()) {
    /**
     * Declared before the managers below because each of them registers its caches here while it
     * is being built.
     */
    val caches = CacheRegistry()
    val database = DefaultDatabaseManager(workspace).also { it.registerCaches(caches) }
    val schema = ReadSchemaTool(database)
    val infra = DefaultInfraManager(workspace).also { it.registerCaches(caches) }
    internal val classes = DefaultClassDiagramManager(workspace).also { it.registerCaches(caches) }
    /**
     * The notifier given to Program goes to the module registry; the default Notifier writes to
     * standard error, which keeps standard output for the answer.
     */
    val registry = ModuleRegistry(notifier)

    /** Runs one command and gives what it prints: JSON for diagrams and pictures, the tool's text for `schema`. */
    suspend fun run(args: List<String>): String {
        // Each argument starting with "--" names an option, and the next argument is its value:
        // ["classes", "src", "--focus", "A"] gives {"--focus": "A"}. An option at the end of the
        // list throws, and a repeated option keeps its last value.
        val options = args.withIndex().filter { it.value.startsWith("--") }
            .associate { (i, name) -> name to (args.getOrNull(i + 1) ?: throw IllegalArgumentException("$name needs a value.")) }
        // Words are the arguments that are neither options nor option values; for the example
        // above they are ["classes", "src"].
        val words = args.filterIndexed { i, word -> !word.startsWith("--") && args.getOrNull(i - 1)?.startsWith("--") != true }
        fun word(i: Int) = words.getOrNull(i) ?: throw IllegalArgumentException(USAGE)
        // Raises a 404 WorkspaceException, which main reports with exit code 1.
        fun missing(what: String): Nothing = throw WorkspaceException(404, what)
        val answer: Any? = when (words.firstOrNull()) {
            "databases" -> database.roots()
            "database" -> database.diagram(word(1)) ?: missing("No SQL is under ${word(1)}.")
            "database-root" -> database.rootFor(word(1))
            "migration" -> database.migration(word(1), workspace.file(word(1)).decodeToString())
            "schema" -> {
                // `schema` passes the optional root and table to the tool as a JSON object and
                // returns the tool's text unchanged, without JSON encoding.
                val call = Json.mapper.createObjectNode()
                options["--root"]?.let { call.put("root", it) }
                words.getOrNull(1)?.let { call.put("table", it) }
                return schema.call(call, ToolContext()).text
            }
            "infras" -> infra.roots()
            "infra" -> infra.diagram(word(1)) ?: missing("No Terraform configuration is at ${word(1)}.")
            "infra-root" -> infra.rootFor(word(1))
            "modules" -> registry.search(word(1), options["--provider"].orEmpty(), options["--offset"].orEmpty())
            "module" -> registry.manual(word(1), options["--version"].orEmpty(), options["--installed"].orEmpty())
            "classes" -> classes.diagram(words.getOrElse(1) { "" }, options["--focus"]) ?: missing("No class diagram for that path or focus.")
            "sequence-schema" -> JsonSchemaElementUtils.toMap(SequenceSpec.schema())
            "sequence" -> SequenceSpec.check(workspace.codeIndex(), Json.mapper.readTree(Files.readString(Path.of(word(1)))), options["--entry"])
                ?: return "No message was left: every step named an unknown lane or a line in no indexed function."
            else -> throw IllegalArgumentException(USAGE)
        }
        // Every other answer, whatever its type, is written as indented JSON.
        return Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(answer)
    }
}

fun main(args: Array<String>) {
    val folder = args.firstOrNull()?.let { Path.of(it) }
    // With no folder argument the usage text is printed, and with one that is not a directory a
    // short message is printed; both cases exit with 2.
    if (folder == null || !Files.isDirectory(folder)) {
        System.err.println(if (folder == null) USAGE else "No folder at $folder.")
        exitProcess(2)
    }
    try {
        // A new Program, with new managers and caches, is built for each invocation.
        println(runBlocking { Program(WorkspaceManager(folder)).run(args.drop(1)) })
    } catch (e: ToolFailure) {
        System.err.println("${e.message} Hint: ${e.hint}")
        exitProcess(1)
    } catch (e: WorkspaceException) {
        System.err.println(e.message)
        exitProcess(1)
    } catch (e: IllegalArgumentException) {
        System.err.println(e.message)
        exitProcess(2)
    } catch (e: IOException) {
        System.err.println("Could not read ${e.message}.")
        exitProcess(2)
    } catch (e: JacksonException) {
        System.err.println("Not valid JSON: ${e.originalMessage}")
        exitProcess(2)
    }
    // exitProcess ends the JVM even if other non-daemon threads are still running.
    exitProcess(0)
}
