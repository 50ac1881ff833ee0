package com.altatix.diagram.infra

/** One known cloud service: its [provider], [name] and [category]. */
data class Service(
    val provider: String,
    /** Display name of the service. */
    val name: String,
    /** Catalog category. */
    val category: String,
    /** Whether this is a "minor" service. */
    val minor: Boolean = false,
    /** Whether this service acts as a container. */
    val container: Boolean = false,
    /** Optional icon description. */
    val icon: String? = null,
)
