/*
 * Checks TerraformReader on one file. Each local becomes its own block, and a resource block
 * carries its type, name, raw attributes, repeat expression and every reference with the line and
 * attribute it sits in. The terraform settings block yields nothing, and text that does not parse
 * yields no blocks at all.
 */
package com.altatix.diagram.infra

import kotlin.test.Test
import kotlin.test.assertEquals

class TerraformReaderTest {
    @Test
    fun `blocks, labels, locals, repeats and every kind of reference`() {
        val blocks = TerraformReader.read("main.tf", """
            locals {
              name = "app-${'$'}{var.env}"
              ids  = { db = aws_db_instance.main.id, cache = module.cache.endpoint }
            }
            resource "aws_lambda_function" "fn" {
              for_each      = var.regions
              count         = 2
              function_name = local.name
              ami           = data.aws_ami.base.id
              vpc_config {
                subnet_ids = [aws_subnet.a.id]
              }
              environment {
                variables = { DB = local.ids.db }
              }
              depends_on = [aws_iam_role.r]
            }
            terraform { required_version = ">= 1.0" }
        """.trimIndent())
        assertEquals(listOf("local", "local", "resource"), blocks.map { it.kind })
        assertEquals(listOf(listOf("name"), listOf("ids")), blocks.take(2).map { it.labels })
        assertEquals(3 to 3, blocks[1].line to blocks[1].endLine)
        assertEquals(listOf(TfRef("var", "", "env", null, "name", 2)), blocks[0].refs)
        // References inside an object keep the key they sit under, and the module reference also
        // keeps the output it reads, endpoint.
        assertEquals(
            listOf(TfRef("resource", "aws_db_instance", "main", null, "ids", 3, "db", null, "db"),
                TfRef("module", "", "cache", "endpoint", "ids", 3, "cache", null, "cache")),
            blocks[1].refs,
        )
        val fn = blocks[2]
        assertEquals("aws_lambda_function" to "fn", fn.type to fn.name)
        // count is also set, but the recorded repeat is the for_each expression.
        assertEquals("for_each = var.regions", fn.repeat)
        assertEquals("local.name", fn.attributes["function_name"])
        // Attribute values are kept as raw source text, quotes and interpolation included.
        assertEquals("\"app-\${var.env}\"", blocks[0].attributes["name"])
        // References in nested blocks are attributed to the block's name, vpc_config or
        // environment, together with the inner key, and local.ids.db keeps db as the part it
        // reads.
        assertEquals(
            listOf(
                TfRef("var", "", "regions", null, "for_each", 6),
                TfRef("local", "", "name", null, "function_name", 8),
                TfRef("data", "aws_ami", "base", null, "ami", 9),
                TfRef("resource", "aws_subnet", "a", null, "vpc_config", 11, "subnet_ids"),
                TfRef("local", "", "ids", null, "environment", 14, "DB", "db", "DB"),
                TfRef("resource", "aws_iam_role", "r", null, "depends_on", 16),
            ),
            fn.refs,
        )
        assertEquals(emptyList(), TerraformReader.read("bad.tf", "resource {"))
    }
}
