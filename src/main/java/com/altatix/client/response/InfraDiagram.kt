package com.altatix.client.response

/** The infrastructure of one Terraform configuration. */
data class InfraDiagram(
    val root: String,
    val providers: List<String>,
    val nodes: List<InfraNode>,
    val groups: List<InfraGroup>,
    val edges: List<InfraEdge>,
    val notes: List<String>,
)

/** A folder of `.tf` files that no other folder calls as a module. */
data class InfraRoot(
    val dir: String,
    val files: Int,
    val resources: Int,
    val providers: List<String>,
)

data class InfraNode(
    val id: String,
    val kind: String,
    val type: String,
    val name: String,
    val provider: String,
    val service: String,
    val category: String,
    val minor: Boolean,
    val group: String?,
    val repeat: String?,
    val details: List<NamedValue>,
    val file: String,
    val line: Int,
    val endLine: Int,
    val icon: String?,
    val registry: RegistryModuleRef?,
)

/** A box around nodes: an expanded module, or a network that resources are placed in. */
data class InfraGroup(
    val id: String,
    val kind: String,
    val label: String,
    val parent: String?,
    val service: String,
    val provider: String?,
    val file: String,
    val line: Int,
    val endLine: Int,
    val icon: String? = null,
    val origin: String? = null,
    val registry: RegistryModuleRef? = null,
)

data class InfraEdge(
    val id: String,
    val from: String,
    val to: String,
    val kind: String,
    val label: String,
    val file: String,
    val line: Int,
)

data class NamedValue(val name: String, val value: String)

/** A module call with a public registry source, the version it asks for and the one installed. */
data class RegistryModuleRef(val source: String, val version: String?, val installed: String?)
