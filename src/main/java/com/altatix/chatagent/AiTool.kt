package com.altatix.chatagent

import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the assistant may call with JSON [parameters]. */
interface AiTool {
    val name: String
    val title: String
    val description: String
    val parameters: JsonObjectSchema

    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}

/** The conversation a tool is called from. */
class ToolContext

/** A tool's failure: what went wrong and a [hint] for the assistant's next step. */
class ToolFailure(message: String, val hint: String) : Exception(message)

/** A tool's answer: the [text] the assistant reads, a short [summary] and the places it cites. */
data class ToolResult(
    val text: String,
    val summary: String,
    val locations: List<CodeLocation> = emptyList(),
    val next: String? = null,
)

/** The string argument [name], or null when it is missing, not a string or blank. */
fun string(args: JsonNode, name: String): String? =
    args.get(name)?.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }
