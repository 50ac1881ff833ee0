package com.altatix.diagram.infra

import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraEdge
import com.altatix.client.response.InfraGroup
import com.altatix.client.response.InfraNode
import com.altatix.client.response.InfraRoot
import com.altatix.client.response.NamedValue
import com.altatix.client.response.RegistryModuleRef

/**
 * Builds the infrastructure diagram for a Terraform project.
 *
 * The diagram is grouped into configurations — identified physically, by a folder of `.tf` files
 * that is not a local module used by another folder. Local modules are expanded in place and
 * nested up to MAX_DEPTH levels; resources are nodes, modules are boxes, and the edges are the
 * references between them, resolved through variables, locals and module outputs.
 *
 * A network container that other resources are placed in — a VPC named by a subnet's `vpc_id`,
 * a subnet named by a Lambda's `vpc_config` — is not drawn as a node with arrows. It becomes the
 * boundary around what it contains, so the diagram shows where things live.
 */
internal class InfraGraph(
    private val modules: Map<String, List<TfBlock>>,
    // Modules that `terraform init` recorded, per root folder and keyed by the dotted call path to
    // them. Their directories take the place of non-local sources as the module trees to expand.
    private val installed: Map<String, Map<String, InstalledModule>> = emptyMap(),
) {
    /**
     * Resolves the module directory that a relative source reaches from `dir`, or null when the
     * source is not relative or the directory is not indexed.
     *
     * The walk normalises the path as it goes, because `root_modules/../modules/vpc` is
     * `modules/vpc` — comparing the raw strings would treat them as two different folders.
     */
    fun localSource(
        dir: String,
        source: String,
    ): String? {
        // Registry, git and absolute sources are never treated as local folders.
        if (!source.startsWith("./") && !source.startsWith("../")) return null
        // A ".." above the top is dropped rather than failing. For example, dir "root_modules"
        // with source "../modules/vpc" becomes ["root_modules"], then [], then "modules/vpc".
        val parts = ArrayDeque(dir.split("/").filter { it.isNotEmpty() })
        for (part in source.split("/")) {
            when (part) {
                "", "." -> Unit
                ".." -> parts.removeLastOrNull()
                else -> parts.addLast(part)
            }
        }
        return parts.joinToString("/").takeIf { it in modules }
    }

    /** One expansion of a module folder, at the place in the tree where it is called. */
    private class Instance(
        val dir: String,
        // "module.networking." — the address prefix of everything drawn inside this instance.
        val path: String,
        val parent: Instance?,
        val call: TfBlock?,
        val blocks: List<TfBlock>,
        // The dotted call path used to find what `terraform init` recorded; "" at the root.
        val key: String = "",
    ) {
        val children = HashMap<String, Instance>()

        /** Module calls that did not expand into local folders, drawn as single components. */
        val remote = HashMap<String, String>()

        /** The group a node belongs to: the module drawn above it, or null at the root. */
        val group: String? = path.removeSuffix(".").ifEmpty { null }
    }

    /**
     * The configurations on disk: folders that no other folder calls as a local module and that
     * were not downloaded, largest first.
     */
    fun roots(): List<InfraRoot> {
        // Every folder that some folder calls through a relative source; such folders are drawn
        // only inside their callers.
        val called =
            modules.flatMap { (dir, blocks) ->
                blocks.filter { it.kind == "module" }.mapNotNull { m -> m.attributes["source"]?.let { localSource(dir, it) } }
            }.toSet()
        return modules.keys
            .filter { it !in called && !isDownloaded(it) }
            .map { dir ->
                val b = Build(dir)
                // Counts distinct files and only resources, not data sources.
                InfraRoot(dir, modules.getValue(dir).map { it.file }.distinct().size, b.components.values.count { it.kind != "data" }, b.providers())
            }
            .sortedWith(compareByDescending<InfraRoot> { it.resources }.thenBy { it.dir })
    }

    /** The configuration a file belongs to, or null when its folder is not indexed or was downloaded. */
    fun rootFor(file: String): String? {
        // A file with no '/' belongs to the top folder "".
        val dir = file.substringBeforeLast('/', "")
        if (dir !in modules || isDownloaded(dir)) return null
        // Builds every root to find the first one, largest first, that reaches this folder; a
        // folder that no root reaches is its own configuration.
        return roots().firstOrNull { it.dir == dir || dir in Build(it.dir).dirs }?.dir ?: dir
    }

    fun build(root: String): InfraDiagram? = if (root in modules && !isDownloaded(root)) Build(root).diagram() else null

    /** A copy of a module `terraform init` downloaded rather than a configuration a person wrote. */
    private fun isDownloaded(dir: String) = dir.startsWith(".terraform/") || "/.terraform/" in dir

    private inner class Build(val root: String) {
        /**
         * Declaration order decides node order and which placement candidate counts as first.
         */
        val components = LinkedHashMap<String, Component>()
        val moduleGroups = mutableListOf<InfraGroup>()

        // Calls whose source is a public registry path, whether or not `init` was run.
        val registry = mutableMapOf<String, RegistryModuleRef>()
        val notes = mutableListOf<String>()

        // Folders reachable from the root.
        val dirs = LinkedHashSet<String>()

        init {
            instantiate(Instance(root, "", null, null, modules.getValue(root)), 0)
        }

        /**
         * Minor services and the "module" pseudo-provider are left out of the provider list.
         */
        fun providers(): List<String> =
            components.values
                .filter { !it.service.minor }
                .map { it.service.provider }
                .filter { it.isNotBlank() && it != "module" }
                .distinct()

        private fun instantiate(
            inst: Instance,
            depth: Int,
        ) {
            dirs += inst.dir
            for (b in inst.blocks) {
                when (b.kind) {
                    "module" -> {
                        val source = b.attributes["source"].orEmpty()
                        val local = localSource(inst.dir, source)

                        // What `terraform init` recorded for this call, if anything: a resolved
                        // version, and a folder that is itself written in HCL.
                        val key = inst.key + b.name
                        // Keys are dotted call paths, e.g. "networking.vpc" for module.vpc called
                        // inside module.networking.
                        val saved = installed[root]?.get(key)
                        // A local folder wins over what init recorded; a recorded folder is used
                        // only if it was indexed as well.
                        val expand = local ?: saved?.dir?.takeIf { it in modules }

                        val group = inst.path + "module." + b.name
                        val public = source.removePrefix("registry.terraform.io/")
                        if (ModuleRegistry.PUBLIC_SOURCE.matches(public)) {
                            registry[group] =
                                RegistryModuleRef(
                                    public,
                                    b.attributes["version"],
                                    saved?.takeIf { it.source.removePrefix("registry.terraform.io/") == public }?.version,
                                )
                        }
                        // A call past MAX_DEPTH falls through to the else branch and is drawn as
                        // one component, the same as a remote module.
                        if (expand != null && depth < MAX_DEPTH) {
                            val child = Instance(expand, "$group.", inst, b, modules.getValue(expand), "$key.")
                            inst.children[b.name] = child
                            moduleGroups +=
                                InfraGroup(
                                    group, "module", "module.${b.name}", inst.group,
                                    if (isDownloaded(expand)) source else expand, null,
                                    b.file, b.line, b.endLine, origin = "terraform",
                                    registry = registry[group],
                                )
                            instantiate(child, depth + 1)
                        } else {
                            inst.remote[b.name] = group
                            // The component id equals the group id it would have had, so a
                            // reference to the module through inst.remote reaches this node.
                            components[group] = Component(group, b, CloudCatalog.ofModule(source), inst, "module", source)
                        }
                    }

                    "resource", "data" -> {
                        val prefix = if (b.kind == "data") "data." else ""
                        // For example "module.networking.aws_vpc.main", or "data.aws_ami.base" at
                        // the root.
                        val id = inst.path + prefix + b.type + "." + b.name
                        components[id] = Component(id, b, CloudCatalog.of(b.type, b.kind == "data"), inst, b.kind, b.type)
                    }
                }
            }
        }

        // ------- reference resolution --------------------------------------

        /** The node ids a reference denotes, following variables, locals and module outputs. */
        private fun resolve(
            inst: Instance,
            ref: TfRef,
        ): Set<String> =
            when (ref.kind) {
                "resource" -> setOfNotNull((inst.path + ref.type + "." + ref.name).takeIf { it in components })
                "data" -> setOfNotNull((inst.path + "data." + ref.type + "." + ref.name).takeIf { it in components })
                "module" ->
                    inst.children[ref.name]?.let { child ->
                        ref.output?.let { output(child, it) } ?: setOfNotNull(child.group)
                    } ?: setOfNotNull(inst.remote[ref.name])
                "var" ->
                    remembered(inst.path + "var." + ref.name + "." + ref.field) {
                        // A variable's value is the matching argument of the module call,
                        // resolved in the calling instance.
                        inst.call?.refs
                            ?.filter { it.attribute == ref.name }
                            ?.let { narrow(it, ref.field) }
                            ?.flatMap { resolve(inst.parent!!, it) }
                            ?.toSet()
                            .orEmpty()
                    }
                "local" ->
                    remembered(inst.path + "local." + ref.name + "." + ref.field) {
                        // A local's value is the references of its own block, narrowed to the
                        // key being read from it.
                        val owns = inst.blocks.filter { it.kind == "local" && it.name == ref.name }
                        // Every local block with this name contributes its refs.
                        val refs = owns.flatMap { it.refs }
                        narrow(refs, ref.field).flatMap { resolve(inst, it) }.toSet()
                    }
                else -> emptySet()
            }

        /**
         * Narrows the references of a value to those feeding the key `field` reads from it. When
         * there is no field or no reference carries a key, every reference is kept; otherwise the
         * ones under that key, or, if there are none, the ones outside any key.
         */
        private fun narrow(
            refs: List<TfRef>,
            field: String?,
        ): List<TfRef> {
            // For example, a local whose refs carry keys "db" and "cache", read as local.x.db,
            // keeps only the "db" refs; read with a key that nothing carries, it falls back to the
            // unkeyed refs.
            if (field == null || refs.none { it.key != null }) return refs
            return refs.filter { it.key == field }.ifEmpty { refs.filter { it.key == null } }
        }

        private fun output(
            inst: Instance,
            name: String,
        ): Set<String> =
            remembered(inst.path + "output." + name) {
                // Outputs are resolved inside the child instance, so their refs read that module's
                // own names.
                inst.blocks
                    .filter { it.kind == "output" && it.name == name }
                    .flatMap { b -> b.refs.flatMap { resolve(inst, it) } }
                    .toSet()
            }

        // Answers are memoised per key; a key met again while it is still being computed counts
        // as empty, which ends reference cycles.
        private val memo = HashMap<String, Set<String>>()
        private val visiting = HashSet<String>()

        private fun remembered(
            key: String,
            compute: () -> Set<String>,
        ): Set<String> {
            memo[key]?.let { return it }
            // A key that is already being computed means a reference cycle, so it answers empty
            // instead of recursing; that empty answer is not stored in memo, so the key is still
            // computed in full when it is next reached from outside the cycle.
            if (!visiting.add(key)) return emptySet()
            return try {
                compute().also { memo[key] = it }
            } finally {
                // Runs even when compute throws, so a failed key is not left marked as in progress
                // and later mistaken for a cycle.
                visiting.remove(key)
            }
        }

        // ------- edges and containment -------------------------------------

        fun diagram(): InfraDiagram {
            // Insertion order keeps edge ids e0, e1 and so on in the same order on every build of
            // the same input.
            val edges = LinkedHashMap<Triple<String, String, String>, MutableList<TfRef>>()
            // Per component, the network containers it is placed in.
            val placement = HashMap<String, MutableSet<String>>()

            // Edges are keyed by (from, to, kind), so several refs between the same pair merge
            // into one edge that keeps all of them.
            for (c in components.values) {
                for (ref in c.block.refs) {
                    // Meta-arguments of a module call configure the call rather than relate it
                    // to another resource.
                    if (c.kind == "module" && ref.attribute in MODULE_META) continue
                    for (target in resolve(c.instance, ref)) {
                        // A reference from a block to itself draws no edge.
                        if (target == c.id) continue
                        val t = components[target]
                        // The attribute can be the outer one (vpc_config) or the inner one
                        // (subnet_ids). The plain edge is still recorded, and it is dropped later
                        // once the container becomes a group.
                        if (t != null && t.service.container &&
                            (ref.attribute.lowercase() in PLACEMENT || ref.inner.lowercase() in PLACEMENT)
                        ) {
                            placement.getOrPut(c.id) { LinkedHashSet() }.add(target)
                        }
                        val kind = if (ref.attribute == "depends_on") "depends_on" else "reference"
                        edges.getOrPut(Triple(c.id, target, kind)) { ArrayList() }.add(ref)
                    }
                }
            }

            // Containers that some component is placed in are drawn as network groups rather
            // than as nodes.
            val containerIds = components.values.filter { it.service.container }.map { it.id }.toSet()
            // Only a container that is the innermost placement of some component becomes a group.
            // A VPC that holds only subnets still qualifies, because each subnet is placed in it.
            val networks =
                components.keys
                    .mapNotNull { network(placement, it) }
                    .filter { it in containerIds }
                    .toSet()

            val placementGroups = LinkedHashMap<String, InfraGroup>()

            val nodes =
                components.values.filter { it.id !in networks }.map { c ->
                    val physical = c.instance.group
                    val home = network(placement, c.id)?.takeIf { it in networks }
                    val group = home?.let { networkGroup(placementGroups, placement, it, physical) } ?: physical
                    InfraNode(
                        c.id, c.kind, c.type, c.block.name, c.service.provider, c.service.name, c.service.category,
                        c.service.minor, group, c.block.repeat, details(c.block), c.block.file, c.block.line, c.block.endLine,
                        c.service.icon, registry[c.id],
                    )
                }
            // Module group ids count as shown, so edges to a whole expanded module are kept. Edges
            // to or from containers turned into groups are dropped here, because those containers
            // are not nodes.
            val shown = nodes.mapTo(HashSet()) { it.id } + moduleGroups.map { it.id }
            // The file of the minor resource behind each via edge: the first one that adds to it.
            val viaFiles = HashMap<Triple<String, String, String>, String>()

            // A minor resource ties together the major resources it references: the first one
            // it reaches, by line, is linked to each of the others.
            for (c in components.values.filter { it.service.minor && it.id !in networks }) {
                // Sorting by the line of each edge's first ref makes the first major target the
                // one referenced earliest in the minor block.
                val reached =
                    edges.entries
                        .filter { it.key.first == c.id && it.key.third == "reference" }
                        .filter { components[it.key.second]?.let { s -> !s.service.minor && it.key.second !in networks } == true }
                        .sortedBy { it.value.first().line }
                        .map { it.key.second }
                        .distinct()
                // With fewer than two major targets there is nothing for the minor resource to tie
                // together.
                if (reached.size < 2) continue
                for (to in reached.drop(1)) {
                    edges.getOrPut(Triple(reached.first(), to, "via")) { ArrayList() }
                        .add(
                            TfRef("via", c.type, c.block.name, null, "via ${c.type}.${c.block.name}", c.block.line),
                        )
                    viaFiles.putIfAbsent(Triple(reached.first(), to, "via"), c.block.file)
                }
            }

            val edgeList =
                edges.entries
                    .filter { it.key.first in shown && it.key.second in shown }
                    .mapIndexed { i, (key, refs) ->
                        val (from, to, kind) = key
                        val file =
                            if (kind == "via") {
                                viaFiles.getValue(key)
                            } else {
                                components[from]?.block?.file.orEmpty()
                            }
                        // The label lists the distinct attributes behind the edge, cut to 80
                        // characters.
                        InfraEdge("e$i", from, to, kind, refs.map { it.attribute }.distinct().joinToString(", ").take(80), file, refs.first().line)
                    }

            // Notes
            val downloaded = moduleGroups.count { !it.service.startsWith(".") && '/' in it.service && it.service !in modules }
            if (downloaded > 0) {
                notes += "$downloaded registry module${if (downloaded == 1) " is" else "s are"} drawn from the copies `terraform init` saved in .terraform."
            }
            // Components of kind "module" are the calls that were not expanded, including those
            // cut off at MAX_DEPTH.
            val remote = components.values.count { it.kind == "module" }
            if (remote > 0) notes += "$remote module${if (remote == 1) " comes" else "s come"} from a registry or another repository; " +
                "${if (remote == 1) "its" else "their"} contents are not in this folder and ${if (remote == 1) "is" else "are"} drawn as one component."
            val repeated = nodes.count { it.repeat != null }
            if (repeated > 0) notes += "$repeated block${if (repeated == 1) "" else "s"} use count or for_each: " +
                "each is drawn once, marked with how it repeats."

            return InfraDiagram(root, providers(), nodes, moduleGroups + placementGroups.values, edgeList, notes)
        }

        /**
         * Keeps the first three non-blank attributes in DETAILS order, each cut to 70 characters.
         */
        private fun details(b: TfBlock) =
            DETAILS.mapNotNull { key ->
                b.attributes[key]?.takeIf { it.isNotBlank() }?.let { NamedValue(key, it.take(70)) }
            }.take(3)

        /**
         * The innermost network container a resource is placed in: a candidate that is itself
         * placed in another candidate, else the first one. A security group that names both its
         * VPC and a subnet in that VPC lands in the subnet.
         */
        private fun network(
            placement: Map<String, Set<String>>,
            id: String,
        ): String? {
            val candidates = placement[id].orEmpty()
            // A candidate that contains another candidate is the outer one, so this picks a
            // candidate that is itself inside one of the others. With placement[sg] = {vpc,
            // subnet} and placement[subnet] = {vpc}, the subnet is chosen.
            return candidates.firstOrNull { c ->
                candidates.any { other -> other != c && other in placement[c].orEmpty() }
            } ?: candidates.firstOrNull()
        }

        private fun networkGroup(
            groups: LinkedHashMap<String, InfraGroup>,
            placement: Map<String, Set<String>>,
            container: String,
            scope: String?,
        ): String {
            // The key joins the physical group and the container, so a container whose members
            // live in two module groups is drawn once in each. Example:
            // "module.app|module.net.aws_subnet.a".
            val key = (scope ?: "root") + "|" + container
            if (key in groups) return key
            val c = components.getValue(container)
            // Networks nest: the group of the container this one is placed in becomes its parent.
            val parent = network(placement, container)?.let { networkGroup(groups, placement, it, scope) ?: scope } ?: scope
            groups[key] =
                InfraGroup(
                    key, "network", "${c.service.name} · ${c.block.name}", parent,
                    c.service.name, c.service.provider, c.block.file, c.block.line, c.block.endLine, c.service.icon,
                )
            return key
        }
    }

    private class Component(
        val id: String,
        val block: TfBlock,
        val service: Service,
        val instance: Instance,
        val kind: String,
        val type: String,
    )

    companion object {
        // Bounds module expansion, so a module tree that recurses without end is cut off.
        const val MAX_DEPTH = 8

        /**
         * Attributes that place a resource in a network boundary rather than relate it to another:
         * a Lambda's `vpc_config` names the VPC it runs in, a subnet's `vpc_id` names the VPC
         * around it. These point at containers, so they become groups instead of arrows.
         */
        val PLACEMENT =
            setOf(
                "vpc_id", "subnet_id", "subnet_ids", "subnets", "vpc_config", "network", "subnetwork",
                "network_configuration", "vpc_options", "virtual_network_name", "virtual_network_id",
                "subnet", "private_subnet_ids", "public_subnet_ids", "vpc_subnet_ids", "private_network",
                "virtual_network_subnet_id", "subnet_id", "vpc_access", "network_interfaces",
            )

        /** Module arguments that configure the module rather than relate it to another resource. */
        val MODULE_META = setOf("source", "version", "providers", "count", "for_each")

        /** Attributes shown on a node, the first three present. */
        val DETAILS =
            listOf(
                "name", "engine", "engine_version", "runtime", "instance_class", "instance_type",
                "node_type", "machine_type", "tier", "sku_name", "image", "handler", "bucket",
                "cluster_name", "kubernetes_version", "location", "region", "database_version", "kind",
            )
    }
}
