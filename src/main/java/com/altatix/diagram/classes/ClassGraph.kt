package com.altatix.diagram.classes

import com.altatix.client.response.ClassBox
import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.ClassMember
import com.altatix.client.response.ClassRelation
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.ParsedSource
import com.altatix.sourceparser.ParsedSymbol
import com.altatix.sourceparser.ParsedTypeRef

/**
 * Assembles a class diagram from parsed sources: every declared type becomes a box,
 * and the type references between them become relations.
 */
class ClassGraph(
    private val sources: List<ParsedSource>,
    links: List<TypeLink>,
    /** Types declared outside the sources, by id; drawn only as supertypes. */
    private val outside: Map<String, ClassBox> = emptyMap(),
) {

    /** Resolved link targets, keyed by `path|line|name`. */
    private val byLine: Map<String, String> = links
        .filter { it.toId != null }
        .associate { "${it.from}|${it.line}|${it.name}" to it.toId!! }

    fun build(scope: String, focus: String? = null, max: Int = MAX_CLASSES, skippedFiles: Int = 0): ClassDiagram {
        // Every declaration of a type; only these become boxes.
        val declarations: List<ParsedSymbol> = sources.flatMap { parsed ->
            parsed.symbols.filter { !it.callable && it.kind in ClassKinds.TYPES }
        }
        val boxes = LinkedHashMap<String, ClassBox>()
        declarations.forEach { declaration ->
            val source = sources.first { it.path == declaration.path }
            boxes[declaration.id] = classBox(declaration, source)
        }

        // Every relation before truncation, for the pattern finder to see.
        val candidates = ArrayList<ClassRelation>()
        sources.forEach { parsed ->
            val declared = parsed.symbols.filter { !it.callable && it.kind in ClassKinds.TYPES }
            // A file without type declarations has no holder for its references.
            if (declared.isEmpty()) return@forEach
            (parsed.typeRefs.map { it to false } + parsed.ownTypeRefs.map { it to true }).forEach { (ref, own) ->
                val kind = relation(ref.kind) ?: return@forEach
                // References outside every type body belong to no box.
                val holder = innermost(declared, ref.line) ?: return@forEach
                // References inside a file's own body resolve by name against its declarations;
                // all others need a link resolved for exactly this path, line and name.
                val toId = if (own) local(declared, holder, ref) else byLine["${parsed.path}|${ref.line}|${ref.name}"]
                // Unresolved references and a type naming itself are dropped.
                if (toId == null || toId == holder.id) return@forEach
                // Outside types are only pulled into the diagram as supertypes.
                val target = boxes[toId]?.takeIf { !it.external }
                    ?: outside[toId]?.takeIf { kind == "extends" }?.also { boxes.putIfAbsent(it.id, it) }
                    ?: return@forEach
                // A class extending an interface is drawn as implementing it.
                val drawn = if (kind == "extends" && ClassKinds.isInterface(target.kind) &&
                    !ClassKinds.isInterface(boxes.getValue(holder.id).kind)
                ) "implements" else kind
                candidates += ClassRelation(holder.id, target.id, drawn, parsed.path, ref.line)
            }
        }

        // Duplicates of the same pair and kind collapse to the first one met, but a pair may still
        // hold several kinds here; the pattern finder gets all of them.
        val all = candidates
            .distinctBy { "${it.from}|${it.to}|${it.kind}" }
        // One relation per ordered pair: the kind earliest in `ClassKinds.ORDER` wins, and among
        // equal kinds the lowest line.
        val strongest = all
            .groupBy { it.from to it.to }
            .map { (_, pair) ->
                pair.minWith(compareBy({ ClassKinds.ORDER.indexOf(it.kind) }, { it.line }))
            }

        val kept = keep(boxes, strongest, focus, max)
        val relations = strongest.filter { it.from in kept && it.to in kept }
        val classes = boxes.values
            .filter { it.id in kept }
            .sortedWith(compareBy({ !ClassKinds.isAbstract(it.kind) }, { it.external }, { it.file }, { it.line }))
        // Counts only types from the sources that were cut, e.g. 100 declared with a cap of 80
        // gives 20; a diagram focused on a known type reports none.
        val truncated = if (focus != null && boxes.containsKey(focus)) 0
            else boxes.values.count { !it.external } - classes.count { !it.external }
        // Patterns see every kind between kept types, not just the strongest.
        val patterns = ClassPatterns.find(
            classes,
            all.filter { it.from in kept && it.to in kept },
        )
        return ClassDiagram(scope, focus, classes, relations, patterns, sources.size, truncated, skippedFiles)
    }

    /**
     * A focused diagram keeps the named type, its direct neighbours and all of its
     * supertypes. Otherwise the best-connected types up to [max] are kept, plus the
     * outside types they reference.
     */
    private fun keep(
        boxes: Map<String, ClassBox>,
        all: List<ClassRelation>,
        focus: String?,
        max: Int,
    ): Set<String> {
        // A focus that is not a known box falls through to the unfocused diagram.
        if (focus != null && boxes.containsKey(focus)) {
            val keep = mutableSetOf(focus)
            // Direct neighbours count in both directions and for any relation kind.
            all.forEach {
                if (it.from == focus) keep += it.to
                if (it.to == focus) keep += it.from
            }
            // Walks supertypes only, upward; `seen` stops a cycle of supertypes from looping
            // forever.
            var frontier = setOf(focus)
            val seen = mutableSetOf(focus)
            while (frontier.isNotEmpty()) {
                frontier = all
                    .filter { it.from in frontier && (it.kind == "extends" || it.kind == "implements") && it.to !in seen }
                    .map { it.to }
                    .toSet()
                    .also { seen += it }
                keep += frontier
            }
            return keep
        }
        // Under the cap everything is kept, outside supertypes included.
        if (boxes.size <= max) return boxes.keys
        val degree = HashMap<String, Int>()
        all.forEach {
            // Degree counts one relation per ordered pair, since `all` here is the strongest
            // relation of each pair.
            degree.merge(it.from, 1, Int::plus)
            degree.merge(it.to, 1, Int::plus)
        }
        // Highest degree first; file and line break ties so the same input always keeps the same
        // types.
        val within = boxes.values.filter { !it.external }
            .sortedWith(compareBy({ -(degree[it.id] ?: 0) }, { it.file }, { it.line }))
            .take(max)
            .map { it.id }
            .toSet()
        // Outside types referenced by kept types come on top of [max], so the result can exceed
        // it.
        return within + all.filter { it.from in within && boxes[it.to]?.external == true }.map { it.to }
    }

    /** A type named in its own file, resolved out of the scope the body declares. */
    private fun local(declared: List<ParsedSymbol>, holder: ParsedSymbol, ref: ParsedTypeRef): String? {
        val named = declared.filter { it.name == ref.name }
        // A name declared once in the file resolves to it whatever the nesting.
        if (named.size == 1) return named[0].id
        // Otherwise prefer a type nested in the holder or beside it under the same owner; none
        // matching gives null and the reference is dropped.
        return named.firstOrNull { it.owner == holder.name || it.owner == holder.owner }?.id
    }

    private fun classBox(symbol: ParsedSymbol, source: ParsedSource): ClassBox {
        val kind = ClassKinds.stereotype(symbol.kind, symbol.signature)
        // Go has no type body and no nesting, so its methods declare no line inside
        // the struct and their `owner` is the bare type name. Take them by name.
        val methods = source.symbols
            .filter {
                // Elsewhere a method belongs to the type only if it starts within that type's
                // lines.
                it.callable && it.owner == symbol.name &&
                    (symbol.startLine <= it.startLine && it.startLine <= symbol.endLine ||
                        symbol.language == "go")
            }
            .sortedWith(compareBy({ it.kind != "constructor" }, { it.startLine }))
            .map { method ->
                ClassMember(
                    name = method.name,
                    signature = MemberSignature.compact(method.signature, method.name),
                    visibility = MemberSignature.visibility(method.signature, method.name, method.language),
                    kind = when {
                        method.kind == "constructor" -> "constructor"
                        // An interface declares its methods bodyless, so they draw as abstract.
                        ClassKinds.isInterface(kind) || "abstract" in method.signature.split(' ') -> "abstract"
                        else -> "method"
                    },
                    line = method.startLine,
                )
            }
        // A nested type is named after the type that encloses it.
        val owner = source.symbols
            .firstOrNull { !it.callable && it.name == symbol.owner && symbol.startLine in it.startLine..it.endLine && it.id != symbol.id }
        return ClassBox(
            id = symbol.id,
            name = if (owner != null) "${owner.name}.${symbol.name}" else symbol.name,
            kind = kind,
            language = symbol.language,
            file = symbol.path,
            line = symbol.startLine,
            endLine = symbol.endLine,
            signature = symbol.signature,
            members = methods,
        )
    }

    /** The declaration whose body holds the line, so a nested type owns its own fields. */
    private fun innermost(declared: List<ParsedSymbol>, line: Int): ParsedSymbol? =
        declared
            .filter { line in it.startLine..it.endLine }
            .minByOrNull { it.endLine - it.startLine }

    companion object {
        const val MAX_CLASSES = 80

        /** The relation drawn for a type reference kind, or null when it is not drawn. */
        fun relation(kind: String): String? = when (kind) {
            "supertype" -> "extends"
            "property" -> "has"
            "parameter", "return", "variable", "generic" -> "uses"
            "construct" -> "creates"
            "access" -> "uses"
            else -> null
        }
    }
}
