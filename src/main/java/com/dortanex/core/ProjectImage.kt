package com.dortanex.core

/** A project image: its stored path and its display name. */
data class ProjectImage(val path: String, val name: String)
