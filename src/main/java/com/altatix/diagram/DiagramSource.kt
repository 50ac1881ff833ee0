/*
 * Locates a line range within a file.
 */
package com.altatix.diagram

/**
 * Omitting endLine makes the range the single line startLine.
 */
data class DiagramSource(
  val file: String,
  val startLine: Int,
  val endLine: Int = startLine,
  val symbolId: String? = null,
  val label: String? = null,
)
