/*
 * Serializable record of a saved project, holding its id, name and update time.
 */
package com.dortanex.core

import kotlinx.serialization.Serializable

@Serializable
data class StoredProject(
    val id: String,
    val name: String,
    val updatedAt: Long
)
