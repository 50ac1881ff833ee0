/*
 * Lists every supported diagram type. Each constant pairs a stable id string with a display label
 * and the question that kind of diagram answers, so one value carries both its identity and its
 * text for display.
 */
package com.altatix.diagram

/**
 * Entries are built in declaration order, so ordinal, entries/values() and compareTo follow the
 * listing below; reordering changes all three.
 */
enum class DiagramKind(
    val id: String,
    val label: String,
    val question: String,
) {
    /**
     * Each id is the constant's name in lowercase (DATA_FLOW gives "data_flow"). Labels follow no
     * such rule: DATA_FLOW shows "Data journey".
     */
    ACTIVITY("activity", "Activity", "What can this function do next?"),
    SEQUENCE("sequence", "Sequence", "What happens from this entry point?"),
    DATABASE("database", "Database", "How is data stored and related?"),
    CLASS("class", "Class", "What owns this behavior?"),
    OBJECT("object", "Object", "How are these instances connected?"),
    INFRASTRUCTURE("infrastructure", "Infrastructure", "Which resources connect this service?"),
    STATE("state", "State machine", "What states can this thing be in, and how does it change?"),
    DATA_FLOW("data_flow", "Data journey", "Where does this value come from and where does it go?"),
    EVENT_FLOW("event_flow", "Event flow", "Who publishes, consumes, retries, or drops this event?"),
    COMPONENT("component", "Component", "Which modules own and depend on this behavior?"),
    DEPENDENCY("dependency", "Dependency", "What breaks if this module or library changes?"),
    DEPLOYMENT("deployment", "Deployment", "Where does this software run?"),
    C4("c4", "C4 architecture", "How does the system look at this zoom level?"),
    ENTITY_RELATIONSHIP("entity_relationship", "Entity relationship", "How do business concepts relate?"),
    TIMING("timing", "Timing", "What changes over time, and where can concurrency race?"),
    CALL_TREE("call_tree", "Call tree", "Which calls dominate this path?"),
    /**
     * Seventeen entries, all with distinct ids, so a lookup by id matches at most one.
     */
    DECISION("decision", "Decision tree", "Which conditions lead to this outcome?"),
}
