package com.altatix.sourceparser

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The languages of the files the program meets, by file name. */
enum class Language(val id: String, private vararg val extensions: String) {
    KOTLIN("kotlin", "kt", "kts"),
    JAVA("java", "java"),
    TYPESCRIPT("typescript", "ts", "mts", "cts"),
    TSX("tsx", "tsx"),
    JAVASCRIPT("javascript", "js", "mjs", "cjs", "jsx"),
    PYTHON("python", "py"),
    GO("go", "go"),
    CSHARP("csharp", "cs"),
    SWIFT("swift", "swift"),
    SCALA("scala", "scala"),
    DART("dart", "dart"),
    PHP("php", "php"),
    RUBY("ruby", "rb"),
    RUST("rust", "rs"),
    CPP("cpp", "cpp", "cc", "cxx", "hpp", "h"),
    SQL("sql", "sql"),
    TERRAFORM("terraform", "tf"),
    MARKDOWN("markdown", "md"),
    HTML("html", "html", "htm"),
    XML("xml", "xml"),
    YAML("yaml", "yml", "yaml"),
    JSON("json", "json");

    companion object {
        /** The markup languages: documents and data rather than code. */
        val MARKUP: Set<Language> = setOf(MARKDOWN, HTML, XML, YAML, JSON)

        private val INTERPRETERS = mapOf("python" to PYTHON, "node" to JAVASCRIPT, "ruby" to RUBY, "php" to PHP, "kotlin" to KOTLIN)

        /** The language of the file [name], by its extension, else by the interpreter its [firstLine] names; null when unknown. */
        fun forFile(name: String, firstLine: () -> String): Language? {
            val extension = name.substringAfterLast('.', "").lowercase()
            entries.firstOrNull { extension in it.extensions }?.let { return it }
            val line = firstLine()
            if (!line.startsWith("#!")) return null
            return INTERPRETERS.entries.firstOrNull { it.key in line }?.value
        }
    }
}

object ParseLimit {
    /** Parsing runs on at most as many threads as the machine has cores. */
    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(Runtime.getRuntime().availableProcessors())
}
