/*
 * Fixed evidence levels; declaration order sets each constant's ordinal and compareTo.
 */
package com.altatix.diagram

enum class DiagramEvidence { STRUCTURAL, POSSIBLE, EVALUATED, SIMULATED, OBSERVED, UNKNOWN }
