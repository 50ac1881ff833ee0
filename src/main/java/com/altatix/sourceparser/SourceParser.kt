/*
 * Turns Kotlin or Java text into declared types and functions, the type references they make and
 * the calls in function bodies, by scanning tokens rather than building a syntax tree. parse makes
 * one Scan, whose constructor lexes the text and then matches brackets. run walks the declarations
 * recursively through members, which hands each one to a type, function, property or Java member
 * reader. Those readers record symbols through symbol and scan initializers and bodies with body,
 * all appending to the Scan's shared lists. run finally splits the references by whether a type of
 * that name is declared in the file.
 */
package com.altatix.sourceparser

/** Reads the declarations, type references and calls of Kotlin and Java sources with a scanner of their text. */
object SourceParser {
    fun parse(path: String, language: Language, text: String): ParsedSource {
        // Any other language fails the require with IllegalArgumentException before a Scan is
        // made.
        require(language == Language.KOTLIN || language == Language.JAVA) { "No parser for ${language.id}." }
        return Scan(path, language, text).run()
    }
}

/**
 * Kind 'i' is an identifier (a backticked one without its backticks), 's' a string or char literal
 * whose text is only its opening quote, 'n' a number and 'p' punctuation; typeName takes any
 * identifier with an uppercase first letter for a type name.
 */
private class Token(val text: String, val start: Int, val line: Int, val kind: Char) {
    val name get() = kind == 'i'
    val typeName get() = kind == 'i' && text[0].isUpperCase()
}

/**
 * Holds one parse's state; ids keeps every symbol id distinct within the file.
 */
private class Scan(private val path: String, language: Language, private val src: String) {
    private val kotlin = language == Language.KOTLIN
    private val lang = language.id
    /**
     * Field order matters: pairs() reads tokens, so tokens must be initialized first.
     */
    private val tokens = tokens()
    private val pairs = pairs()
    private val symbols = mutableListOf<ParsedSymbol>()
    private val refs = mutableListOf<ParsedTypeRef>()
    private val calls = mutableListOf<ParsedCall>()
    private val ids = HashSet<String>()

    fun run(): ParsedSource {
        members(0, tokens.size, null)
        // A reference to any name in this set goes to ownTypeRefs, the rest to typeRefs; sortedBy
        // is stable, so symbols on one line keep the order they were recorded in.
        val own = symbols.filter { !it.callable }.map { it.name }.toSet()
        val (mine, others) = refs.partition { it.name in own }
        return ParsedSource(path, symbols.sortedBy { it.startLine }, others, mine, calls)
    }

    // ---- tokens ---------------------------------------------------------------------------

    private fun tokens(): List<Token> {
        val out = ArrayList<Token>()
        var line = 1
        var i = 0
        // Counts newlines while advancing, so tokens after a multi-line comment or raw string keep
        // their true line.
        fun skipTo(end: Int) {
            while (i < end) { if (src[i] == '\n') line++; i++ }
        }
        while (i < src.length) {
            val c = src[i]
            val start = i
            val startLine = line
            when {
                c == '\n' -> { line++; i++ }
                c.isWhitespace() -> i++
                src.startsWith("//", i) -> skipTo(src.indexOf('\n', i).let { if (it < 0) src.length else it })
                src.startsWith("/*", i) -> skipTo(src.indexOf("*/", i + 2).let { if (it < 0) src.length else it + 2 })
                // Raw string content, however many lines, never yields identifiers, so names
                // inside strings are not read as types or calls.
                src.startsWith("\"\"\"", i) -> {
                    skipTo(src.indexOf("\"\"\"", i + 3).let { if (it < 0) src.length else it + 3 })
                    out += Token("\"\"\"", start, startLine, 's')
                }
                // A backslash skips the next character, and in Kotlin each `${` raises depth so a
                // quote inside a template expression does not end the literal; a line end also
                // ends it.
                c == '"' || c == '\'' -> {
                    i++
                    var depth = 0
                    while (i < src.length && (depth > 0 || src[i] != c) && src[i] != '\n') {
                        when {
                            src[i] == '\\' -> i++
                            kotlin && src.startsWith("\${", i) -> { depth++; i++ }
                            depth > 0 && src[i] == '}' -> depth--
                        }
                        i++
                    }
                    i++
                    out += Token(c.toString(), start, startLine, 's')
                }
                c == '`' -> {
                    i = src.indexOf('`', i + 1).let { if (it < 0) src.length else it + 1 }
                    out += Token(src.substring(start + 1, i - 1), start, startLine, 'i')
                }
                c.isLetter() || c == '_' || c == '$' -> {
                    while (i < src.length && (src[i].isLetterOrDigit() || src[i] == '_' || src[i] == '$')) i++
                    out += Token(src.substring(start, i), start, startLine, 'i')
                }
                c.isDigit() -> {
                    // A dot belongs to the number only when a digit follows: 1.5 is one token,
                    // while 1.toString() splits before the dot.
                    while (i < src.length && (src[i].isLetterOrDigit() || src[i] == '_' || src[i] == '.' && src.getOrElse(i + 1) { ' ' }.isDigit())) i++
                    out += Token(src.substring(start, i), start, startLine, 'n')
                }
                else -> {
                    // Operators in PAIRS are one token; anything else, including each '>' of '>>',
                    // is one character, which lets skipAngles close nested generics one '>' at a
                    // time.
                    val two = src.substring(i, minOf(i + 2, src.length))
                    i += if (two in PAIRS) 2 else 1
                    out += Token(src.substring(start, i), start, startLine, 'p')
                }
            }
        }
        return out
    }

    /** For each opening bracket, the index of its closing one. */
    private fun pairs(): IntArray {
        // Each closer pops the latest opener whatever its kind, a closer with nothing open is
        // dropped, and an opener never closed keeps -1.
        val match = IntArray(tokens.size) { -1 }
        val open = ArrayDeque<Int>()
        tokens.forEachIndexed { i, t ->
            when (t.text) {
                "(", "[", "{" -> open.addLast(i)
                ")", "]", "}" -> open.removeLastOrNull()?.let { match[it] = i }
            }
        }
        return match
    }

    private fun text(i: Int) = tokens.getOrNull(i)?.text ?: ""

    /**
     * An unmatched opener is treated as running to the end of the tokens.
     */
    private fun close(i: Int) = pairs[i].takeIf { it >= 0 } ?: tokens.size

    /** The index after a `<…>` list starting at [i]. */
    private fun skipAngles(i: Int): Int {
        // Brackets inside are jumped over whole, and '{', '}', ';' or '=' ends the walk at that
        // token, so a comparison '<' does not run past its statement. Example: the '<' after List
        // in List<Map<K, V>> reaches depth 2, and the two '>' return the index after the second.
        var depth = 0
        var j = i
        while (j < tokens.size) {
            when (text(j)) {
                "<" -> depth++
                ">" -> if (--depth == 0) return j + 1
                "(", "[" -> j = close(j)
                "{", "}", ";", "=" -> return j
            }
            j++
        }
        return j
    }

    /**
     * Text from token from up to, not including, token to, with comments turned into spaces and
     * whitespace runs collapsed: "private", a line break and "fun f()" become "private fun f()".
     */
    private fun signature(from: Int, to: Int): String =
        src.substring(tokens[from].start, if (to < tokens.size) tokens[to].start else src.length)
            .replace(Regex("//[^\n]*|/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), " ")
            .replace(Regex("\\s+"), " ").trim()

    private fun symbol(name: String, kind: String, callable: Boolean, owner: ParsedSymbol?, from: Int, to: Int, endLine: Int): ParsedSymbol {
        val line = tokens[from].line
        var id = "$path:$line:$name"
        var n = 1
        while (!ids.add(id)) id = "$path:$line:$name#${++n}"
        return ParsedSymbol(id, name, kind, callable, path, owner?.name, signature(from, to), lang, line, endLine).also { symbols += it }
    }

    // ---- declarations ---------------------------------------------------------------------

    private fun members(from: Int, to: Int, owner: ParsedSymbol?) {
        // start stays at the first annotation or modifier so the signature includes them.
        var i = from
        while (i < to) {
            val start = i
            val modifiers = mutableSetOf<String>()
            while (i < to) {
                // Skips an annotation with its dotted name and arguments; '@interface' is left for
                // the keyword check, the third branch stepping over its '@'.
                if (text(i) == "@" && text(i + 1) != "interface") {
                    i += 2
                    while (text(i) == "." && tokens.getOrNull(i + 1)?.name == true) i += 2
                    if (text(i) == "(") i = close(i) + 1
                } else if (text(i) in MODIFIERS && tokens.getOrNull(i + 1)?.name == true && (text(i) != "fun" || text(i + 1) == "interface") &&
                    (text(i) != "enum" || text(i + 1) == "class")
                ) {
                    // A word is a modifier only when a name follows; 'fun' only in 'fun interface'
                    // and 'enum' only in 'enum class', so Java's 'enum Color' and a plain 'fun'
                    // reach the keyword checks below.
                    modifiers += text(i++)
                } else if (text(i) == "@") {
                    i++
                } else break
            }
            if (i >= to) break
            val t = text(i)
            i = when {
                t == "package" || t == "import" || t == "typealias" -> statementEnd(i)
                // In Kotlin 'record' stays an ordinary identifier.
                t in TYPES && (t != "record" || !kotlin && tokens.getOrNull(i + 1)?.name == true) -> type(start, i, modifiers, owner, to)
                kotlin && t == "fun" -> function(start, i + 1, owner, "fun")
                kotlin && t == "constructor" -> function(start, i, owner, "constructor")
                kotlin && (t == "val" || t == "var") -> property(i + 1, owner)
                // A bare block, Kotlin init block or Java static block: its type references are
                // recorded, but with no enclosing function its calls are not.
                t == "{" || (if (kotlin) t == "init" else t == "static") && text(i + 1) == "{" -> {
                    val open = if (t == "{") i else i + 1
                    body(open + 1, close(open), null)
                    close(open) + 1
                }
                // Any other Java identifier starts a field, method or constructor; any other
                // token, such as a stray ';', is stepped over.
                !kotlin && tokens[i].name -> javaMember(start, i, owner)
                else -> i + 1
            }
        }
    }

    private fun statementEnd(i: Int): Int {
        // Ends at a ';' (included) or the first token on a later line, so 'import a.b' without a
        // semicolon stops before the next line.
        var j = i + 1
        while (j < tokens.size && text(j) != ";" && tokens[j].line == tokens[i].line) j++
        return if (text(j) == ";") j + 1 else j
    }

    private fun type(start: Int, keyword: Int, modifiers: Set<String>, owner: ParsedSymbol?, limit: Int): Int {
        val kind = when (text(keyword)) {
            "interface" -> "interface"
            "object" -> "object"
            "record" -> "record"
            "enum" -> "enum"
            else -> if ("enum" in modifiers) "enum" else "class"
        }
        var j = keyword + 1
        // An unnamed type, such as 'companion object {', is named Companion.
        val name = if (tokens.getOrNull(j)?.name == true) text(j++) else "Companion"
        if (text(j) == "<") j = skipAngles(j)
        // The header: the primary constructor or record components, then the supertypes.
        if (text(j) == "(") {
            // Record components are recorded as property types; a Kotlin primary constructor's
            // parameters count as properties only with val or var.
            parameters(j, if (kind == "record") "property" else null)
            j = close(j) + 1
        }
        var previous = j - 1
        while (j < limit && text(j) != "{" && text(j) != ";" && text(j) != "}") {
            // Kotlin has no ';' here: a line break ends the header unless the token before or
            // after it is in CONTINUES, so a declaration after a body-less class is not read into
            // its header.
            if (kotlin && tokens[j].line > tokens[previous].line && text(previous) !in CONTINUES && text(j) !in CONTINUES) break
            when {
                // typeRef returns the index after the supertype, hence the continue.
                text(j) in setOf(":", ",", "extends", "implements") && tokens.getOrNull(j + 1)?.name == true -> {
                    previous = j
                    j = typeRef(j + 1, "supertype")
                    continue
                }
                // Jumps over arguments such as Base(x); the j++ below steps past the ')'.
                text(j) == "(" -> j = close(j)
                text(j) == "<" -> j = skipAngles(j) - 1
            }
            previous = j
            j++
        }
        // No body: the type ends at its last header token, and a trailing ';' is consumed.
        if (text(j) != "{" || j >= limit) {
            symbol(name, kind, false, owner, start, j, tokens[previous.coerceAtMost(tokens.size - 1)].line)
            return if (text(j) == ";") j + 1 else j
        }
        val end = close(j)
        // endLine is the closing brace's, or the last token's when the brace is never closed.
        val declared = symbol(name, kind, false, owner, start, j, tokens.getOrNull(end)?.line ?: tokens.last().line)
        var from = j + 1
        // Constants may carry arguments or bodies, which are jumped over; members start after the
        // first top-level ';'. Example: in enum class E { A(1), B; fun f() {} } members start at
        // fun. Without a ';' no members are read.
        if (kind == "enum") {
            var k = from
            while (k < end && text(k) != ";") k = if (text(k) in OPENERS) close(k) + 1 else k + 1
            from = if (k < end) k + 1 else end
        }
        members(from, end, declared)
        return end + 1
    }

    private fun function(start: Int, at: Int, owner: ParsedSymbol?, keyword: String): Int {
        var j = at
        if (text(j) == "<") j = skipAngles(j)
        var name = keyword
        if (keyword == "fun") {
            // The last identifier before '(' is the name, so fun String.ext() is named ext;
            // reaching '{', '}', '=' or ';' first means no parameter list, and the scan resumes at
            // that token.
            while (j < tokens.size && text(j) != "(") {
                if (text(j) == "<") { j = skipAngles(j); continue }
                if (tokens[j].name) name = text(j)
                if (text(j) in setOf("{", "}", "=", ";")) return j
                j++
            }
        }
        if (text(j) != "(") return j + 1
        val params = j
        j = close(j) + 1
        if (text(j) == ":" && keyword == "fun") j = typeRef(j + 1, "return")
        // Skips a where clause or other tail, or stops at a new line starting with a token in
        // STARTS, so a body-less function does not swallow the next declaration.
        while (j < tokens.size && text(j) !in setOf("{", "=", "}", ";") && !(tokens[j].line > tokens[j - 1].line && text(j) in STARTS)) {
            j = if (text(j) == "(") close(j) + 1 else j + 1
        }
        return callable(start, j, params, owner, if (keyword == "constructor") "constructor" else null, name)
    }

    /** Records a function whose parameters open at [params] and whose body, if any, starts at [at]. */
    private fun callable(start: Int, at: Int, params: Int, owner: ParsedSymbol?, kind: String?, name: String): Int {
        // bodyEnd is the function's last token: the closing brace, the last token of an expression
        // body, or the token before at when there is no body.
        val bodyEnd = when (text(at)) {
            "{" -> close(at)
            "=" -> expressionEnd(at + 1) - 1
            else -> at - 1
        }
        // coerceIn keeps bodyEnd inside the list when a brace was never closed.
        val endLine = tokens[bodyEnd.coerceIn(0, tokens.size - 1)].line
        val fn = symbol(name, kind ?: if (owner == null) "function" else "method", true, owner, start, at, endLine)
        parameters(params, null)
        // An expression body's range runs to bodyEnd + 1, the exclusive end expressionEnd gave; a
        // block body's stops before its closing brace.
        if (text(at) == "{" || text(at) == "=") body(at + 1, bodyEnd + if (text(at) == "=") 1 else 0, fn)
        return bodyEnd + 1
    }

    private fun property(at: Int, owner: ParsedSymbol?): Int {
        var j = at
        if (text(j) == "<") j = skipAngles(j)
        // Skips a receiver, as String. in val String.size, then steps past the property name.
        while (tokens.getOrNull(j)?.name == true && text(j + 1) == ".") j += 2
        j++
        if (text(j) == ":") j = typeRef(j + 1, "property")
        // An initializer or delegate is read as an expression to its end; with no function, its
        // calls are not recorded.
        if (text(j) == "=" || text(j) == "by") {
            val end = expressionEnd(j + 1)
            body(j + 1, end, null)
            return end
        }
        return j
    }

    /** A Java field, method or constructor. */
    private fun javaMember(start: Int, at: Int, owner: ParsedSymbol?): Int {
        var j = at
        if (text(j) == "<") j = skipAngles(j)
        // A name equal to the owner's and followed by '(' is a constructor.
        if (owner != null && text(j) == owner.name && text(j + 1) == "(") return javaBody(start, j + 1, owner, "constructor", owner.name)
        if (tokens.getOrNull(j)?.name != true) return j + 1
        val typeAt = j
        // Measures the type without recording it, since it is not yet known whether a name
        // follows.
        j = typeEnd(j)
        if (tokens.getOrNull(j)?.name != true) return j + 1
        val name = text(j)
        if (text(j + 1) == "(") {
            typeRef(typeAt, "return")
            return javaBody(start, j + 1, owner, null, name)
        }
        // A field: its initializer runs to the next ';' or '}' outside brackets, and the ';' is
        // consumed.
        typeRef(typeAt, "property")
        var end = j
        while (end < tokens.size && text(end) != ";" && text(end) != "}") end = if (text(end) in OPENERS) close(end) + 1 else end + 1
        body(j + 1, end, null)
        return end + 1
    }

    private fun javaBody(start: Int, params: Int, owner: ParsedSymbol?, kind: String?, name: String): Int {
        // Skips a throws clause; a ';' there, as in an abstract method, leaves the method without
        // a body.
        var j = close(params) + 1
        while (j < tokens.size && text(j) != "{" && text(j) != ";" && text(j) != "}") j++
        return callable(start, j, params, owner, kind, name)
    }

    /** The parameters in the brackets at [open], each type recorded as [kind], else as a property for `val`/`var` ones. */
    private fun parameters(open: Int, kind: String?) {
        var j = open + 1
        val end = close(open)
        while (j < end) {
            var property = kind == "property"
            // val or var marks the parameter as a property; annotation arguments are skipped with
            // the annotation.
            while (text(j) == "@" || (text(j) in MODIFIERS || text(j) in setOf("val", "var", "final", "vararg")) && tokens.getOrNull(j + 1)?.name == true) {
                if (text(j) == "val" || text(j) == "var") property = true
                j = if (text(j) == "@") (j + 2).let { if (text(it) == "(") close(it) + 1 else it } else j + 1
            }
            if (kotlin) {
                // Kotlin writes name: Type, Java writes Type name.
                if (text(j + 1) == ":") j = typeRef(j + 2, if (property) "property" else "parameter")
            } else if (tokens.getOrNull(j)?.name == true) {
                j = typeRef(j, if (property) "property" else "parameter")
            }
            // Jumps to the next top-level comma, so (a: Int = max(1, 2), b: String) yields two
            // parameters.
            while (j < end && text(j) != ",") j = if (text(j) in OPENERS) close(j) + 1 else j + 1
            j++
        }
    }

    /** Records the type at [at] as [kind] and its type arguments as generic; gives the index after it. */
    private fun typeRef(at: Int, kind: String, record: Boolean = true): Int {
        var j = at
        while (text(j) in setOf("suspend", "out", "in", "?", "extends", "super", "final", "@")) j++
        if (text(j) == "(") {
            val end = close(j)
            var k = j + 1
            while (k < end) k = if (tokens[k].name) typeRef(k, "generic", record) else k + 1
            j = end + 1
            return if (text(j) == "->") typeRef(j + 1, "generic", record) else j
        }
        if (tokens.getOrNull(j)?.name != true) return j + 1
        var name = text(j)
        val line = tokens[j].line
        j++
        while (text(j) == "." && tokens.getOrNull(j + 1)?.name == true) {
            name = text(j + 1)
            j += 2
        }
        // Only uppercase-initial names are recorded, which leaves out Java primitives such as int.
        if (record && name[0].isUpperCase()) refs += ParsedTypeRef(name, kind, line)
        if (text(j) == "<") {
            val end = skipAngles(j) - 1
            var k = j + 1
            // Variance and bound words are not types; a wildcard '?' is not a name and is passed
            // over.
            while (k < end) k = if (tokens[k].name && text(k) !in setOf("out", "in", "extends", "super")) typeRef(k, "generic", record) else k + 1
            j = end + 1
        }
        // Trailing '?' marks and '[]' pairs belong to the type.
        while (text(j) == "?" || text(j) == "[" && text(j + 1) == "]") j += if (text(j) == "?") 1 else 2
        return j
    }

    private fun typeEnd(at: Int) = typeRef(at, "", record = false)

    /** Whether the Java type at [at] is followed by a name that a local declaration or loop variable introduces. */
    private fun declaresLocal(at: Int): Boolean {
        val end = typeEnd(at)
        // Foo x = 1, Foo x;, for (Foo x : xs) and a parameter Foo x) all match.
        return tokens.getOrNull(end)?.name == true && text(end + 1) in setOf("=", ";", ":", ",", ")")
    }

    /** The index after a Kotlin expression starting at [at]: it ends at a line that does not continue it. */
    private fun expressionEnd(at: Int): Int {
        // Brackets are jumped over whole, so a multi-line lambda stays in one expression; 'val a =
        // b' followed by a line starting '.c()' continues because '.' is in CONTINUES.
        var j = at
        while (j < tokens.size) {
            val t = text(j)
            if (t == "}" || t == ";" || t == ")") return j
            if (j > at && tokens[j].line > tokens[j - 1].line && text(j - 1) !in CONTINUES && t !in CONTINUES) return j
            j = if (t in OPENERS) close(j) + 1 else j + 1
        }
        return j
    }

    // ---- bodies ---------------------------------------------------------------------------

    /** Type references and, inside the function [fn], calls in the tokens from [from] to [to]. */
    private fun body(from: Int, to: Int, fn: ParsedSymbol?) {
        // Nested lambdas and blocks are scanned too, so their calls are credited to fn.
        var k = from
        while (k < to) {
            val t = tokens[k]
            val before = text(k - 1)
            when {
                // A Kotlin val x: T records T as a variable type.
                kotlin && (t.text == "val" || t.text == "var") && text(k + 2) == ":" -> { k = typeRef(k + 3, "variable"); continue }
                // Records a call of the last part of the name and a construct reference: new
                // a.b.Foo() calls Foo.
                t.text == "new" && tokens.getOrNull(k + 1)?.name == true -> {
                    var n = k + 1
                    while (text(n + 1) == "." && tokens.getOrNull(n + 2)?.name == true) n += 2
                    fn?.let { calls += ParsedCall(it.id, text(n), t.line) }
                    k = typeRef(k + 1, "construct")
                    continue
                }
                !t.name || before == "@" -> Unit
                // A non-keyword name before '(' is a call, even after a dot; in Kotlin an
                // uppercase one not after a dot is also a construct reference. Calls are kept only
                // inside a function.
                text(k + 1) == "(" && t.text !in KEYWORDS -> {
                    if (kotlin && t.typeName && before !in DOTS) refs += ParsedTypeRef(t.text, "construct", t.line)
                    fn?.let { calls += ParsedCall(it.id, t.text, t.line) }
                }
                // Other names after a dot are member accesses, not types.
                before in DOTS -> Unit
                !kotlin && t.typeName && before != "new" && declaresLocal(k) -> { k = typeRef(k, "variable"); continue }
                // Foo.bar or Foo::bar records Foo as an access reference.
                t.typeName && (text(k + 1) == "." && tokens.getOrNull(k + 2)?.name == true || text(k + 1) == "::") ->
                    refs += ParsedTypeRef(t.text, "access", t.line)
            }
            k++
        }
    }

    companion object {
        val PAIRS = setOf("::", "->", "?.", "?:", "&&", "||", "==", "!=", "<=", ">=")
        val OPENERS = setOf("(", "[", "{")
        val DOTS = setOf(".", "::", "?.")
        val TYPES = setOf("class", "interface", "object", "enum", "record")
        val MODIFIERS = setOf(
            "public", "private", "protected", "internal", "abstract", "open", "final", "override", "sealed", "data", "inner",
            "enum", "annotation", "companion", "static", "const", "lateinit", "suspend", "inline", "noinline", "crossinline",
            "tailrec", "operator", "infix", "external", "expect", "actual", "value", "default", "synchronized", "native",
            "transient", "volatile", "strictfp", "fun", "non",
        )
        /**
         * Tokens that, ending one line or starting the next, join the two lines into one header or
         * expression.
         */
        val CONTINUES = setOf(".", "?.", "?:", ",", ":", "=", "(", "+", "-", "*", "/", "&&", "||", "->", "==", "!=", "<", ">", "<=", ">=", "where", "by", "{")
        /**
         * Tokens that, starting a line, end a body-less function's header.
         */
        val STARTS = setOf("fun", "val", "var", "class", "interface", "object", "private", "public", "protected", "internal", "override", "@")
        /**
         * Names that may precede '(' without being a call.
         */
        val KEYWORDS = setOf("if", "for", "while", "when", "switch", "catch", "synchronized", "return", "throw", "super", "this", "try", "else", "do", "assert", "fun", "constructor")
    }
}
