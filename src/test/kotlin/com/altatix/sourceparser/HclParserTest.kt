package com.altatix.sourceparser

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class HclParserTest {
    private fun tree(source: String) = SyntaxParser.parse("terraform", source.trimIndent())

    @Test
    fun `bodies hold attributes and labelled blocks with their lines`() {
        val tree = tree("""
            # comment
            a = 1 // another
            /* block
               comment */
            resource "aws_vpc" main {
              b = true
              nested { c = null }
            }
        """)
        val body = tree.root.child("body")!!
        assertEquals(listOf("attribute", "block"), body.children.map { it.kind })
        val block = body.children[1]
        // A quoted label is a string_lit wrapping a template_literal, while the unquoted main
        // stays an identifier.
        assertEquals(listOf("identifier", "string_lit", "identifier", "body"), block.children.map { it.kind })
        assertEquals(5 to 8, block.startLine to block.endLine)
        assertEquals("aws_vpc", tree.text(block.children[1].child("template_literal")!!))
        val inner = block.child("body")!!.children[1]
        assertEquals("block" to "c = null", inner.kind to tree.text(inner.child("body")!!))
        // ancestors runs from the node's parent outward to the config_file root.
        assertEquals(listOf("block", "body", "block", "body", "config_file"), inner.child("body")!!.ancestors().map { it.kind }.toList())
    }

    @Test
    fun `every nested expression is an expression node, traversals are flat`() {
        // ${'$'} puts a literal dollar into the Kotlin raw string, so the HCL gets real template
        // interpolations.
        val tree = tree("""
            x = merge(aws_vpc.main.id, [a.b, c ? d : -e], { (k) = f.g, "s" : "${'$'}{h.i}-x" }, j[0].k, l[*].m, n.*.o, p + q * r, [for s in t.u : s.v if s.w], {for k, v in y : k => v...})
            h = <<-EOT
              text ${'$'}{z.z1} %{ if true }x%{ endif }
            EOT
            n = 1.5e3
        """)
        // Each traversal is one expression node: a variable_expr first, then its steps as flat
        // siblings. Attribute steps are written with dots and other steps by kind, so j[0].k reads
        // j|index.k.
        val traversals = tree.root.walk().filter { it.kind == "expression" && it.children.first().kind == "variable_expr" }
            .map { e -> tree.text(e.children.first()) + e.children.drop(1).joinToString("") { if (it.kind == "get_attr") "." + tree.text(it.child("identifier")!!) else "|" + it.kind } }
            .toList()
        // Conditional, unary and binary operands, for sources and bodies, and the heredoc
        // interpolation each form their own traversal. The loop variables k and v show up only
        // where the for body uses them.
        assertEquals(
            listOf("aws_vpc.main.id", "a.b", "c", "d", "e", "k", "f.g", "h.i", "j|index.k", "l|full_splat.m", "n|attr_splat.o", "p", "q", "r",
                "t.u", "s.v", "s.w", "y", "k", "v", "z.z1"),
            traversals,
        )
        val element = tree.root.walk().first { it.kind == "object_elem" }
        assertEquals("(k)", tree.text(element.field("key")!!))
        assertEquals(setOf("conditional", "binary_operation", "unary_operation", "function_call", "tuple", "object",
            "for_tuple_expr", "for_object_expr", "template_interpolation", "heredoc_template", "literal_value", "index"),
            tree.root.walk().map { it.kind }.toSet().intersect(setOf("conditional", "binary_operation", "unary_operation", "function_call", "tuple", "object",
                "for_tuple_expr", "for_object_expr", "template_interpolation", "heredoc_template", "literal_value", "index")))
        assertEquals(5, tree.root.child("body")!!.children.last().startLine)
    }

    @Test
    fun `broken sources and unknown grammars throw`() {
        // Each source stops partway: a missing value, or an unclosed block, string, tuple or
        // heredoc.
        for (bad in listOf("a = ", "block {", "a = \"open", "x = [1, 2", "h = <<EOT\nno end")) {
            assertFailsWith<IllegalArgumentException>(bad) { tree(bad) }
        }
        // The error message names the unknown grammar.
        assertTrue(assertFailsWith<IllegalArgumentException> { Grammars.ensure(listOf("terraform", "cobol")) }.message!!.contains("cobol"))
    }
}
