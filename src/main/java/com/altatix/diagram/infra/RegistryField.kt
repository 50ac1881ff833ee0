package com.altatix.diagram.infra

/** One field of a registry entry, with its optional type and default value. */
data class RegistryField(
    val name: String,
    val description: String,
    val type: String?,
    val required: Boolean,
    val defaultValue: String?,
)
