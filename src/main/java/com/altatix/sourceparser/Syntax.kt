package com.altatix.sourceparser

/** A node of a syntax tree: its [kind], its span of the source and its [children] in source order. */
class SyntaxNode(
    val kind: String,
    val start: Int,
    val end: Int,
    val startLine: Int,
    val endLine: Int,
    val children: List<SyntaxNode> = emptyList(),
    /** The name this node stands under in its parent, such as "key" for an object element's key. */
    val fieldName: String? = null,
) {
    var parent: SyntaxNode? = null
        private set

    init {
        children.forEach { it.parent = this }
    }

    /** The first child of that kind. */
    fun child(kind: String): SyntaxNode? = children.firstOrNull { it.kind == kind }

    /** The child under that field name. */
    fun field(name: String): SyntaxNode? = children.firstOrNull { it.fieldName == name }

    /** This node and every node below it, in source order. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        yield(this@SyntaxNode)
        for (child in children) yieldAll(child.walk())
    }

    /** The parents of this node, nearest first. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }
}

/** A parsed source and its [root] node. */
class SyntaxTree(private val source: String, val root: SyntaxNode) {
    /** The source text of [node]. */
    fun text(node: SyntaxNode): String = source.substring(node.start, node.end)
}

/** A language's parser, by name in [Grammars]. */
fun interface Grammar {
    fun parse(source: String): SyntaxTree
}

/** The grammars the program has. */
object Grammars {
    private val known: Map<String, Grammar> = mapOf("terraform" to Grammar { HclParser(it).parse() })

    /** Checks that the named grammars are there; an unknown name throws. */
    fun ensure(names: List<String>) {
        names.forEach { grammar(it) }
    }

    internal fun grammar(name: String): Grammar = known[name] ?: throw IllegalArgumentException("No grammar named $name.")
}

object SyntaxParser {
    /** The tree of [source] in [grammar]; a source that does not parse throws. */
    fun parse(grammar: String, source: String): SyntaxTree = Grammars.grammar(grammar).parse(source)
}
