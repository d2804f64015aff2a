/*
 * Tests PageActionTool with a fake page. A search runs the site's search, waits, extracts product
 * JSON and returns a numbered list. Opening "le 2" navigates to that listed product and returns
 * its sheet, and reading returns the page text. The recorded commands check the order of each
 * step.
 */
package com.dortanex.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PageActionToolTest {

    @Test
    fun searchesTheSiteListsTheProductsThenOpensTheChosenOne() = runBlocking {
        val commands = mutableListOf<WebCommand>()
        // openPage does nothing and isPageOpen is always true, so each action goes straight to
        // runCommand, which records the command and answers by action name.
        val tool = PageActionTool(
            openPage = {},
            isPageOpen = { true },
            runCommand = { command ->
                commands += command
                when (command.action) {
                    "chercher" -> "OK"
                    "extraire" -> """[
                        {"price_text":"2,00 €","url":"https://shop.example/sans-titre"},
                        {"title":"Lait demi-écrémé","brand":"Laiterie","packaging":"6 x 1 L","price_text":"6,30 €","url":"https://shop.example/lait"},
                        {"title":"Lait bio","price_text":"1,45 €","available":false,"url":"https://shop.example/lait-bio"}
                    ]"""
                    "aller" -> "OK"
                    "fiche_produit" -> """{"title":"Lait bio","price":1.45}"""
                    "lire" -> "Lait bio 1,45 € En stock"
                    else -> ""
                }
            },
        )

        val liste = tool.execute("""{"action":"chercher","texte":"lait"}""")
        // The entry without a title is left out, so numbering starts at the first titled product.
        // Brand goes in parentheses, packaging follows a comma, and available=false adds
        // INDISPONIBLE.
        assertTrue(liste, liste.startsWith("Recherche effectuée (« lait »). PRODUITS :\n1. Lait demi-écrémé (Laiterie), 6 x 1 L — 6,30 €\n2. Lait bio — 1,45 € — INDISPONIBLE\n"))

        // "le 2" refers to the numbered list above, so the tool opens the lait-bio link, the third
        // raw entry.
        val fiche = tool.execute("""{"action":"ouvrir_produit","texte":"le 2"}""")
        assertTrue(fiche, fiche.startsWith("Fiche du produit « Lait bio » ouverte à l'écran.\nFICHE (JSON) :\n{\"title\":\"Lait bio\",\"price\":1.45}\n"))
        val page = tool.execute("""{"action":"lire"}""")
        assertTrue(page, page.endsWith("\nLait bio 1,45 € En stock"))
        // A search issues chercher, attendre 300 and extraire; opening issues aller then
        // fiche_produit.
        assertEquals(
            listOf(
                WebCommand("chercher", "lait"), WebCommand("attendre", "300"), WebCommand("extraire"),
                WebCommand("aller", "https://shop.example/lait-bio"), WebCommand("fiche_produit"), WebCommand("lire"),
            ),
            commands,
        )
    }
}
