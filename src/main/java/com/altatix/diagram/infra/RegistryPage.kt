package com.altatix.diagram.infra

/** One page of a registry index: the rows, plus the next offset if any. */
data class RegistryPage(val entries: List<RegistryEntry>, val next: Int?)
