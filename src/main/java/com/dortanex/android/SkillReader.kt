/*
 * Reads a skill by id from runtime storage, giving null when no storage is set.
 */
package com.dortanex.android

class SkillReader(private val runtime: DortanexRuntime, private val id: String) {
    suspend fun read(): String? = runtime.storage?.readSkill(id)
}
