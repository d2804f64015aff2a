/*
 * Checks that AgendaCloudTool writes no event before an explicit yes. A save first reaches the MCP
 * server as a dry run, and only a confirm made while the current user message is a yes repeats the
 * call without dry_run. The test server answers dry runs and writes with different texts and
 * records every call, so the assertions see both what was returned and what was sent.
 */
package com.dortanex.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Ktor's logger loads android.os.Build, which only initialises in a sandbox.
@RunWith(RobolectricTestRunner::class)
class AgendaCloudToolTest {

    private val server = CloudMcpTestServer { tool, arguments ->
        if (arguments["dry_run"] != null) "Aperçu : 1 événement serait créé ($tool)" else "Événement enregistré (uid ev-42)"
    }
    private var userMessage = ""
    /**
     * The application name is given padded with spaces; both recorded calls carry agenda_equipe
     * trimmed, in place of the save's autre.
     */
    private val tool = AgendaCloudTool(
        application = { " agenda_equipe " },
        call = server.client::callMcpTool,
        currentUserMessage = { userMessage },
    )

    /**
     * dry_run is false in the request itself, yet the tool still sends a dry run first.
     */
    private val save = """{"action":"save","title":"Réunion budget","start_date":"2026-03-12","start_time":"09:30","application":"autre","dry_run":false}"""

    @Test
    fun aSaveIsPreviewedThenWrittenOnlyAfterTheUsersYes() = runBlocking {
        val preview = tool.execute(save)
        assertTrue(preview, preview.startsWith("Aucune écriture effectuée. Aperçu du serveur :\nAperçu : 1 événement serait créé (calendar_event_save)\nCréation : Réunion budget 2026-03-12 09:30."))

        userMessage = "Oui, vas-y !"
        assertTrue(tool.shouldPreloadFor(userMessage))
        val done = tool.execute("""{"action":"confirm"}""")

        assertEquals("Écriture confirmée dans l'agenda : Création : Réunion budget 2026-03-12 09:30.\nÉvénement enregistré (uid ev-42)", done)
        // The first call carries dry_run true; the second has no dry_run key at all.
        assertEquals(
            listOf(
                """{"title":"Réunion budget","start_date":"2026-03-12","start_time":"09:30","dry_run":true,"application":"agenda_equipe"}""",
                """{"title":"Réunion budget","start_date":"2026-03-12","start_time":"09:30","application":"agenda_equipe"}""",
            ),
            server.calls.map { it.second.toString() },
        )
    }

    @Test
    fun aConfirmWithoutAnExplicitYesWritesNothingAndUsesThePreviewUp() = runBlocking {
        tool.execute(save)
        userMessage = "Non, pas jeudi"

        assertEquals(
            "Confirmation explicite requise : demande à l'utilisateur de répondre oui avant d'écrire.",
            tool.execute("""{"action":"confirm"}"""),
        )
        // The refused confirm dropped the pending write, so even a yes finds nothing left to
        // confirm.
        userMessage = "oui"
        assertEquals(
            "Aucune écriture en attente. Prépare d'abord save, delete ou attendees.",
            tool.execute("""{"action":"confirm"}"""),
        )
        assertEquals(1, server.calls.size)
    }
}
