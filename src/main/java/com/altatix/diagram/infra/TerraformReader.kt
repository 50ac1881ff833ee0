/*
 * Turns Terraform source text into flat TfBlock records, each carrying its labels, line span,
 * flattened attribute values and the references it makes to other blocks. read parses one file
 * with the terraform grammar and hands each top-level block to block. For locals, block emits one
 * record per attribute; for the other recognised kinds it emits one record per block. value
 * renders attribute expressions as short strings. refs walks expression nodes and classifies
 * traversals by their head identifier.
 */
package com.altatix.diagram.infra

import com.altatix.sourceparser.Grammars
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * Reads Terraform (HCL) sources into [TfBlock]s (resources, data sources, modules, variables,
 * outputs and locals) using the `terraform` grammar.
 */
object TerraformReader {
    const val GRAMMAR = "terraform"

    /** Block kinds that are read; `locals` is handled separately. */
    private val KINDS = setOf("resource", "data", "module", "variable", "output")

    /** Traversal heads that are never resource references. */
    private val IGNORED = setOf("each", "count", "self", "path", "terraform", "true", "false", "null")

    fun read(
        file: String,
        source: String,
    ): List<TfBlock> {
        // The grammar has to be registered before SyntaxParser.parse is asked for it by name.
        Grammars.ensure(listOf(GRAMMAR))
        // A parse failure gives an empty list instead of an exception, so one bad file does not
        // stop reading the others.
        val tree = runCatching { SyntaxParser.parse(GRAMMAR, source) }.getOrNull() ?: return emptyList()
        val body = tree.root.child("body") ?: return emptyList()
        // Only direct children of the root body are read here; nested blocks contribute references
        // through refs, not records of their own.
        return body.children.filter { it.kind == "block" }.flatMap { block(tree, file, it) }
    }

    private fun block(
        tree: SyntaxTree,
        file: String,
        node: SyntaxNode,
    ): List<TfBlock> {
        val kind = node.child("identifier")?.let(tree::text) ?: return emptyList()
        // The first identifier is the block kind, so drop(1) leaves only the labels, e.g. resource
        // "aws_s3_bucket" "logs" gives ["aws_s3_bucket", "logs"].
        val labels = node.children
            .filter { it.kind == "string_lit" || it.kind == "identifier" }.drop(1).map { label(tree, it) }
        val body = node.child("body")
        val parts = body?.children ?: emptyList()
        val attributes = parts.filter { it.kind == "attribute" }

        // Each entry of a locals block becomes its own "local" record, named by its attribute and
        // spanning that attribute's lines.
        if (kind == "locals") {
            return attributes.map { a ->
                val name = a.child("identifier")?.let(tree::text).orEmpty()
                TfBlock("local", listOf(name), file, a.startLine, a.endLine, refs(tree, a, name), mapOf(name to value(tree, a)), null)
            }
        }
        if (kind !in KINDS) return emptyList()
        val values = attributes.associate { a ->
            val name = a.child("identifier")?.let(tree::text).orEmpty()
            name to value(tree, a)
        }
        // References from a nested block are tagged with that block's type identifier as their
        // attribute.
        val references = parts.flatMap { part ->
            when (part.kind) {
                "attribute", "block" -> refs(tree, part, part.child("identifier")?.let(tree::text).orEmpty())
                else -> emptyList()
            }
        }
        // for_each is checked before count, so it wins when both are set, giving e.g. "for_each =
        // var.zones".
        val repeat = listOf("for_each", "count").firstNotNullOfOrNull { key -> values[key]?.let { "$key = $it" } }
        return listOf(TfBlock(kind, labels, file, node.startLine, node.endLine, references, values, repeat))
    }

    private fun label(
        tree: SyntaxTree,
        node: SyntaxNode,
    ): String =
        if (node.kind == "string_lit") {
            // Only the literal template parts are joined, so the quotes are dropped and any
            // interpolation in a label is left out.
            node.children
                .filter { it.kind == "template_literal" }
                .joinToString("") { tree.text(it) }
        } else {
            tree.text(node)
        }

    private fun value(
        tree: SyntaxTree,
        attribute: SyntaxNode,
    ): String {
        // Runs of whitespace collapse to one space, so multi-line expressions fit on one line.
        val raw =
            attribute
                .child("expression")
                ?.let(tree::text)
                .orEmpty()
                .replace(Regex("\\s+"), " ")
                .trim()
        // Quotes are removed only from plain strings: "us-east-1" becomes us-east-1, but a string
        // containing ${ keeps its quotes.
        val stripped =
            if (raw.length >= 2 && raw.startsWith('"') && raw.endsWith('"') &&
                !raw.contains("\${")
            ) {
                raw.substring(1, raw.length - 1)
            } else {
                raw
            }
        // Values are cut to 200 characters.
        return stripped.take(200)
    }

    /** Every resolvable reference under [node]; [attribute] is the enclosing HCL attribute.
     *  Each reference also records the nearest attribute or object key it sits under and
     *  the key of the outermost object element below [node]. */
    private fun refs(
        tree: SyntaxTree,
        node: SyntaxNode,
        attribute: String
    ): List<TfRef> =
        node.walk().filter { it.kind == "expression" }.mapNotNull { expr ->
            val head = expr.children.firstOrNull() ?: return@mapNotNull null
            // Only traversals that start with a bare identifier are candidate references; literals
            // and function calls are skipped.
            if (head.kind != "variable_expr") return@mapNotNull null
            val root = head.child("identifier")?.let(tree::text) ?: return@mapNotNull null
            // Collects names from consecutive get_attr steps and stops at the first index or
            // splat, so aws_instance.web[0].id gives ["web"].
            val path =
                expr.children.drop(1).takeWhile { it.kind == "get_attr" }
                    .mapNotNull { it.child("identifier")?.let(tree::text) }
            val carrier = expr.ancestors().firstOrNull { it.kind == "attribute" || it.kind == "object_elem" }
            val attributeName =
                when {
                    carrier == null -> attribute
                    carrier.kind == "attribute" -> carrier.child("identifier")?.let(tree::text) ?: attribute
                    else ->
                        carrier.field("key")?.walk()
                            ?.firstOrNull { it.kind == "identifier" }
                            ?.let(tree::text) ?: attribute
                }
            // key of the outermost enclosing object_elem below [node] (`k : expr`)
            val objectKey =
                expr.ancestors().takeWhile { it !== node }
                    .filter { it.kind == "object_elem" }.lastOrNull()?.field("key")
                    ?.walk()
                    ?.firstOrNull { it.kind == "identifier" || it.kind == "template_literal" }
                    ?.let(tree::text)
            fun ref(
                kind: String,
                type: String,
                name: String,
                output: String? = null,
            ) = TfRef(kind, type, name, output, attribute, expr.startLine, attributeName, if (kind == "var" || kind == "local") path.getOrNull(1) else null, objectKey)
            when {
                root == "var" -> path.firstOrNull()?.let { ref("var", "", it) }
                root == "local" -> path.firstOrNull()?.let { ref("local", "", it) }
                // module.vpc.vpc_id records module vpc with output vpc_id.
                root == "module" -> path.firstOrNull()?.let { ref("module", "", it, path.getOrNull(1)) }
                root == "data" -> if (path.size >= 2) ref("data", path[0], path[1]) else null
                root in IGNORED -> null
                // Any other head containing an underscore is treated as a resource type, e.g.
                // aws_instance.web gives type aws_instance and name web.
                path.isNotEmpty() && root.contains('_') -> ref("resource", root, path[0])
                else -> null
            }
        }.toList()
}
