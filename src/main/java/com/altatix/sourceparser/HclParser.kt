/*
 * Parses HCL source text by recursive descent into a SyntaxTree of SyntaxNodes that record their
 * kind, start and end offsets, start and end lines, and children. Parsing descends in this order:
 * parse, body, item (an attribute or a block), expression (the conditional), binary by precedence
 * level, unary, postfix steps, then primary forms such as strings, heredocs, collections,
 * parentheses, numbers, names and calls. Every method reads from the one cursor `pos` and leaves
 * it just past what it consumed, and `pos` is never reset, so each instance parses once. `nest`
 * counts open brackets so that space() treats newlines as blanks inside them, and any syntax error
 * throws IllegalArgumentException naming the cursor's line.
 */
package com.altatix.sourceparser

/**
 * The "terraform" grammar: a recursive-descent parser of HCL. The root holds a `body` of
 * `attribute` and `block` nodes; every expression, however nested, is a node of kind `expression`
 * whose first child is its head (`variable_expr`, `function_call`, `string_lit`, …) and whose
 * further children are the steps after it (`get_attr`, `index`, `attr_splat`, `full_splat`).
 */
internal class HclParser(private val src: String) {
    /**
     * The shared cursor: each reading method starts at pos and moves it past what it consumed.
     */
    private var pos = 0

    // Inside brackets and parentheses of an expression newlines are plain space.
    private var nest = 0

    /**
     * Offsets of each line's first character; for "a\nb" this is [0, 2].
     */
    private val lineStarts = buildList {
        add(0)
        src.forEachIndexed { i, c -> if (c == '\n') add(i + 1) }
    }

    /**
     * Gives a 1-based line. An exact hit at index i is line i+1; otherwise binarySearch returns
     * -(insertion)-1, and the insertion point is the line number. For offset 3 in [0, 2], the
     * result is -3, so the line is 2.
     */
    private fun lineAt(offset: Int): Int {
        val i = lineStarts.binarySearch(offset)
        return if (i >= 0) i + 1 else -i - 1
    }

    /**
     * end defaults to the cursor. endLine is taken from the last character, end-1, and maxOf keeps
     * an empty node, where end equals start, on its own start line.
     */
    private fun node(kind: String, start: Int, children: List<SyntaxNode> = emptyList(), field: String? = null, end: Int = pos) =
        SyntaxNode(kind, start, end, lineAt(start), lineAt(maxOf(start, end - 1)), children, field)

    /**
     * The line reported is where the cursor stands, not where the failing construct began.
     */
    private fun fail(what: String): Nothing = throw IllegalArgumentException("Line ${lineAt(pos)}: $what.")

    /**
     * Past the end this returns NUL, which matches no character test, so the scanning loops stop
     * there.
     */
    private fun peek(offset: Int = 0): Char = src.getOrElse(pos + offset) { '\u0000' }

    private fun at(text: String) = src.startsWith(text, pos)

    /**
     * Skips space first, so a required token may follow blanks or comments.
     */
    private fun expect(text: String) {
        space()
        if (!at(text)) fail("expected '$text'")
        pos += text.length
    }

    /** Skips blanks and comments, and newlines too when [newlines] or inside brackets. */
    private fun space(newlines: Boolean = nest > 0) {
        while (pos < src.length) {
            when {
                // A newline is consumed only when newlines is true; at top level it therefore ends
                // an attribute's expression.
                peek() == ' ' || peek() == '\t' || peek() == '\r' || newlines && peek() == '\n' -> pos++
                peek() == '#' || at("//") -> while (pos < src.length && peek() != '\n') pos++
                at("/*") -> pos = src.indexOf("*/", pos + 2).takeIf { it >= 0 }?.plus(2) ?: fail("unclosed comment")
                else -> return
            }
        }
    }

    /**
     * body stops at a '}' or at the end, so a stray top-level '}' is reported here.
     */
    fun parse(): SyntaxTree {
        val body = body()
        if (pos < src.length) fail("unexpected '${peek()}'")
        return SyntaxTree(src, node("config_file", 0, listOf(body), end = src.length))
    }

    /**
     * A body ends at a closing brace, which the caller consumes. Its end is the end of its last
     * item, or its start when it is empty.
     */
    private fun body(): SyntaxNode {
        space(true)
        val start = pos
        val items = mutableListOf<SyntaxNode>()
        while (pos < src.length && peek() != '}') {
            items += item()
            space(true)
        }
        return node("body", start, items, end = items.lastOrNull()?.end ?: start)
    }

    private fun item(): SyntaxNode {
        val start = pos
        val name = identifier()
        space(false)
        // Checking the next character separates an assignment '=' from '=='.
        if (peek() == '=' && peek(1) != '=') {
            pos++
            space(false)
            val value = expression()
            return node("attribute", start, listOf(name, value), end = value.end)
        }
        // Block labels may be quoted strings or bare names: `resource "a" "b" {` gives an
        // identifier, two string_lit nodes and then the body.
        val parts = mutableListOf(name)
        while (peek() != '{') {
            parts += when {
                peek() == '"' -> string()
                isNameStart(peek()) -> identifier()
                else -> fail("expected a block label or '{'")
            }
            space(false)
        }
        // Steps over '{'; the nested body stops at its '}', which expect then consumes.
        pos++
        parts += body()
        expect("}")
        return node("block", start, parts)
    }

    private fun isNameStart(c: Char) = c.isLetter() || c == '_'

    private fun identifier(): SyntaxNode {
        val start = pos
        if (!isNameStart(peek())) fail("expected a name")
        // After the first character, names may also contain digits, '_' and '-', as in `my-name`.
        while (peek().isLetterOrDigit() || peek() == '_' || peek() == '-') pos++
        return node("identifier", start)
    }

    /** An expression, with the conditional as its loosest form. */
    private fun expression(field: String? = null): SyntaxNode {
        space()
        val start = pos
        val condition = binary(0)
        space()
        // Without '?', the binary result is returned as it is; with a field, its children are
        // rewrapped in a new expression node that carries the field.
        if (peek() != '?') return if (field == null) condition else node("expression", start, condition.children, field, condition.end)
        pos++
        val yes = expression()
        expect(":")
        val no = expression()
        // Both branches are full expressions, so a conditional in the else branch nests to the
        // right.
        return node("expression", start, listOf(node("conditional", start, listOf(condition, yes, no), end = no.end)), field, no.end)
    }

    /**
     * level indexes OPERATORS from loosest ('||') to tightest ('*', '/', '%'), and past the last
     * level parsing falls to unary. The loop makes each level left-associative: a - b - c becomes
     * (a - b) - c. The operator's text is kept only within the node's span, not as a child.
     */
    private fun binary(level: Int): SyntaxNode {
        if (level == OPERATORS.size) return unary()
        val start = pos
        var left = binary(level + 1)
        while (true) {
            space()
            // The first operator of this level that matches the input is taken, which is why
            // longer operators are listed first.
            val op = OPERATORS[level].firstOrNull { at(it) } ?: return left
            pos += op.length
            space()
            val right = binary(level + 1)
            left = node("expression", start, listOf(node("binary_operation", start, listOf(left, right), end = right.end)), end = right.end)
        }
    }

    private fun unary(): SyntaxNode {
        space()
        val start = pos
        // A prefix '!' or '-' recurses, so "--x" nests two unary_operation nodes.
        if (peek() != '!' && peek() != '-') return postfix()
        pos++
        val operand = unary()
        return node("expression", start, listOf(node("unary_operation", start, listOf(operand), end = operand.end)), end = operand.end)
    }

    /**
     * Steps become siblings of the head in one expression node: `a.b[0]` gives variable_expr,
     * get_attr and index. Outside brackets, space() leaves newlines alone, so a step on the next
     * line is not joined to the head.
     */
    private fun postfix(): SyntaxNode {
        val start = pos
        val parts = mutableListOf(primary())
        while (true) {
            space()
            val step = pos
            parts += when {
                // ".*" is checked before '.' so that an attribute splat is not read as a get_attr.
                at(".*") -> { pos += 2; node("attr_splat", step) }
                peek() == '.' && peek(1).isDigit() -> { pos++; number(); node("legacy_index", step) }
                // "..." is left alone here so that a call's expansion marker is not read as
                // attribute access.
                peek() == '.' && !at("...") -> { pos++; node("get_attr", step, listOf(identifier())) }
                peek() == '[' -> {
                    pos++
                    nest++
                    space()
                    // "[*]" is a full splat; anything else inside the brackets is an index
                    // expression, where newlines count as blanks.
                    val part = if (peek() == '*') {
                        pos++
                        expect("]")
                        node("full_splat", step)
                    } else {
                        val index = expression()
                        expect("]")
                        node("index", step, listOf(index))
                    }
                    nest--
                    part
                }
                else -> return node("expression", start, parts, end = parts.last().end)
            }
        }
    }

    private fun primary(): SyntaxNode {
        val start = pos
        return when {
            peek() == '"' -> string()
            at("<<") -> heredoc()
            peek() == '[' || peek() == '{' -> collection()
            peek() == '(' -> {
                pos++
                nest++
                val inner = expression()
                expect(")")
                nest--
                node("expression", start, listOf(inner))
            }
            // A number keeps no children; its text is recovered from the node's offsets.
            peek().isDigit() -> { number(); node("literal_value", start) }
            isNameStart(peek()) -> {
                val name = identifier()
                when {
                    // A call needs '(' directly after the name, because no space is skipped
                    // between them.
                    peek() == '(' -> call(start, name)
                    // true, false and null become literal_value; any other name becomes a
                    // variable_expr.
                    src.substring(name.start, name.end) in LITERALS -> node("literal_value", start)
                    else -> node("variable_expr", start, listOf(name))
                }
            }
            else -> fail(if (pos >= src.length) "unexpected end" else "unexpected '${peek()}'")
        }
    }

    private fun number() {
        while (peek().isDigit()) pos++
        if (peek() == '.' && peek(1).isDigit()) { pos++; while (peek().isDigit()) pos++ }
        if (peek() == 'e' || peek() == 'E') {
            pos++
            if (peek() == '+' || peek() == '-') pos++
            while (peek().isDigit()) pos++
        }
    }

    private fun call(start: Int, name: SyntaxNode): SyntaxNode {
        pos++
        nest++
        val argsStart = pos
        val args = mutableListOf<SyntaxNode>()
        space()
        // A trailing comma is accepted, because the loop checks for ')' again after each comma.
        // Without a comma the loop breaks and ')' is required. A "..." after an argument is
        // skipped without being recorded.
        while (peek() != ')') {
            args += expression()
            space()
            if (at("...")) { pos += 3; space() }
            if (peek() == ',') { pos++; space() } else break
        }
        expect(")")
        nest--
        return node("function_call", start, listOf(name, node("function_arguments", argsStart, args)))
    }

    /** A tuple `[…]`, an object `{…}`, or a `for` expression in either. */
    private fun collection(): SyntaxNode {
        val start = pos
        val tuple = peek() == '['
        val close = if (tuple) "]" else "}"
        pos++
        nest++
        space()
        // "for" starts a for expression only when no letter, digit or '_' follows it, so a name
        // such as `format` stays an element.
        val result = if (at("for") && !src.getOrElse(pos + 3) { ' ' }.let { it.isLetterOrDigit() || it == '_' }) {
            forExpression(start, tuple)
        } else {
            val elements = mutableListOf<SyntaxNode>()
            while (!at(close)) {
                elements += if (tuple) expression() else element()
                space()
                // Commas between elements are optional, and newlines are already blanks because
                // nest is raised.
                if (peek() == ',') { pos++; space() }
            }
            expect(close)
            node(if (tuple) "tuple" else "object", start, elements)
        }
        nest--
        return result
    }

    private fun element(): SyntaxNode {
        val start = pos
        // The key and value are tagged with the fields "key" and "val", and either '=' or ':' may
        // separate them.
        val key = expression("key")
        space()
        if (peek() != '=' && peek() != ':') fail("expected '=' or ':' in an object")
        pos++
        val value = expression("val")
        return node("object_elem", start, listOf(key, value), end = value.end)
    }

    private fun forExpression(start: Int, tuple: Boolean): SyntaxNode {
        val introStart = pos
        pos += 3
        space()
        // One or two names come before `in`: `for k, v in src : …`.
        val names = mutableListOf(identifier())
        space()
        if (peek() == ',') { pos++; space(); names += identifier() }
        space()
        if (!at("in")) fail("expected 'in'")
        pos += 2
        val source = expression()
        expect(":")
        val intro = node("for_intro", introStart, names + source)
        val parts = mutableListOf(intro, expression())
        space()
        // Object forms need `key => value`, and a "..." grouping marker after the value is
        // skipped.
        if (!tuple) {
            expect("=>")
            parts += expression()
            space()
            if (at("...")) pos += 3
        }
        space()
        // `if` starts a condition only when no letter or digit follows it.
        if (at("if") && !peek(2).isLetterOrDigit()) {
            val condStart = pos
            pos += 2
            val condition = expression()
            parts += node("for_cond", condStart, listOf(condition), end = condition.end)
        }
        expect(if (tuple) "]" else "}")
        return node(if (tuple) "for_tuple_expr" else "for_object_expr", start, parts)
    }

    private fun string(): SyntaxNode {
        val start = pos
        pos++
        val parts = template { peek() == '"' || peek() == '\n' }
        if (peek() != '"') fail("unclosed string")
        pos++
        return node("string_lit", start, parts)
    }

    private fun heredoc(): SyntaxNode {
        val start = pos
        pos += 2
        if (peek() == '-') pos++
        val marker = identifier().let { src.substring(it.start, it.end) }
        val lineEnd = src.indexOf('\n', pos).takeIf { it >= 0 } ?: fail("unclosed heredoc")
        pos = lineEnd + 1
        // Offsets of each line start from the body on; the closing line is the first one whose
        // trimmed text equals the marker.
        val closing = generateSequence(pos) { src.indexOf('\n', it).takeIf { n -> n >= 0 }?.plus(1) }
            .takeWhile { it < src.length }
            .firstOrNull { src.substring(it, src.indexOf('\n', it).takeIf { n -> n >= 0 } ?: src.length).trim() == marker }
            ?: fail("heredoc without its closing $marker")
        val parts = template { pos >= closing }
        // The cursor moves to just after the marker on the closing line.
        pos = closing + src.substring(closing).indexOf(marker) + marker.length
        return node("heredoc_template", start, parts)
    }

    /** Literal text and `${…}` interpolations up to where [ends] holds. */
    private fun template(ends: () -> Boolean): List<SyntaxNode> {
        val parts = mutableListOf<SyntaxNode>()
        var literal = pos
        fun flush() {
            if (pos > literal) parts += node("template_literal", literal)
        }
        while (pos < src.length && !ends()) {
            when {
                // "$${" and "%%{" are escapes, so they stay literal text.
                at("$\${") || at("%%{") -> pos += 3
                at("\${") -> {
                    flush()
                    val start = pos
                    pos += 2
                    val saved = nest
                    // Inside an interpolation, nest is set to 1 so that newlines are blanks; the
                    // outer value is restored afterwards. '~' strip markers are skipped.
                    nest = 1
                    space()
                    if (at("~")) pos++
                    val inner = expression()
                    space()
                    if (at("~")) pos++
                    expect("}")
                    nest = saved
                    parts += node("template_interpolation", start, listOf(inner))
                    literal = pos
                }
                at("%{") -> {
                    flush()
                    val start = pos
                    // A directive is not parsed: its node spans up to the first '}'.
                    pos = src.indexOf('}', pos).takeIf { it >= 0 }?.plus(1) ?: fail("unclosed template directive")
                    parts += node("template_directive", start)
                    literal = pos
                }
                // A backslash skips the next character, so an escaped quote does not end a string.
                peek() == '\\' -> pos += 2
                else -> pos++
            }
        }
        // Emits any literal text left after the last interpolation or directive.
        flush()
        return parts
    }

    private companion object {
        /**
         * Precedence runs from loosest to tightest, and "<=" and ">=" come before "<" and ">" so
         * that they are not cut short.
         */
        val OPERATORS = listOf(
            listOf("||"), listOf("&&"), listOf("==", "!="), listOf("<=", ">=", "<", ">"), listOf("+", "-"), listOf("*", "/", "%"),
        )
        val LITERALS = setOf("true", "false", "null")
    }
}
