package com.altatix.diagram.classes

import com.altatix.client.response.ClassBox
import com.altatix.client.response.ClassPattern
import com.altatix.client.response.ClassRelation

/**
 * Detects recurring design patterns among the class relations. Three shapes are found:
 *
 *  - **Factory Method / Abstract Factory**: an abstract base with at least two concrete
 *    children, each of which creates a product whose parent the base itself refers to.
 *  - **Decorator**: a component implemented both by decorators, which hold a
 *    reference to that same component, and by the concrete components being wrapped.
 *  - **Strategy**: an interface implemented by at least two classes, referenced as
 *    the `has` target of another class that is neither an implementation nor the
 *    interface itself.
 *
 * Everything else is left alone. The checks look only at the relations, never at
 * method bodies, so a match is a tag for the diagram rather than a proof.
 */
internal object ClassPatterns {

    fun find(classes: List<ClassBox>, relations: List<ClassRelation>): List<ClassPattern> {
        val byId = classes.associateBy { it.id }
        val inherits = relations.filter { it.kind == "extends" || it.kind == "implements" }
        // parent id -> its children ids (either kind of inheritance line)
        val children: Map<String, List<String>> = inherits.groupBy({ it.to }, { it.from })
        // child id -> every parent it points at
        val parents: Map<String, Set<String>> = inherits.groupBy({ it.from }, { it.to }).mapValues { (_, p) -> p.toSet() }
        val out = relations.groupBy { it.from }

        // Only abstract kinds with at least one inheriting child are candidates; all three pattern
        // searches start from this list.
        val abstractParents = classes.filter { ClassKinds.isAbstract(it.kind) && (children[it.id]?.size ?: 0) >= 1 }

        // Falls back to the raw id when a relation points at a class that isn't in the list.
        fun nameOf(id: String) = byId[id]?.name ?: id

        val patterns = mutableListOf<ClassPattern>()

        // --- Factory Method / Abstract Factory ----------------------------------
        // An abstract base has at least two concrete children, and each of them
        // creates a product whose parent is something the base itself refers to.
        for (base in abstractParents) {
            // Children missing from the class list yield null here and are dropped along with
            // abstract children.
            val subs = children[base.id].orEmpty().filter { id -> byId[id]?.let { !ClassKinds.isAbstract(it.kind) } == true }
            if (subs.size < 2) continue
            // the base's own collaborators, to speak the product's name
            val baseRefs = out[base.id].orEmpty().filter { it.kind != "extends" && it.kind != "implements" }.map { it.to }.toSet()
            val products = subs.associateWithTo(HashMap()) { id ->
                out[id].orEmpty().filter { it.kind == "creates" }.map { it.to }
                    .filter { p -> parents[p].orEmpty().any { it in baseRefs && it != base.id } }
                    .toSet()
            }
            // Every concrete child must create at least one qualifying product, or the base isn't
            // tagged at all.
            if (products.values.any { it.isEmpty() }) continue
            // Two or more distinct product parents make it an Abstract Factory;
            // otherwise it is the plainer Factory Method.
            val abstractProducts = products.values.flatten().flatMap { p ->
                parents[p].orEmpty().filter { it in baseRefs && it != base.id }
            }.toSet()
            // Counts distinct product parents: products under two parents, say one per widget
            // family, give 2 and an Abstract Factory; a single shared parent gives a Factory
            // Method.
            val abstractFactory = abstractProducts.size >= 2

            // Insertion order sets the role order; reassigning a key keeps its first position.
            val roles = linkedMapOf<String, String>()
            roles[base.id] = if (abstractFactory) "Abstract factory" else "Creator"
            subs.forEach { roles[it] = if (abstractFactory) "Concrete factory" else "Concrete creator" }
            abstractProducts.forEach { roles[it] = if (abstractFactory) "Abstract product" else "Product" }
            // putIfAbsent keeps an earlier role when a product is also the base, a child or a
            // product parent.
            products.values.flatten().forEach { roles.putIfAbsent(it, "Concrete product") }
            patterns += ClassPattern(
                if (abstractFactory) "Abstract Factory" else "Factory Method",
                roles,
                "${nameOf(base.id)} is implemented by ${subs.joinToString(", ") { nameOf(it) }}; " +
                    "each creates ${abstractProducts.joinToString(" and ") { "a ${nameOf(it)}" }}, " +
                    "which ${nameOf(base.id)} names.",
            )
        }

        // --- Decorator ----------------------------------------------------------
        val decorated = mutableSetOf<String>()   // component ids already claimed
        for (component in abstractParents) {
            val impls = children[component.id].orEmpty()
            val decorators = impls.filter { d ->
                out[d].orEmpty().any { it.kind == "has" && it.to == component.id }
            }
            // Children that don't hold the component are the wrapped ones; the pattern needs at
            // least one of each.
            val concretes = impls - decorators.toSet()
            if (decorators.isEmpty() || concretes.isEmpty()) continue
            // Claimed components are skipped by the Strategy search, so an interface isn't tagged
            // as both.
            decorated += component.id
            val roles = linkedMapOf<String, String>()
            roles[component.id] = "Component"
            decorators.forEach { d ->
                roles[d] = "Decorator"
                // Children of a decorator become concrete decorators.
                children[d].orEmpty().forEach { roles[it] = "Concrete decorator" }
            }
            // putIfAbsent leaves a concrete decorator role in place.
            concretes.forEach { roles.putIfAbsent(it, "Concrete component") }
            patterns += ClassPattern(
                "Decorator",
                roles,
                "${decorators.joinToString(", ") { nameOf(it) }} implements ${nameOf(component.id)} " +
                    "and holds a ${nameOf(component.id)} to wrap, beside ${concretes.joinToString(", ") { nameOf(it) }}.",
            )
        }

        // --- Strategy -----------------------------------------------------------
        for (iface in abstractParents.filter { ClassKinds.isInterface(it.kind) && it.id !in decorated }) {
            val impls = children[iface.id].orEmpty()
            if (impls.size < 2) continue
            val contexts = relations.filter {
                // Excluding implementations and the interface itself keeps a decorator-like
                // self-reference from counting as a context.
                it.kind == "has" && it.to == iface.id && it.from !in impls && it.from != iface.id
            }.map { it.from }.distinct()
            if (contexts.isEmpty()) continue
            val roles = linkedMapOf<String, String>()
            roles[iface.id] = "Strategy"
            impls.forEach { roles[it] = "Concrete strategy" }
            contexts.forEach { roles[it] = "Context" }
            patterns += ClassPattern(
                "Strategy",
                roles,
                "${contexts.joinToString(", ") { nameOf(it) }} holds a ${nameOf(iface.id)}, which " +
                    "${impls.joinToString(", ") { nameOf(it) }} implement in turn.",
            )
        }

        return patterns
    }
}
