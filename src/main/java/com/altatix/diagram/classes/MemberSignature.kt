package com.altatix.diagram.classes

/**
 * Reduces a captured member declaration to a clean UML member signature — name, parameters and return type. Strips the declaration boilerplate (modifiers, annotations, leading parenthesized prefixes) while keeping qualifiers that contain parentheses.
 */
internal object MemberSignature {

    /** Declaration keywords and access modifiers that carry no UML meaning. */
    private val MODIFIERS = setOf(
        "public", "private", "protected", "internal", "override", "open", "final", "abstract",
        "static", "suspend", "async", "inline", "operator", "infix", "tailrec", "external",
        "virtual", "sealed", "readonly", "export", "default", "synchronized", "native",
        "fun", "func", "def", "function", "fn", "pub", "get", "set", "new", "partial",
        "extern", "unsafe", "const", "constructor",
    )

    /** A single preceding annotation: @Name or @Name(args). */
    private val ANNOTATION = Regex("""^@[\w.]+(\([^)]*\))?\s*""")

    /** One identifier word opening the declaration. */
    private val WORD = Regex("""^([A-Za-z_]+)\s+""")

    /** Compact [signature] to its clean form, anchored at the member [name]. */
    fun compact(signature: String, name: String): String {
        var s = signature.trim()
        // Repeat the strips until nothing changes: modifiers and annotations interleave.
        while (true) {
            // Each pass strips at most one annotation, one modifier and one prefix; the loop stops
            // on the first pass that changes nothing.
            val before = s
            s = ANNOTATION.find(s)?.let { s.substring(it.range.last + 1) } ?: s
            // Only a word listed in MODIFIERS is removed, so the first ordinary word stops the
            // stripping.
            s = WORD.find(s)?.takeIf { it.groupValues[1] in MODIFIERS }?.let { s.substring(it.range.last + 1) } ?: s
            // Drops a receiver such as "(s *Server) Handle(w)" down to "Handle(w)", but keeps text
            // that opens with "(name".
            if (s.startsWith("(") && !s.startsWith("($name")) { // leading parenthesized prefix, unless it opens with the name
                val close = s.indexOf(')').takeIf { it > 0 }
                if (close != null) s = s.substring(close + 1).trimStart()
            }
            if (s == before) break
        }
        // For "<T> List<T>.map(f)", the head holds no '(', so the result is "map(f)".
        val at = s.indexOf("$name(")
        if (at > 0) {
            val head = s.substring(0, at)
            // Only drop the text before the name when it holds no parenthesis.
            if ('(' !in head) s = s.substring(at)
        }
        // Removes a single trailing "{", ":" or "=", so Python's "f(x):" becomes "f(x)".
        s = s.removeSuffix("{").removeSuffix(":").removeSuffix("=").trim()
        // Falls back to the bare name when the stripping leaves nothing.
        return s.ifEmpty { name }
    }

    /** Visibility glyph for a member from its raw [signature] and compacted [name]. */
    fun visibility(signature: String, name: String, language: String): String {
        // Leading annotations go first, so "@Suppress("x") private fun a()" still shows its modifier.
        val head = generateSequence(signature.trim()) { s -> ANNOTATION.find(s)?.let { s.substring(it.range.last + 1) } }
            .last().substringBefore('(')
        val words = head.split(Regex("\\s+")).toSet()
        return when {
            "private" in words || name.startsWith("#") -> "-"
            "protected" in words -> "#"
            "internal" in words -> "~"
            // A leading underscore marks a Python member private; dunder names such as __init__ stay public.
            language == "python" && name.startsWith("_") && !(name.startsWith("__") && name.endsWith("__")) -> "-"
            language == "go" && name.firstOrNull()?.isLowerCase() == true -> "~"
            else -> "+"
        }
    }
}
