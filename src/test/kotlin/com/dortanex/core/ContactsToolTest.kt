/*
 * Exercises ContactsTool against a real ApplicationDatabase on a temporary file, sending JSON
 * action strings and checking the French replies. The tool receives three lambdas: one returns the
 * database, one returns the current user message, and one counts change notifications. Tests
 * reassign userMessage between calls to stand for what the user said in that turn, which decides
 * whether a duplicate create or a deletion goes ahead. Each test creates the same contact first,
 * so it is given number 1. tearDown closes the database before deleting its file.
 */
package com.dortanex.core

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactsToolTest {
    private val file = File.createTempFile("contacts", ".db")
    private val database = ApplicationDatabase.open(file.path)
    /**
     * Read by the tool on every execute call, so assigning it just before a call changes how that
     * call treats a namesake or a pending deletion.
     */
    private var userMessage = ""
    private var changes = 0
    /**
     * The third lambda runs once per stored change; the first test expects exactly one run for one
     * successful create.
     */
    private val tool = ContactsTool({ database }, { userMessage }, { changes++ })

    @After
    fun tearDown() {
        database.close()
        file.delete()
    }

    /**
     * Shared create payload in the tool's French field names; the reply on a successful create
     * lists these fields in the order asserted below.
     */
    private val lea =
        """{"action":"create","prenom":"Léa","nom":"Martin","entreprise":"Atelier Bois","email":"lea@atelier.fr","tel_mobile":"06 12 34 56 78","tags":["Pro"]}"""

    @Test
    fun createdContactIsFoundBySearchAndOpenedByNumber() = runBlocking {
        assertEquals(
            "Contact créé, numéro 1 : Léa Martin · Atelier Bois · lea@atelier.fr · mobile 06 12 34 56 78 · étiquettes Pro",
            tool.execute(lea),
        )
        assertEquals(1, changes)

        // Lower-case "atelier bois" still finds the company "Atelier Bois", so this search ignores
        // case.
        val found = tool.execute("""{"action":"search","query":"atelier bois"}""")
        assertTrue(found, found.startsWith("1 résultat, numéro 1 : Léa Martin"))
        assertTrue(tool.execute("""{"action":"get","numero":1}""").contains("lea@atelier.fr"))
        assertEquals("Aucun contact ne correspond à « Dupont ».", tool.execute("""{"action":"search","query":"Dupont"}"""))
    }

    @Test
    fun namesakeIsCreatedOnlyWhenTheUserSaysItIsAnotherPerson() = runBlocking {
        tool.execute(lea)
        userMessage = "ajoute Martin Léa"
        val second = """{"action":"create","prenom":"Martin","nom":"Léa","email":"autre@mail.fr"}"""

        // Swapping prenom and nom still counts as the existing record, and the refusal repeats on
        // every call while the user message gives no other reason.
        assertTrue(tool.execute(second).startsWith("Aucun contact créé : cette fiche existe déjà."))
        assertTrue(tool.execute(second).startsWith("Aucun contact créé"))

        // Only once the user message says it is another person does the same payload create a
        // second record, giving a count of 2.
        userMessage = "C'est une autre personne"
        assertTrue(tool.execute(second).startsWith("Contact créé"))
        assertEquals(2L, database.count())
    }

    @Test
    fun deletionWaitsForAnExplicitYes() = runBlocking {
        tool.execute(lea)
        // The uid is taken before deleting so the row can be checked directly in the database
        // afterwards.
        val uid = database.list().single().uid
        userMessage = "oui, et supprime Léa"

        assertTrue(tool.execute("""{"action":"delete","numero":1}""").startsWith("Aucune suppression effectuée."))
        // A second call in the same turn is no confirmation, even when the message starts with yes.
        assertTrue(tool.execute("""{"action":"delete","numero":1}""").startsWith("Aucune suppression effectuée."))
        assertNotNull(database.get(uid))
        // With a deletion pending, a bare "oui" is flagged for preloading, so the next turn can
        // act on that answer.
        assertTrue(tool.shouldPreloadFor("oui"))

        userMessage = "oui"
        // The confirming call has no numero; the tool deletes the contact still pending from the
        // earlier request.
        assertEquals("Contact Léa Martin supprimé.", tool.execute("""{"action":"delete"}"""))
        assertNull(database.get(uid))
    }

    @Test
    fun updatePatchesOnlyTheGivenFields() = runBlocking {
        tool.execute(lea)

        // A patch whose only field equals the stored value is reported as giving no change.
        assertEquals("Aucune modification n'a été fournie.", tool.execute("""{"action":"update","numero":1,"nom":"Martin"}"""))
        // An empty tags list clears the tags, while the omitted email stays as it was.
        tool.execute("""{"action":"update","numero":1,"ville":"Lyon","tags":[]}""")

        val stored = database.list().single()
        assertEquals("Lyon" to "lea@atelier.fr", stored.ville to stored.email)
        assertEquals(emptyList<String>(), stored.tags)
    }
}
