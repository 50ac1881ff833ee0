package com.altatix.diagram.infra

/** One installed module on disk. */
data class InstalledModule(val dir: String, val source: String, val version: String?)
