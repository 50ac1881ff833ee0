package com.altatix.client

import tools.jackson.databind.json.JsonMapper

/** The program's one JSON mapper. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().build()
}
