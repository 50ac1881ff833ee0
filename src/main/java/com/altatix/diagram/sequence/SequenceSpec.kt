package com.altatix.diagram.sequence

import com.altatix.client.response.FlowNode
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceFrame
import com.altatix.client.response.SequenceLane
import com.altatix.client.response.SequenceMessage
import com.altatix.workspace.CodeIndex
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * The schema the model fills in for a sequence diagram, and the check that turns its answer
 * into a diagram tied to the code: every message names the file and line behind it, lanes are
 * separate systems, and alt/opt/loop/par are frames the messages sit in.
 */
object SequenceSpec {

    private val LANE_KINDS = listOf("entry", "code", "external")
    private val ROLES = listOf("service", "database", "queue", "cache", "http", "file", "user")
    private val MESSAGE_KINDS = listOf("call", "return", "async", "self")
    private val FRAME_KINDS = listOf("alt", "opt", "loop", "par")

    val LANE = JsonObjectSchema.builder()
        .addStringProperty("id", "A short id the messages refer to.")
        .addStringProperty(
            "label",
            "What the reader should call it: a class name, or a system and what it is for (\"Postgres · trips\").",
        )
        .addEnumProperty(
            "kind", LANE_KINDS,
            "entry for where the flow starts, code for classes in this codebase, external " +
                "for what the code calls out to.",
        )
        .addEnumProperty("role", ROLES, "What it is; service for classes in the code.")
        .required("id", "label", "kind", "role")
        .build()

    val FRAME = JsonObjectSchema.builder()
        .addStringProperty("id")
        .addEnumProperty(
            "kind", FRAME_KINDS,
            "alt for a condition, opt for an optional part, loop for repetition, par for work alongside.",
        )
        .addStringProperty("label", "The condition or what is repeated, in the code's words.")
        .required("id", "kind", "label")
        .build()

    val MESSAGE = JsonObjectSchema.builder()
        .addStringProperty("from", "Lane id.")
        .addStringProperty("to", "Lane id.")
        .addEnumProperty(
            "kind", MESSAGE_KINDS,
            "call waits for an answer, async sends and moves on (publishing to a queue, starting " +
                "a job), self is a call within the lane, return answers a call.",
        )
        .addStringProperty(
            "label",
            "The call as the reader should see it, short: `save(trip)`. Empty for a plain return, " +
                "or what comes back.",
        )
        .addStringProperty(
            "file",
            "The file of the line that makes this call, exactly as the source showed it.",
        )
        .addProperty(
            "line",
            JsonIntegerSchema.builder()
                .description(
                    "The line number of the call in that file. For a return: the line of the return, " +
                        "or of the call it answers.",
                )
                .build(),
        )
        .addStringProperty(
            "note",
            "One short sentence on why this step matters. Empty when the label says it all.",
        )
        .addProperty(
            "frames",
            JsonArraySchema.builder()
                .description("Ids of the frames this message sits in, outermost first.")
                .items(stringSchema())
                .build(),
        )
        .required("from", "to", "kind", "label", "file", "line", "note", "frames")
        .build()

    private fun arraySchema(items: JsonObjectSchema, description: String): JsonArraySchema =
        JsonArraySchema.builder().description(description).items(items).build()

    internal fun stringSchema(): JsonStringSchema = JsonStringSchema.builder().build()

    fun schema(withTitle: Boolean = true): JsonObjectSchema {
        val b = JsonObjectSchema.builder()
        if (withTitle) b.addStringProperty("title", "What the flow is, in a few words: \"Location event to stored trip\".")
        b.addStringProperty(
            "summary",
            "Two or three sentences: what happens from start to end, and the outside systems it touches.",
        )
        b.addProperty(
            "lanes",
            arraySchema(LANE, "At most $MAX_LANES, in the order they appear from left to right; the entry first."),
        )
        b.addProperty(
            "frames",
            arraySchema(FRAME, "The conditions and loops worth showing. Empty when none matter."),
        )
        b.addProperty(
            "messages",
            arraySchema(MESSAGE, "The steps in the order they happen, at most $MAX_MESSAGES. Every call cites its file and line."),
        )
        // The title is required only when the schema offers it.
        b.required(*listOfNotNull(if (withTitle) "title" else null, "summary", "lanes", "frames", "messages").toTypedArray())
        return b.build()
    }

    /**
     * What the caps in [schema] can only ask for, enforced in [check].
     */
    const val MAX_LANES = 14

    const val MAX_MESSAGES = 120

    /**
     * Checks the model's answer against the index: messages whose line lies in no indexed
     * function are dropped, returns are matched to their calls, and calls left open get a
     * return. Null when no message is left.
     */
    fun check(index: CodeIndex, spec: JsonNode, entryId: String?): SequenceDiagram? {
        val entry = entryId?.let(index::node)
        // Class nodes are left out, so a line is only ever matched to a function.
        val byFile = index.graph().nodes
            .filterNot { it.kind == "class" }
            .groupBy { it.file }
        val files = byFile.keys

        val lanes = linkedMapOf<String, SequenceLane>()
        for (l in spec.path("lanes")) {
            val id = text(l, "id", 60).ifBlank { continue }
            // A repeated id keeps its first lane. Lanes past MAX_LANES are ignored.
            if (id in lanes || lanes.size >= MAX_LANES) continue
            val kind = text(l, "kind", 10).takeIf { it in LANE_KINDS } ?: "code"
            val label = text(l, "label", 48).ifBlank { id }
            val owner = when {
                kind == "external" -> null
                // The entry lane is tied to the entry node only when its label equals the entry's
                // owner. Otherwise it is matched by owner like any other lane.
                kind == "entry" && entry?.owner == label -> entry
                else -> byFile.values.asSequence().flatten().firstOrNull { it.owner == label }
            }
            lanes[id] = SequenceLane(
                id = id, label = label, kind = kind,
                role = text(l, "role", 10).takeIf { it in ROLES } ?: "service",
                file = owner?.file, line = owner?.startLine, endLine = owner?.endLine,
            )
        }

        val frames = linkedMapOf<String, SequenceFrame>()
        for (f in spec.path("frames")) {
            val id = text(f, "id", 60).ifBlank { continue }
            frames[id] = SequenceFrame(
                id = id,
                kind = text(f, "kind", 6).takeIf { it in FRAME_KINDS } ?: "alt",
                label = text(f, "label", 120),
                file = "",
                line = 0,
            )
        }

        val messages = mutableListOf<SequenceMessage>()
        val open = ArrayDeque<Int>()
        var dropped = 0

        for (m in spec.path("messages")) {
            // The cap counts added returns too. Any step past it is counted as dropped.
            if (messages.size >= MAX_MESSAGES) { dropped++; continue }
            val from = text(m, "from", 60)
            val to = text(m, "to", 60)
            if (from !in lanes || to !in lanes) { dropped++; continue }
            val kind = text(m, "kind", 8).takeIf { it in MESSAGE_KINDS } ?: "call"
            // A missing or non-numeric line becomes 0.
            val line = m.path("line").takeIf { it.isNumber }?.asInt() ?: 0
            val file = checkFile(files, text(m, "file", 300))
            val caller = file?.let { checkWithin(byFile, it, line) }
            // Frame ids that name no declared frame are dropped silently.
            val frameIds = m.path("frames").mapNotNull { it.asString().takeIf(frames::containsKey) }
            // Ids come from the list size, and close() uses the same scheme, so ids stay unique
            // and follow list order, including added returns; a call takes its id after the
            // returns it closes.
            var id = "m${messages.size}"

            if (kind == "return") {
                // A return answers the latest open call between the same two lanes; the calls
                // opened after that one leave the stack with it.
                val at = open.indexOfLast { messages[it].from == to && messages[it].to == from }
                val call = if (at >= 0) messages[open[at]] else null
                // A return is kept if it answers an open call or if its own line lies in an
                // indexed function. With neither, it is dropped and counted.
                if (call == null && caller == null) { dropped++; continue }
                // The answered call and every call opened after it leave the stack together. The
                // returns for those later calls are never drawn.
                if (at >= 0) repeat(open.size - at) { open.removeLast() }
                // Without a function of its own, the return takes the place of the call it answers.
                messages += SequenceMessage(
                    id, from, to, "return",
                    text(m, "label", 80), "",
                    caller?.file ?: call!!.file,
                    if (caller != null) line else call!!.line,
                    caller?.id ?: call!!.callerId,
                    null,
                    open.size,
                    frameIds,
                    note = text(m, "note", 240),
                )
                // The answered call is replaced by a copy that carries this return's id, linking
                // the pair.
                if (call != null) messages[messages.indexOf(call)] = call.copy(returnId = id)
                continue
            }

            // The line is what the call is checked against; without it there is no arrow.
            if (caller == null) { dropped++; continue }
            // A call from a lane closes the calls opened after the one that reached that lane;
            // when no open call reached it, every open call is closed.
            if (open.any { messages[it].to == from }) {
                // Some open call has reached the `from` lane, so this loop stops at that call
                // before the stack empties. That call stays open and the new call nests inside it.
                while (messages[open.last()].to != from) close(messages, open)
            } else {
                while (open.isNotEmpty()) close(messages, open)
            }
            id = "m${messages.size}"
            val calleeEdges = index.edges(caller.id, true)
                .filter { it.type == "call" && it.line == line }
                .mapNotNull { index.node(it.to) }
            // The callee is guessed from the call edges leaving this function at this exact line.
            // One edge is taken as is. With several, the first one owned by the target lane wins,
            // or else the first whose name starts the label. For example, a callee labelled
            // `save(Trip)` matches the label `save(trip)` through `save`.
            val guessed = calleeEdges.singleOrNull()
                ?: calleeEdges.firstOrNull { it.owner == lanes.getValue(to).label }
                ?: calleeEdges.firstOrNull { text(m, "label", 80).startsWith(it.label.substringBefore('(')) }
            // Self is checked first, so a message whose two lanes are the same is drawn as self
            // whatever kind the model gave.
            val drawn = when {
                kind == "self" || from == to -> "self"
                kind == "async" -> "async"
                lanes.getValue(to).kind == "external" -> "external"
                else -> "call"
            }
            messages += SequenceMessage(
                id, from, to, drawn,
                text(m, "label", 80), "",
                caller.file, line, caller.id, guessed?.id,
                open.size, frameIds,
                note = text(m, "note", 240),
            )
            // Only plain calls wait for an answer. Self, async and external arrows never enter the
            // stack, so they never get a closing return.
            if (drawn == "call") open.addLast(messages.size - 1)
        }
        // Calls still open get their return at the end.
        while (open.isNotEmpty()) close(messages, open)
        // Empty once unknown lanes, unmatched lines and the cap have removed every step.
        if (messages.isEmpty()) return null

        val used = messages.flatMap { listOf(it.from, it.to) }.toSet()
        // Entry lanes are shown even when no message uses them.
        val shownLanes = lanes.values.filter { it.id in used || it.kind == "entry" }
        val notes = buildList {
            if (dropped > 0) add(
                "$dropped step${if (dropped == 1) "" else "s"} the model drew did not match the code " +
                    "(no such line in an indexed function) and ${if (dropped == 1) "was" else "were"} left out.",
            )
        }

        // Without an entry, the root is the function of the first kept message.
        return SequenceDiagram(
            rootId = entry?.id ?: messages.first().callerId,
            title = text(spec, "title", 80).ifBlank {
                entry?.let { "${it.owner}.${it.label}" } ?: "Flow"
            },
            lanes = shownLanes.sortedBy { if (it.kind == "entry") 0 else 1 },
            messages = messages,
            frames = frames.values.filter { f -> messages.any { f.id in it.frames } }.map { f ->
                val first = messages.first { f.id in it.frames }
                f.copy(file = first.file, line = first.line)
            },
            notes = notes,
            source = "ai",
            summary = text(spec, "summary", 600),
            droppedMessages = dropped,
        )
    }

    /**
     * A missing or JSON-null field becomes an empty string. Values are trimmed, then cut to max
     * characters.
     */
    private fun text(n: JsonNode?, name: String, max: Int): String =
        n?.get(name)?.takeIf { !it.isNull }?.asString()?.trim()?.take(max).orEmpty()

    /**
     * The indexed file the model named, or else the only indexed file whose path ends with "/" and the name.
     */
    private fun checkFile(files: Set<String>, name: String): String? =
        name.takeIf { it in files } ?: files.filter { it.endsWith("/$name") }.singleOrNull()

    /**
     * The innermost indexed function of the file whose lines hold the line, or null.
     */
    private fun checkWithin(byFile: Map<String, List<FlowNode>>, file: String, line: Int): FlowNode? =
        byFile[file].orEmpty()
            .filter { line in it.startLine..it.endLine }
            .minByOrNull { it.endLine - it.startLine }

    // Closes the innermost open call with a plain return at the call's line.
    private fun close(messages: MutableList<SequenceMessage>, open: ArrayDeque<Int>) {
        // The return reverses the call's lanes and keeps its file, line and frames. Its depth is
        // the stack size after the pop.
        val call = messages[open.removeLast()]
        val id = "m${messages.size}"
        messages += SequenceMessage(
            id, call.to, call.from, "return", "", "",
            call.file, call.line, call.callerId,
            null, open.size, call.frames,
        )
        messages[messages.indexOf(call)] = call.copy(returnId = id)
    }
}
