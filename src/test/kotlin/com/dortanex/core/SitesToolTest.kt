/*
 * Tests SitesTool against a real database in a temporary file. A site is added, resolved by name
 * and searched, then its URL is updated using the uid read from the search reply. Malformed or
 * incomplete requests get fixed French replies.
 */
package com.dortanex.core

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SitesToolTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own temporary database file.
     */
    private val file = File.createTempFile("sites", ".db")
    private val database = ApplicationDatabase.open(file.path)
    /**
     * The tool receives the database through a lambda.
     */
    private val tool = SitesTool { database }

    @After
    fun tearDown() {
        // The database is closed before its file is deleted.
        database.close()
        file.delete()
    }

    @Test
    fun addedSiteIsResolvedSearchedAndUpdated() = runBlocking {
        val added = tool.execute(
            """{"action":"add","nom":"Atelier Bois","prononciation":"atelier boa","aliases":"atelierbois","categorie":"Artisans","url":"https://www.atelier-bois.fr/"}""",
        )
        assertTrue(added, added.startsWith("Site ajouté au catalogue : Atelier Bois, https://"))

        val resolved = tool.execute("""{"action":"resolve","query":"atelier bois"}""")
        // The spoken form "atelier bois" resolves the site, and the reply shows its pronunciation.
        assertTrue(resolved, resolved.startsWith("Site reconnu : Atelier Bois (atelier boa), URL canonique : https://"))

        val listed = tool.execute("""{"action":"search","query":"atelier","limit":1}""")
        assertTrue(listed, listed.startsWith("Atelier Bois — https://"))
        // The uid is cut from the search text, between "uid=" and the next space.
        val uid = listed.substringAfter("uid=").substringBefore(" ")

        assertEquals(
            "Site modifié : Atelier Bois, https://atelier-bois.com/.",
            tool.execute("""{"action":"update","uid":"$uid","url":"https://atelier-bois.com/"}"""),
        )
        // The new URL is stored in the database, not just reported.
        assertEquals("https://atelier-bois.com/", database.getWebsite(uid)!!.url)
    }

    @Test
    fun badInputsGetTheirReplies() = runBlocking {
        // A site without a URL is refused, as are a non-http scheme, an unknown uid, and arguments
        // that are not a JSON object.
        assertEquals("Pour ajouter un site, précise son nom et son URL canonique.", tool.execute("""{"action":"add","nom":"X"}"""))
        assertEquals("URL invalide : utilise une adresse http ou https.", tool.execute("""{"action":"add","nom":"X","url":"ftp://x.fr"}"""))
        assertEquals("Site introuvable. Cherche-le d'abord dans le catalogue.", tool.execute("""{"action":"update","uid":"nope"}"""))
        assertEquals("Paramètres de sites web illisibles.", tool.execute("[1]"))
    }
}
