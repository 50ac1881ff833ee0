package com.altatix.client.response

/** A function or type of the code index. */
data class FlowNode(
    val id: String,
    val kind: String,
    val label: String,
    val owner: String?,
    val file: String,
    val startLine: Int,
    val endLine: Int,
)

/** Every node of the code index. */
data class FlowGraph(val nodes: List<FlowNode>)

/** A call found at [line] of the function [from] to the function [to]. */
data class FlowEdge(val from: String, val to: String, val type: String, val line: Int)

data class SequenceLane(
    val id: String,
    val label: String,
    val kind: String,
    val role: String,
    val file: String?,
    val line: Int?,
    val endLine: Int?,
)

data class SequenceFrame(
    val id: String,
    val kind: String,
    val label: String,
    val file: String,
    val line: Int,
)

data class SequenceMessage(
    val id: String,
    val from: String,
    val to: String,
    val kind: String,
    val label: String,
    val detail: String,
    val file: String,
    val line: Int,
    val callerId: String,
    val calleeId: String?,
    val depth: Int,
    val frames: List<String>,
    val note: String = "",
    val returnId: String? = null,
)

data class SequenceDiagram(
    val rootId: String,
    val title: String,
    val lanes: List<SequenceLane>,
    val messages: List<SequenceMessage>,
    val frames: List<SequenceFrame>,
    val notes: List<String>,
    val source: String,
    val summary: String,
    val droppedMessages: Int,
)
