/*
 * Checks what SourceParser.parse extracts from Kotlin and Java source. It gives symbols with kind,
 * name, line span and owner, the declaration signature, type references tagged by how the type is
 * used, and calls with the function they come from. Language.forFile picks a language by file name
 * and, failing that, by a shebang in the content the lambda supplies.
 */
package com.altatix.sourceparser

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SourceParserTest {
    /**
     * own switches to ownTypeRefs, which here holds only the reference to Shop, a type declared in
     * the same file.
     */
    private fun refs(source: ParsedSource, own: Boolean = false) =
        (if (own) source.ownTypeRefs else source.typeRefs).map { "${it.kind} ${it.name}@${it.line}" }

    @Test
    fun `kotlin declarations, nesting, lines and each kind of reference`() {
        val source = SourceParser.parse("a/Shop.kt", Language.KOTLIN, """
            package a
            import b.Repo
            /** A shop. */
            open class Shop(private val repo: Repo, name: String) : Base(), Named {
                val cache: Map<Key, Item> = HashMap()
                fun find(id: Id): Item? {
                    val found: Item = repo.load(id) // a call
                    return Factory.make(found, "}")
                }
                companion object {
                    fun create() = Shop(Repo(), "x")
                }
                enum class Mode { ON, OFF; fun flip() = 1 }
                interface Listener
            }
            fun top(): Int = 1
        """.trimIndent())
        // The companion is listed as object Companion, and one-line enum and interface bodies
        // start and end on the same line. A top-level function has kind function and no owner,
        // while members are methods. The "}" inside make's arguments does not end find early.
        assertEquals(
            listOf("class Shop 4-15 null", "method find 6-9 Shop", "object Companion 10-12 Shop", "method create 11-11 Companion",
                "enum Mode 13-13 Shop", "method flip 13-13 Mode", "interface Listener 14-14 Shop", "function top 16-16 null"),
            source.symbols.map { "${it.kind} ${it.name} ${it.startLine}-${it.endLine} ${it.owner}" },
        )
        // The signature stops before the body's opening brace.
        assertEquals("open class Shop(private val repo: Repo, name: String) : Base(), Named", source.symbols[0].signature)
        assertEquals("fun find(id: Id): Item?", source.symbols[1].signature)
        // References are tagged by position: constructor properties, plain parameters, supertypes,
        // type arguments as generic, constructor calls, return types, local variable types and
        // receivers of static-style calls as access. Shop itself is missing here and appears only
        // among own references.
        assertEquals(
            listOf("property Repo@4", "parameter String@4", "supertype Base@4", "supertype Named@4", "property Map@5", "generic Key@5",
                "generic Item@5", "construct HashMap@5", "return Item@6", "parameter Id@6", "variable Item@7", "access Factory@8",
                "construct Repo@11", "return Int@16"),
            refs(source),
        )
        assertEquals(listOf("construct Shop@11"), refs(source, own = true))
        // Constructor calls count as calls too, named by the class.
        assertEquals(listOf("load@7", "make@8", "Shop@11", "Repo@11"), source.calls.map { "${it.name}@${it.line}" })
        // from joins the file, the caller's start line and its name.
        assertEquals("a/Shop.kt:6:find", source.calls[0].from)
    }

    @Test
    fun `java declarations, constructors, fields and locals`() {
        val source = SourceParser.parse("b/Editor.java", Language.JAVA, """
            package b;
            @Deprecated
            public abstract class Editor<T> extends Base implements Named, Closeable {
                private final List<Doc> docs = new ArrayList<>();
                public Editor(Store store) { super(); }
                protected abstract Doc create(String name) throws IOException;
                public void open() {
                    Doc d = create("x");
                    Helper.log(d);
                    for (Page p : d.pages()) { render(p); }
                }
                static class Inner { }
                record Point(int x, Coord c) { }
            }
        """.trimIndent())
        assertEquals(
            listOf("class Editor 2-14 null", "constructor Editor 5-5 Editor", "method create 6-6 Editor", "method open 7-11 Editor",
                "class Inner 12-12 Editor", "record Point 13-13 Editor"),
            source.symbols.map { "${it.kind} ${it.name} ${it.startLine}-${it.endLine} ${it.owner}" },
        )
        // The field and the record component Coord are both tagged property. Primitive int, the
        // type parameter T and the throws clause IOException give no reference.
        assertEquals(
            listOf("supertype Base@3", "supertype Named@3", "supertype Closeable@3", "property List@4", "generic Doc@4", "construct ArrayList@4",
                "parameter Store@5", "return Doc@6", "parameter String@6", "variable Doc@8", "access Helper@9", "variable Page@10", "property Coord@13"),
            refs(source),
        )
        // super() in the constructor is not counted as a call.
        assertEquals(listOf("create@8", "log@9", "pages@10", "render@10"), source.calls.map { "${it.name}@${it.line}" })
        // parse refuses Python with IllegalArgumentException, though forFile can still detect the
        // language.
        assertFailsWith<IllegalArgumentException> { SourceParser.parse("x.py", Language.PYTHON, "") }
        assertEquals(Language.PYTHON, Language.forFile("run") { "#!/usr/bin/env python3" })
        // A name with no known extension and content with no recognised shebang give null.
        assertEquals(null, Language.forFile("README") { "text" })
    }
}
