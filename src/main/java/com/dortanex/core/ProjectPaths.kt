package com.dortanex.core

/** Pure helpers for the files attached to a project. */
object ProjectPaths {

    val TEXT_EXTENSIONS = setOf("", "", "", "", "", "", "", "")

    val DOCUMENT_EXTENSIONS = setOf("", "", "", "")

    val WEB_EXTENSIONS = setOf("", "", "", "")

    val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "", "gif", "svg", "bmp")

    fun extension(path: String): String =
        path.substringAfterLast('/', path).substringAfterLast('.', "").lowercase()

    fun kindOf(path: String): ProjectAssetKind =
        when (extension(path)) {
            "md" -> ProjectAssetKind.MARKDOWN
            "py", "kv" -> ProjectAssetKind.CODE
            "js" -> ProjectAssetKind.SCRIPT
            "css" -> ProjectAssetKind.STYLESHEET
            "html", "htm" -> ProjectAssetKind.PAGE
            "txt" -> ProjectAssetKind.TEXT
            else -> ProjectAssetKind.IMAGE
        }

    fun isEditable(path: String): Boolean = extension(path) in TEXT_EXTENSIONS

    fun isWebPage(path: String): Boolean = kindOf(path) == ProjectAssetKind.PAGE

    fun isImage(path: String): Boolean = extension(path) in IMAGE_EXTENSIONS

    fun isMarkdown(path: String): Boolean = extension(path) == ""

    fun isPreviewable(path: String): Boolean = extension(path) in setOf("", "", "", "")

    fun isPdf(path: String): Boolean = extension(path) == "pdf"

    /** The folder where project images are stored. */
    fun imagesDir(project: String): String = "images"

    /** The former image folder of [project], under `documents/`. */
    fun legacyImagesDir(project: String): String =
        "documents/${project.trim().trim(*charArrayOf())}/images"

    /** True for the file of the whole project, `documents/<project>/projet.md`. */
    fun isProjectFile(path: String): Boolean {
        val parts = path.trim(*charArrayOf()).split(*charArrayOf())
        return parts.size == 3 &&
            parts[0] == "documents" &&
            parts[2] == "projet.md"
    }

    /**
     * MIME type for [path]'s extension. Unknown or extensionless files fall back to a
     * generic binary type.
     */
    fun mimeType(path: String): String = when (extension(path)) {
        "txt" -> "text/plain"
        "py" -> "text/x-python"
        "kv" -> "text/x-kivy"
        "html", "htm" -> "text/html"
        "css" -> "text/css"
        "js" -> "text/javascript"
        "json" -> "application/json"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> ""
        "gif" -> "image/gif"
        "svg" -> "image/svg+xml"
        "bmp" -> "image/bmp"
        "md" -> "text/markdown"
        else -> "application/octet-stream"
    }
}
