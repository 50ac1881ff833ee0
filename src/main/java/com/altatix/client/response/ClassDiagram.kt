package com.altatix.client.response

/** A class diagram of a folder, or of the types around one [focus] type. */
data class ClassDiagram(
    val scope: String,
    val focus: String?,
    val classes: List<ClassBox>,
    val relations: List<ClassRelation>,
    val patterns: List<ClassPattern>,
    /** Files parsed for the diagram. */
    val files: Int,
    /** Declared types left out by the cap. */
    val truncated: Int,
    /** Files left unread by the cap. */
    val skippedFiles: Int,
)

/** One type drawn as a box; [external] for a supertype declared outside the parsed files. */
data class ClassBox(
    val id: String,
    val name: String,
    val kind: String,
    val language: String,
    val file: String,
    val line: Int,
    val endLine: Int,
    val signature: String,
    val members: List<ClassMember>,
    val external: Boolean = false,
)

data class ClassMember(
    val name: String,
    val signature: String,
    val visibility: String,
    val kind: String,
    val line: Int,
)

data class ClassRelation(
    val from: String,
    val to: String,
    val kind: String,
    val file: String,
    val line: Int,
)

/** A design pattern found among the boxes, with each box's role by id. */
data class ClassPattern(
    val name: String,
    val roles: Map<String, String>,
    val description: String,
)

/** A type reference in file [from] at [line], resolved to the type [toId] declared in file [to]. */
data class TypeLink(
    val from: String,
    val line: Int,
    val name: String,
    val toId: String?,
    val to: String,
    val kind: String,
)
