/*
 * Parses a two-card vCard text with VCardParser, checks how each property maps onto contact
 * fields, then imports the result twice into a temporary ApplicationDatabase to show that the
 * second import only counts duplicates.
 */
package com.dortanex.core

import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

class VCardParserTest {
    /**
     * The second card holds nothing but BEGIN, VERSION and END, so it should be counted as skipped
     * rather than returned as a contact.
     */
    private val card = """
        BEGIN:VCARD
        VERSION:3.0
        N:Martin;Léa;;Mme;
        FN:Léa Martin
        ORG:Atelier Bois;Menuiserie
        ADR;TYPE=WORK:;;3 rue du Bois;Nantes;;44000;France
        EMAIL;TYPE=INTERNET:lea@atelier.fr
        TEL;TYPE=HOME:01 23 45 67 89
        TEL;TYPE=CELL:06 12 34 56 78
        NOTE:Cliente depuis 2020\, fidèle
        CATEGORIES:Pro,Clients
        UID:abc-1
        PHOTO;ENCODING=b;TYPE=JPEG:/9j/4AAQSkZJRg==
        END:VCARD
        BEGIN:VCARD
        VERSION:3.0
        END:VCARD
    """.trimIndent()

    @Test
    fun readsACardAndImportsItOnce() {
        val result = VCardParser.parse(card)

        assertEquals(1, result.skippedCards)
        val contact = result.contacts.single()
        // The uid is a name-based UUID built from "vcard:" plus the card's UID, so importing the
        // same card again gives the same uid.
        assertEquals(UUID.nameUUIDFromBytes("vcard:abc-1".toByteArray()).toString(), contact.uid)
        // N is read as family;given;additional;prefix, with the prefix going into civilite, and
        // the ORG components are joined with ", ".
        assertEquals(listOf("Mme", "Martin", "Léa", "Atelier Bois, Menuiserie"), listOf(contact.civilite, contact.nom, contact.prenom, contact.entreprise))
        // ADR components are street;locality;region;postal code;country, so the third, sixth and
        // fourth fields land in rue, codepostal and ville.
        assertEquals(listOf("3 rue du Bois", "44000", "Nantes"), listOf(contact.rue, contact.codepostal, contact.ville))
        assertEquals("lea@atelier.fr", contact.email)
        assertEquals("06 12 34 56 78" to "01 23 45 67 89", contact.tel_mobile to contact.tel_fixe)
        // The vCard escape "\," comes back as a plain comma.
        assertEquals("Cliente depuis 2020, fidèle", contact.notes)
        assertEquals(listOf("Pro", "Clients"), contact.tags)

        val file = File.createTempFile("vcard", ".db")
        ApplicationDatabase.open(file.path).use { database ->
            assertEquals(ContactImportResult(imported = 1, duplicates = 0), database.importContacts(result.contacts))
            // Importing the same parsed contacts a second time adds nothing and reports each of
            // them as a duplicate.
            assertEquals(ContactImportResult(imported = 0, duplicates = 1), database.importContacts(result.contacts))
        }
        file.delete()
    }
}
