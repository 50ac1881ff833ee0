/*
 * Unit tests for the class diagram rules, built from hand-made parsed sources instead of real
 * files. ClassGraph turns parsed types and type references into classes and relations,
 * ClassPatterns tags design patterns from the shape of classes and relations, and ClassKinds and
 * MemberSignature turn raw signatures into stereotypes, short member labels and visibility marks.
 * A reference belongs to the type whose line range holds the reference's line, which is why the
 * helpers take start and end lines.
 */
package com.altatix.diagram.classes

import com.altatix.client.response.ClassBox
import com.altatix.client.response.ClassRelation
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.ParsedSource
import com.altatix.sourceparser.ParsedSymbol
import com.altatix.sourceparser.ParsedTypeRef
import kotlin.test.Test
import kotlin.test.assertEquals

class ClassRulesTest {
    /**
     * Makes a parsed type with the id file:name that spans line to end; references whose line
     * falls in that range count as coming from this type.
     */
    private fun type(name: String, line: Int, end: Int = line + 1, kind: String = "class", signature: String = "class $name", file: String = "a.kt") =
        ParsedSymbol("$file:$name", name, kind, false, file, null, signature, "kotlin", line, end)

    /**
     * A class box whose id is also its name, for pattern tests that need no source positions.
     */
    private fun box(id: String, kind: String = "class") = ClassBox(id, id, kind, "kotlin", "a.kt", 1, 2, "", emptyList())

    private fun rel(from: String, to: String, kind: String) = ClassRelation(from, to, kind, "a.kt", 1)

    @Test
    fun `the graph keeps the strongest relation of a pair and draws a class extending an interface as implementing it`() {
        // Circle both implements and holds the interface Shape, and both creates Box and takes one
        // as a parameter. Only implements and creates survive, a supertype that is an interface is
        // drawn as implements, and the reference to the unknown Nowhere is dropped.
        val source = ParsedSource("a.kt", listOf(
            type("Shape", 1, kind = "interface", signature = "interface Shape"), type("Circle", 3, 6), type("Box", 7, 9),
        ), emptyList(), listOf(
            ParsedTypeRef("Shape", "supertype", 3), ParsedTypeRef("Shape", "property", 4), ParsedTypeRef("Box", "construct", 5),
            ParsedTypeRef("Box", "parameter", 5), ParsedTypeRef("Nowhere", "return", 8),
        ))
        // skippedFiles is passed through into the diagram unchanged.
        val diagram = ClassGraph(listOf(source), emptyList()).build("", skippedFiles = 3)
        assertEquals(listOf("Circle implements Shape", "Circle creates Box"), diagram.relations.map { "${it.from.substringAfter(':')} ${it.kind} ${it.to.substringAfter(':')}" })
        assertEquals(listOf("Shape", "Circle", "Box"), diagram.classes.map { it.name })
        assertEquals(3, diagram.skippedFiles)
    }

    @Test
    fun `a focus keeps its neighbours and supertypes, and the cap keeps the best connected with their outside supertypes`() {
        // Each type spans two lines, so A covers 1-2, B 3-4, C 5-6, D 7-8 and E 9-10.
        val types = listOf(type("A", 1), type("B", 3), type("C", 5), type("D", 7), type("E", 9))
        val refs = listOf(ParsedTypeRef("B", "supertype", 1), ParsedTypeRef("C", "supertype", 3), ParsedTypeRef("A", "property", 7),
            ParsedTypeRef("D", "property", 9), ParsedTypeRef("E", "property", 5))
        // The link resolves A's supertype Base to a class outside the parsed files, which is
        // supplied as an external box.
        val links = listOf(TypeLink("a.kt", 1, "Base", "o.kt:Base", "o.kt", "supertype"))
        val base = box("o.kt:Base").copy(name = "Base", external = true)
        val graph = ClassGraph(listOf(ParsedSource("a.kt", types, listOf(ParsedTypeRef("Base", "supertype", 1)), refs)), links, mapOf(base.id to base))
        // B is A's supertype and D holds A; C is reached as B's supertype; E, only held by C, is left out.
        assertEquals(setOf("A", "B", "C", "D", "Base"), graph.build("", focus = "a.kt:A").classes.map { it.name }.toSet())
        // Nothing is counted as cut when a focus is given.
        assertEquals(0, graph.build("", focus = "a.kt:A").truncated)
        // A has three relations (B, D, Base) and B, C, D and E have two each. Of the four tied
        // classes B is kept, and Base joins as A's outside supertype.
        val capped = graph.build("", max = 2)
        assertEquals(setOf("A", "B", "Base"), capped.classes.map { it.name }.toSet())
        // truncated counts the three parsed classes left out, C, D and E; Base, which was added,
        // is not counted.
        assertEquals(3, capped.truncated)
    }

    @Test
    fun `patterns are found from their shapes and near misses are not`() {
        // Three shapes are laid out. S has two implementations and is held by Ctx. C is
        // implemented both by Dec, which also holds a C, and by Plain. Creator has two subclasses
        // that each create their own Product implementation.
        val classes = listOf(box("S", "interface"), box("S1"), box("S2"), box("Ctx"), box("C", "interface"), box("Dec"), box("Plain"),
            box("Creator", "abstract"), box("Cr1"), box("Cr2"), box("Product", "interface"), box("P1"), box("P2"))
        val relations = listOf(
            rel("S1", "S", "implements"), rel("S2", "S", "implements"), rel("Ctx", "S", "has"),
            rel("Dec", "C", "implements"), rel("Dec", "C", "has"), rel("Plain", "C", "implements"),
            rel("Cr1", "Creator", "extends"), rel("Cr2", "Creator", "extends"), rel("Creator", "Product", "uses"),
            rel("P1", "Product", "implements"), rel("P2", "Product", "implements"), rel("Cr1", "P1", "creates"), rel("Cr2", "P2", "creates"),
        )
        val found = ClassPatterns.find(classes, relations)
        assertEquals(listOf("Factory Method", "Decorator", "Strategy"), found.map { it.name })
        // Roles map class ids to the part each class plays in the pattern.
        assertEquals(mapOf("C" to "Component", "Dec" to "Decorator", "Plain" to "Concrete component"), found[1].roles)
        assertEquals("Context", found[2].roles["Ctx"])
        // One creator that makes nothing, a decorator with no plain component, and a strategy no one holds: none is tagged.
        val misses = relations.filterNot { it == rel("Cr2", "P2", "creates") || it == rel("Plain", "C", "implements") || it == rel("Ctx", "S", "has") }
        assertEquals(emptyList(), ClassPatterns.find(classes, misses).map { it.name })
    }

    @Test
    fun `stereotypes, compact signatures and visibility`() {
        // The stereotype is read from the signature as well as the kind. Sealed and abstract
        // classes both become abstract, a sealed interface stays interface, and enum, data and
        // record are named. A Go struct type becomes struct, and words that appear only in a name
        // or a parameter, such as Object or data, do not count.
        assertEquals(
            listOf("abstract", "enum", "abstract", "interface", "object", "class", "record", "data", "struct", "class"),
            listOf("class" to "abstract class A", "enum" to "enum class E", "class" to "sealed class S", "class" to "sealed interface I(x: Int)",
                "object" to "object O", "class" to "class Object", "record" to "record R(int x)", "class" to "data class P(val x: Int)",
                "struct" to "type T struct", "class" to "class A(val data: Int)").map { (kind, signature) -> ClassKinds.stereotype(kind, signature) },
        )
        // compact drops annotations, modifiers and the keyword, keeps the parameters and return
        // type and stops before the body; a Go receiver or a generic parameter and receiver type
        // before the name are cut as well.
        assertEquals("save(trip: Trip): Unit", MemberSignature.compact("@Transactional override suspend fun save(trip: Trip): Unit {", "save"))
        assertEquals("map(f)", MemberSignature.compact("fun <T> List<T>.map(f)", "map"))
        assertEquals("Handle(w http.ResponseWriter)", MemberSignature.compact("func (s *Server) Handle(w http.ResponseWriter) {", "Handle"))
        assertEquals("run(self)", MemberSignature.compact("def run(self):", "run"))
        assertEquals("render()", MemberSignature.compact("public String render()", "render"))
        // Kotlin and Java use keywords, even after an annotation. Python uses a leading
        // underscore, except for dunder names such as __init__. Go goes by the case of the first
        // letter, and JavaScript by a # prefix.
        assertEquals(
            listOf("-", "#", "~", "-", "+", "~", "+", "-", "-", "-"),
            listOf(
                MemberSignature.visibility("private fun a()", "a", "kotlin"), MemberSignature.visibility("protected void b()", "b", "java"),
                MemberSignature.visibility("internal fun c()", "c", "kotlin"), MemberSignature.visibility("def _d(self)", "_d", "python"),
                MemberSignature.visibility("def __init__(self)", "__init__", "python"), MemberSignature.visibility("func (s *S) handle()", "handle", "go"),
                MemberSignature.visibility("func (s *S) Handle()", "Handle", "go"), MemberSignature.visibility("#secret()", "#secret", "javascript"),
                MemberSignature.visibility("@Suppress(\"x\") private fun e()", "e", "kotlin"), MemberSignature.visibility("def __mangled(self)", "__mangled", "python"),
            ),
        )
    }
}
