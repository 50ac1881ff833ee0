package com.altatix.jackson

import tools.jackson.databind.JsonNode

/** Maps each element of an array node; a missing or non-array node gives an empty list. */
fun <T> JsonNode.mapElements(transform: (JsonNode) -> T): List<T> =
    if (isArray) values().map(transform) else emptyList()
