package com.altatix.sourceparser

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

enum class Language(val id: String) { KOTLIN("kotlin"), JAVA("java");
    companion object { val MARKUP = emptySet<Language>(); fun forFile(name: String, firstLine: () -> String): Language? = TODO() } }
object ParseLimit { val dispatcher: CoroutineDispatcher = Dispatchers.Default }
data class ParsedSymbol(val id: String, val name: String, val kind: String, val callable: Boolean, val path: String, val owner: String?, val signature: String, val language: String, val startLine: Int, val endLine: Int)
data class ParsedTypeRef(val name: String, val kind: String, val line: Int)
data class ParsedSource(val path: String, val symbols: List<ParsedSymbol>, val typeRefs: List<ParsedTypeRef>, val ownTypeRefs: List<ParsedTypeRef>)
object SourceParser { fun parse(path: String, language: Language, text: String): ParsedSource = TODO() }
