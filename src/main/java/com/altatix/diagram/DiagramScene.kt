/*
 * Holds one diagram as a data value; only id, kind, title and evidence must be given.
 */
package com.altatix.diagram

/**
 * Version defaults to 1, snapshot to null, and every list to empty.
 */
data class DiagramScene(
  val version: Int = 1,
  val id: String,
  val kind: DiagramKind,
  val title: String,
  val evidence: DiagramEvidence,
  val snapshot: String? = null,
  val nodes: List<DiagramNode> = emptyList(),
  val edges: List<DiagramEdge> = emptyList(),
  val groups: List<DiagramGroup> = emptyList(),
  val notes: List<String> = emptyList(),
  val unresolved: List<String> = emptyList(),
)
