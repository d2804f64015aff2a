/*
 * Builds system prompts through SystemPrompt.build and checks which sections appear, depending on
 * the personality, the model name, the enabled tools, the web-search flag, the local-model flag
 * and a skills index.
 */
package com.dortanex.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SystemPromptTest {

    @Test
    fun describesThePersonalityTheModelAndOnlyTheEnabledTools() {
        // recherche_web is in the enabled set but webSearch is false, so this call shows that the
        // device flag overrides the filter.
        val prompt = SystemPrompt.build(
            webSearch = false,
            personality = Personalities.byId("nora"),
            modelName = "vendor/model-7b:q4",
            enabledTools = setOf("meteo", "recherche_web"),
        )

        assertTrue(prompt.startsWith("Tu es Nora, Analyste dans l'application"))
        // The vendor prefix and the ":q4" suffix are both dropped from the model name given above.
        assertTrue(prompt.contains("Je suis Nora, propulsée par model-7b"))
        assertTrue(prompt.contains("Tu es Nora, l'analyste lucide"))
        assertTrue(prompt.contains("- « meteo » donne la météo"))
        assertFalse(prompt.contains("« musique »"))
        // Web tools need the device flag as well as the filter.
        assertFalse(prompt.contains("- « recherche_web »"))
        assertTrue(prompt.contains("La recherche web n'est pas configurée"))
        // localModel is not passed here, so the local-model warning must be absent.
        assertFalse(prompt.contains("IMPORTANT (modèle local)"))
    }

    @Test
    fun aSkillsIndexReplacesTheToolList() {
        // No personality is passed, so the prompt opens with the default assistant; the skills
        // index is placed at the very end, and the function-calling tool list is left out.
        val prompt = SystemPrompt.build(webSearch = true, localModel = true, skillsIndex = "- agenda : rendez-vous")

        assertTrue(prompt.startsWith("Tu es Milo, Assistant"))
        assertTrue(prompt.contains("IMPORTANT (modèle local)"))
        assertTrue(prompt.endsWith("- agenda : rendez-vous"))
        assertFalse(prompt.contains("Outils (function calling)"))
    }
}
