package com.dortanex.core

/** Pure, framework-free helpers for the stored project list. */
object ProjectLibrary {

    /** Maximum length of a project name. */
    private const val NAME_MAX = 48

    /** First free name of the form `projet1`, `projet2`, … */
    fun defaultName(existing: List<StoredProject>): String {
        val taken = existing.map { it.name }.toSet()
        var i = 1
        while ("projet$i" in taken) i++
        return "projet$i"
    }

    /**
     * Cleans a raw name into something usable as a project name. Blank input becomes
     * the generic `projet1`, and the result is cut to [NAME_MAX] characters.
     */
    fun sanitizedName(raw: String): String {
        val clean = raw.trim()
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()
        val base = clean.ifEmpty { DEFAULT_NAME }
        return base.take(NAME_MAX)
    }

    const val DEFAULT_NAME = "projet1"

    /** Projects with the project [id] renamed, never touching the others. */
    fun renamed(projects: List<StoredProject>, id: String, name: String): List<StoredProject> =
        projects.map { if (it.id == id) it.copy(name = sanitizedName(name)) else it }

    /** Projects without the deleted one. */
    fun removed(projects: List<StoredProject>, id: String): List<StoredProject> =
        projects.filterNot { it.id == id }

    /** Projects with the timestamp of the project [id] set to [now]. */
    fun touched(projects: List<StoredProject>, id: String, now: Long): List<StoredProject> =
        projects.map { if (it.id == id) it.copy(updatedAt = now) else it }

    /** Projects with [project] added first, replacing any old version of it. */
    fun upserted(projects: List<StoredProject>, project: StoredProject): List<StoredProject> =
        listOf(project) + projects.filterNot { it.id == project.id }
}
