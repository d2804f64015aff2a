/*
 * Walks CloudDataTool through a session against the MCP test server. It lists an application's
 * tables matching a word, chooses one by number, searches it, and reads the status back from a
 * fresh tool. State is kept per login through the loadState and saveState callbacks, backed here
 * by a map, so a second instance for the same login resumes where the first stopped.
 */
package com.dortanex.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Ktor's logger loads android.os.Build, which only initialises in a sandbox.
@RunWith(RobolectricTestRunner::class)
class CloudDataToolTest {

    @Test
    fun findsATableByItsLabelThenSearchesItAndRemembersTheChoice() = runBlocking {
        val server = CloudMcpTestServer { tool, _ ->
            when (tool) {
                "list_apps" -> """{"apps":[{"app_name":"compta"},{"app_name":"rh"}]}"""
                "list_metadata_tables" -> """{"tables":[{"table":"fact_cli","title":"Factures clients"},{"table":"fact_four","title":"Factures fournisseurs"},{"table":"contacts","title":"Contacts"}]}"""
                "get_metadata" -> """{"title":"Factures fournisseurs","fields":[{"column":"numero"},{"column":"montant"}]}"""
                "search_records" -> """{"results":[{"title":"F-2026-001","fields":{"montant":120,"client":"Dupont"}}],"count":4}"""
                else -> error(tool)
            }
        }
        val store = mutableMapOf<String, String>()
        // Each call builds a new instance over the same store.
        fun tool() = CloudDataTool(
            login = { "marie" },
            call = server.client::callMcpTool,
            loadState = { store[it] },
            saveState = { login, state -> store[login] = state },
            clearState = { store.remove(it) },
        )
        val tool = tool()

        // Compta matches compta regardless of case, and factures keeps two of the three tables.
        assertEquals(
            "J'ai trouvé 2 tables dans compta :\n1. Factures clients\n2. Factures fournisseurs\nLaquelle ? Réponds par son numéro ou son libellé.",
            tool.execute("""{"action":"tables","application":"Compta","query":"factures"}"""),
        )
        // Choice 2 refers to the numbered list in the previous answer.
        assertEquals(
            "Table « Factures fournisseurs » sélectionnée dans compta. Colonnes : numero, montant. Lance une recherche avec query ou un filtre avec column et value.",
            tool.execute("""{"action":"choose","choice":"2"}"""),
        )
        assertEquals(
            "Recherche « Dupont » dans « Factures fournisseurs » (compta) :\n1. F-2026-001 · montant=120 · client=Dupont\n(4 résultat(s) au total)\n",
            tool.execute("""{"action":"search","query":"Dupont","limit":"3"}"""),
        )
        // The limit string "3" is sent as the number 3, and the table goes by its id fact_four
        // rather than its title.
        assertEquals(
            """{"application":"compta","table":"fact_four","query":"Dupont","limit":3}""",
            server.calls.last { it.first == "search_records" }.second.toString(),
        )
        // A new session of the same login resumes from the stored state.
        assertEquals(
            "Application : compta. Table : Factures fournisseurs. Dernier critère : Dupont.",
            tool().execute("""{"action":"status"}"""),
        )
    }
}
