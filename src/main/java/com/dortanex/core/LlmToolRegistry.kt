package com.dortanex.core

import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer

/**
 * Composes the tools available to the model for a turn. Tools are split into
 * "base" tools, which are always present across every turn, and skill tools,
 * which are unlocked for the duration of a single turn by activating a skill.
 */
class LlmToolRegistry(baseTools: List<LlmTool> = emptyList()) {

    /**
     * When baseTools repeats a name, only the first tool with it is kept.
     */
    private val base: MutableList<LlmTool> = baseTools.distinctBy { it.spec.name }.toMutableList()

    @Volatile private var activeSkillTools: List<LlmTool> = emptyList()

    @Volatile private var activeSkillId: String? = null

    // When set, hideSkillLoader keeps the skill loader ("charger_skill") out of
    // the menu.
    @Volatile private var hideSkillLoader: Boolean = false

    @Volatile private var preloader: (suspend (String) -> String?)? = null

    /**
     * Resets the state of a new turn (dropping any skills activated on a previous
     * turn) then, for a non-blank question, runs the preloader and returns the
     * context it produced, or null.
     */
    suspend fun beginTurn(question: String? = null): String? {
        activeSkillTools = emptyList()
        activeSkillId = null
        hideSkillLoader = false
        // A null or blank question, or no preloader, yields null.
        return question?.takeIf { it.isNotBlank() }?.let { preloader?.invoke(it) }
    }

    /** Installs the preloader run at the start of each turn (see [beginTurn]). */
    fun setPreloader(callback: suspend (String) -> String?) {
        preloader = callback
    }

    @Synchronized
    fun addBase(tool: LlmTool) {
        if (base.none { it.spec.name == tool.spec.name }) base.add(tool)
    }

    /**
     * Activates [skillId]'s tools for this turn, skipping those whose name is
     * already a base tool. When [hideLoader] is true the skill loader is pulled
     * out of the menu for the rest of the turn.
     */
    @Synchronized
    fun activate(skillId: String, tools: List<LlmTool>, hideLoader: Boolean = false) {
        val baseNames = base.mapTo(HashSet()) { it.spec.name }
        // A base tool always wins a name clash, and each call replaces the previous skill's tools
        // rather than adding to them.
        activeSkillTools = tools.filterNot { it.spec.name in baseNames }.distinctBy { it.spec.name }
        activeSkillId = skillId
        hideSkillLoader = hideLoader
    }

    @Synchronized
    fun snapshot(): List<LlmTool> {
        val baseView =
            if (hideSkillLoader) base.filterNot { it.spec.name == "charger_skill" } else base
        // Base tools come first, then skill tools; toList copies base so later addBase calls don't
        // alter the result.
        return baseView.toList() + activeSkillTools
    }

    /** The active skill this turn, or null. */
    fun activeSkill(): String? = activeSkillId

    /** The menu serialized as a `tools` JSON array. */
    fun toolsPayload(): String {
        val current = snapshot()
        if (current.isEmpty()) return "[]"
        return LlmJson.instance.encodeToString(
            ListSerializer(WireTool.serializer()),
            current.map(LlmTool::toWire),
        )
    }

    /** Runs the named tool, or null when the tool is not in the current menu. */
    suspend fun execute(
        name: String,
        argumentsJson: String,
    ): String? {
        // Lookup goes through snapshot, so a hidden skill loader or a tool from an unactivated
        // skill counts as absent.
        val tool = snapshot().firstOrNull { it.spec.name == name } ?: return null
        return try {
            tool.execute(argumentsJson)
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; any other exception becomes
            // an error string returned as the tool's result.
            throw cancellation
        } catch (error: Exception) {
            "L'outil $name a échoué : ${error.message ?: "erreur inconnue"}"
        }
    }
}
