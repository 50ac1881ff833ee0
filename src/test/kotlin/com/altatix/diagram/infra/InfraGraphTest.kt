/*
 * Tests InfraGraph, which turns Terraform blocks read per module folder into a diagram of nodes,
 * nested groups and edges. Also tests CloudCatalog, which names the cloud service behind a
 * resource type or registry module source. The modules map keys each folder to its parsed blocks:
 * live calls the local modules/app and a registry vpc module, and loop calls itself. Building a
 * root expands local module calls into prefixed nodes, so references cross module boundaries
 * through variables and outputs.
 */
package com.altatix.diagram.infra

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class InfraGraphTest {
    /**
     * Parses one file's text into blocks after trimIndent.
     */
    private fun blocks(file: String, source: String) = TerraformReader.read(file, source.trimIndent())

    private val modules = mapOf(
        "live" to blocks("live/main.tf", """
            resource "aws_vpc" "main" {}
            resource "aws_subnet" "a" { vpc_id = aws_vpc.main.id }
            resource "aws_instance" "web" {
              subnet_id  = aws_subnet.a.id
              depends_on = [aws_s3_bucket.logs]
            }
            resource "aws_s3_bucket" "logs" {}
            resource "aws_security_group_rule" "r" {
              source = aws_instance.web.id
              target = module.app.fn
            }
            module "app" {
              source = "../modules/app"
              bucket = aws_s3_bucket.logs.arn
            }
            module "vpc" {
              source  = "terraform-aws-modules/vpc/aws"
              version = "~> 5.0"
            }
        """),
        "modules/app" to blocks("modules/app/main.tf", """
            variable "bucket" {}
            resource "aws_lambda_function" "fn" { role = var.bucket }
            output "fn" { value = aws_lambda_function.fn.arn }
        """),
        "loop" to blocks("loop/main.tf", """module "self" { source = "./" }"""),
    )

    @Test
    fun `local modules expand, networks nest, minor resources tie majors, and depends_on is kept`() {
        val graph = InfraGraph(modules)
        val diagram = graph.build("/live/".trim('/'))!!
        val nodes = diagram.nodes.associateBy { it.id }
        // aws_vpc.main and aws_subnet.a become groups rather than nodes, the registry module stays
        // a single node, and the lambda appears under the module.app prefix.
        assertEquals(setOf("aws_instance.web", "aws_s3_bucket.logs", "aws_security_group_rule.r", "module.app.aws_lambda_function.fn", "module.vpc"), nodes.keys)
        // The instance is placed in the group of the subnet it names through subnet_id.
        assertEquals("root|aws_subnet.a", nodes.getValue("aws_instance.web").group)
        assertEquals("module.app", nodes.getValue("module.app.aws_lambda_function.fn").group)
        val groups = diagram.groups.associateBy { it.id }
        // The subnet's group nests inside the VPC's group through vpc_id.
        assertEquals("root|aws_vpc.main", groups.getValue("root|aws_subnet.a").parent)
        // A local module's group records the folder it was expanded from.
        assertEquals("modules/app", groups.getValue("module.app").service)
        assertEquals("~> 5.0", nodes.getValue("module.vpc").registry?.version)
        val edges = diagram.edges.map { Triple(it.from, it.to, it.kind) }.toSet()
        assertTrue(Triple("aws_instance.web", "aws_s3_bucket.logs", "depends_on") in edges)
        // The rule's source and target join the instance to the lambda, following module.app.fn
        // through the module's output to the lambda.
        assertTrue(Triple("aws_instance.web", "module.app.aws_lambda_function.fn", "via") in edges)
        // The lambda reads the bucket through the module's variable.
        assertTrue(Triple("module.app.aws_lambda_function.fn", "aws_s3_bucket.logs", "reference") in edges)
    }

    @Test
    fun `roots leave out called modules, rootFor finds the caller, and recursion stops at MAX_DEPTH`() {
        val graph = InfraGraph(modules)
        // A folder that calls itself counts as called, so it is no root, yet it is its own configuration.
        assertEquals(listOf("live"), graph.roots().map { it.dir })
        // The self-calling folder is still the root of its own file, while modules/app's file maps
        // to live, the folder that calls it.
        assertEquals("loop", graph.rootFor("loop/main.tf"))
        assertEquals("live", graph.rootFor("modules/app/main.tf"))
        // A folder that is not in the map has no root.
        assertNull(graph.rootFor("elsewhere/main.tf"))
        // Each expansion of loop adds one more module.self to the prefix. Groups run from one to
        // MAX_DEPTH repeats, and the call one level deeper stays a single node. If MAX_DEPTH were
        // 3, the groups would have one, two and three repeats and the lone node four.
        val loop = graph.build("loop")!!
        assertEquals((1..InfraGraph.MAX_DEPTH).map { List(it) { "module.self" }.joinToString(".") }, loop.groups.map { it.id })
        assertEquals(listOf(List(InfraGraph.MAX_DEPTH + 1) { "module.self" }.joinToString(".")), loop.nodes.map { it.id })
    }

    @Test
    fun `the catalog names services, demotes data sources and guesses modules`() {
        // aws_vpc read as a data source still comes back as the full VPC network container, while
        // aws_ami as data comes back minor.
        assertEquals(Service("aws", "VPC", "network", container = true, icon = "awsvpc"), CloudCatalog.of("aws_vpc", data = true))
        assertEquals(true, CloudCatalog.of("aws_ami", data = true).minor)
        // aws_lambda_permission is named as Lambda's minor config part and uses Lambda's icon.
        assertEquals(Service("aws", "Lambda config", "compute", minor = true, icon = "awslambda"), CloudCatalog.of("aws_lambda_permission"))
        // An unknown type keeps its provider, turns the rest of its name into title-case words and
        // goes in the other category.
        assertEquals(Service("aws", "Made Up Thing", "other"), CloudCatalog.of("aws_made_up_thing"))
        // The name part rds-aurora is enough to name the module RDS.
        assertEquals("RDS", CloudCatalog.ofModule("terraform-aws-modules/rds-aurora/aws").name)
        // An unrecognised module of a known provider falls back to a generic Module entry with the
        // module icon.
        assertEquals(Service("google", "Module", "other", icon = CloudCatalog.MODULE_ICON), CloudCatalog.ofModule("terraform-google-modules/network/google"))
        // A source that is not in registry form gets module as its provider.
        assertEquals("module", CloudCatalog.ofModule("git::https://example.com/x.git?ref=v1").provider)
    }
}
