/*
 * Tests LoadSkillTool together with LlmToolRegistry, using a two-skill catalog and fake tools. The
 * first test loads the "presse" skill: its instructions are returned, its available tools join the
 * registry for the current turn, and beginTurn(null) removes them again. The second test uses a
 * tool that reports a pending follow-up: beginTurn runs it ahead of time and puts its output in
 * the turn context.
 */
package com.dortanex.core

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoadSkillToolTest {

    /**
     * A fake tool that is also a PendingSkillFollowUp: pending decides what shouldPreloadFor
     * returns, and calls records each arguments string.
     */
    private class Named(name: String, private val answer: String = "ok") : LlmTool, PendingSkillFollowUp {
        var pending = false
        val calls = mutableListOf<String>()
        override val spec = LlmToolSpec(name, name, JsonObject(emptyMap()))
        override suspend fun execute(argumentsJson: String): String = answer.also { calls += argumentsJson }
        override fun shouldPreloadFor(question: String): Boolean = pending
    }

    private val news = Named("actualites", "Une : élections")
    private val sources = Named("sources_actu")
    private val catalog = SkillCatalog(
        listOf(
            SkillDefinition("presse", "Actualités", setOf("actualites", "sources_actu"), emptySet(), automaticTools = setOf("actualites")),
            SkillDefinition("vide", "Sans outil", setOf("absent"), emptySet()),
        ),
    )
    private val registry = LlmToolRegistry()
    private val loader = LoadSkillTool(
        catalog,
        readSkill = { id -> "Fiche $id" },
        availableLocalTools = mapOf("actualites" to news, "sources_actu" to sources),
        availableMcpTools = { emptyList() },
        registry = registry,
    ).also { registry.addBase(it) }

    @Test
    fun loadingASkillUnlocksItsToolsForTheTurn() = runBlocking {
        val out = loader.execute("""{"skill":"presse"}""")

        assertTrue(out.contains("<skill-instructions>\nFiche presse\n</skill-instructions>"))
        assertTrue(out.endsWith("Outils maintenant disponibles : actualites, sources_actu."))
        assertEquals("presse", registry.activeSkill())
        // After loading, the skill's tools follow the loader in the snapshot and can be executed
        // through the registry.
        assertEquals(listOf("charger_skill", "actualites", "sources_actu"), registry.snapshot().map { it.spec.name })
        assertEquals("Une : élections", registry.execute("actualites", "{}"))
        // Loading the same skill again returns an already-loaded message.
        assertTrue(loader.execute("""{"skill":"presse"}""").contains("déjà chargée"))
        // A skill with none of its tools available is refused.
        assertTrue(loader.execute("""{"skill":"vide"}""").startsWith("Aucun outil autorisé"))

        // Starting a new turn with no question drops the skill tools and leaves only the loader.
        registry.beginTurn(null)
        assertEquals(listOf("charger_skill"), registry.snapshot().map { it.spec.name })
    }

    @Test
    fun aPreloadRunsTheSafeToolAndHidesTheLoader() = runBlocking {
        news.pending = true

        // news reports a pending follow-up, so beginTurn runs it with "{}" and returns a context
        // that wraps its output in a skill-result block.
        val context = registry.beginTurn("Et la suite ?")!!

        assertEquals(listOf("{}"), news.calls)
        assertTrue(context.contains("<skill-result name=\"actualites\">\nUne : élections\n</skill-result>"))
        // After the preload, only sources_actu is offered; both the loader and the tool that
        // already ran are absent.
        assertEquals(listOf("sources_actu"), registry.snapshot().map { it.spec.name })
    }
}
