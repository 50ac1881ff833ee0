/*
 * Checks WorkspaceManager over a temporary directory: the file tree, reading files by relative
 * path and the status snapshot.
 */
package com.altatix.workspace

import com.altatix.write
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class WorkspaceManagerTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `tree skips git, file refuses paths outside, and the snapshot follows changes`() = runBlocking {
        dir.write("a/b.txt", "one")
        dir.write(".git/HEAD", "ref")
        dir.write("c.txt", "two")
        val workspace = WorkspaceManager(dir)
        assertEquals(listOf("a/b.txt", "c.txt"), workspace.tree().files)
        assertEquals("one", workspace.file("a/b.txt").decodeToString())
        // A path outside the root, a missing file and a directory all fail with status 404.
        for (bad in listOf("../x", "missing.txt", "a")) assertEquals(404, assertFailsWith<WorkspaceException> { workspace.file(bad) }.status)
        val before = workspace.status()
        // Two status calls with nothing changed in between compare equal.
        assertEquals(before, workspace.status())
        dir.write("c.txt", "longer")
        // Rewriting c.txt with different content of a different length changes the snapshot.
        assertNotEquals(before.snapshot, workspace.status().snapshot)
    }
}
