package com.altatix.diagram.infra

/** One entry in a registry index: its source, version and description. */
data class RegistryEntry(val source: String, val version: String, val description: String)
