/*
 * Lets an implementer decide whether a given question should trigger preloading.
 */
package com.dortanex.core

interface PendingSkillFollowUp {

    fun shouldPreloadFor(question: String): Boolean
}
