package com.altatix.diagram.classes

/** Type kinds, relation kinds, and stereotype inference shared by the extractors. */
internal object ClassKinds {

    /** Declaration keywords that introduce a type. */
    val TYPES = setOf("class", "interface", "struct", "enum", "object", "record", "trait", "protocol")

    // Relation kinds.
    const val EXTENDS = "extends"
    const val IMPLEMENTS = "implements"
    const val HAS = "has"
    const val CREATES = "creates"
    const val USES = "uses"

    /** The relation kinds, in order. */
    val ORDER = listOf(EXTENDS, IMPLEMENTS, HAS, CREATES, USES)

    /** Identifier words of a declaration. */
    private val WORDS = Regex("[A-Za-z_]+")

    /** Resolve a class's stereotype from its kind keyword and declaration text. */
    fun stereotype(kind: String, signature: String): String {
        // Only the text before the first '(' or '{' is scanned, so parameter and body words never
        // change the stereotype; "data class Point(val x: Int)" yields {data, class, Point}.
        val words = WORDS.findAll(signature.substringBefore('(').substringBefore('{')).map { it.value }.toSet()
        return when {
            // The first matching branch wins, so "sealed interface" resolves to interface before
            // the abstract check.
            kind == "interface" || kind == "trait" || kind == "protocol" || "interface" in words || "protocol" in words || "trait" in words -> "interface"
            kind == "enum" || "enum" in words -> "enum"
            "abstract" in words || "sealed" in words || "ABC" in words || "ABCMeta" in words -> "abstract"
            // && binds tighter than ||, so a bare "object" word counts only when "class" is
            // absent.
            kind == "object" || "object" in words && "class" !in words -> "object"
            kind == "record" || "record" in words -> "record"
            "data" in words || "dataclass" in words -> "data"
            kind == "struct" || "struct" in words -> "struct"
            else -> "class"
        }
    }

    fun isInterface(stereotype: String) = stereotype == "interface"

    fun isAbstract(stereotype: String) = stereotype == "interface" || stereotype == "abstract"
}
