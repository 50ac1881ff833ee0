package com.altatix.workspace

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowGraph
import com.altatix.client.response.FlowNode

/** The functions and types of the code, and the calls between functions. */
interface CodeIndex {
    fun node(id: String): FlowNode?

    fun graph(): FlowGraph

    /** The call edges leaving ([outgoing]) or reaching the node [id]. */
    fun edges(id: String, outgoing: Boolean): List<FlowEdge>
}
