package com.altatix.diagram.infra

/** A registry module's manual. */
data class ModuleManual(
    val source: String,
    val version: String,
    val description: String,
    val readme: String,
    val inputs: List<RegistryField>,
    val outputs: List<RegistryField>,
)
