/*
 * Checks the infrastructure jobs of Program on a Terraform root whose registry module is already
 * installed under .terraform. The modules.json manifest maps the module key db to its local
 * folder, so the diagram expands that module's resources under the module.db prefix and reports
 * the installed version. Files inside .terraform belong to no root, and an unknown folder gives no
 * diagram.
 */
package com.altatix

import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class InfraJobsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `roots, the diagram of a root with an installed module, and the root of a file`() = runBlocking {
        dir.write("live/main.tf", """
            resource "aws_s3_bucket" "logs" {}
            module "db" {
              source  = "terraform-aws-modules/rds/aws"
              version = "~> 6.0"
              bucket  = aws_s3_bucket.logs.arn
            }
        """)
        dir.write("live/.terraform/modules/modules.json", """{"Modules":[{"Key":"db","Source":"registry.terraform.io/terraform-aws-modules/rds/aws","Version":"6.1.0","Dir":".terraform/modules/db"}]}""")
        dir.write("live/.terraform/modules/db/main.tf", """
            variable "bucket" {}
            resource "aws_db_instance" "this" {
              engine    = "postgres"
              s3_import = var.bucket
            }
        """)
        val infra = Program(WorkspaceManager(dir)).infra
        assertEquals(listOf("live"), infra.roots().map { it.dir })
        val diagram = infra.diagram("/live")!!
        assertEquals(listOf("aws_s3_bucket.logs", "module.db.aws_db_instance.this"), diagram.nodes.map { it.id })
        assertEquals("6.1.0", diagram.groups.single().registry?.installed)
        // The module's s3_import reads var.bucket, which the caller sets from the bucket's arn, so
        // the edge runs from the module's resource to the bucket.
        assertEquals(listOf("module.db.aws_db_instance.this" to "aws_s3_bucket.logs"), diagram.edges.map { it.from to it.to })
        assertEquals("live", infra.rootFor("live/main.tf"))
        assertNull(infra.rootFor("live/.terraform/modules/db/main.tf"))
        assertNull(infra.diagram("nowhere"))
    }
}
