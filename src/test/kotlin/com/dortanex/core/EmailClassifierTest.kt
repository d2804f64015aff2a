/*
 * Checks EmailClassifier with a completion lambda in place of the model. In the first test the
 * lambda returns a fenced JSON array whose uids and labels differ in case from the stored
 * messages, and a sender matched by an ignore rule must be classified without reaching the prompt.
 * In the second test the lambda throws, and batches of one message force the fallback on subject
 * and attachment rules for every message.
 */
package com.dortanex.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class EmailClassifierTest {
    private fun message(uid: String, subject: String, date: Long, from: String = "client@test.fr", attachment: Boolean = false) =
        EmailMessageRecord(accountUid = "a", messageUid = uid, fromAddress = from, subject = subject, dateSent = date, hasAttachment = attachment)

    private val ignoreNews = listOf(EmailRuleRecord(kind = "ignorer", pattern = "NEWS@"))

    @Test
    fun modelDecisionsApplyAndIgnoredSendersNeverReachTheModel() = runBlocking {
        val prompts = mutableListOf<String>()
        val classifier = EmailClassifier({ prompt ->
            prompts += prompt
            """```json
            [{"uid":"M1","categorie":"Tâche","urgence":"HAUTE"},{"uid":"m2","categorie":"spam","urgence":"basse"}]
            ```"""
        })

        val result = classifier.classify(
            listOf(message("m1", "Commande", 1), message("m2", "Question", 2), message("m3", "Promo", 3, "news@shop.fr")),
            ignoreNews,
        )

        // Both tests return messages in descending dateSent order: dates 3, 2, 1 here.
        assertEquals(listOf("m3", "m2", "m1"), result.map { it.messageUid })
        // "M1" is matched to m1 and "Tâche"/"HAUTE" are lower-cased; "spam" comes back as
        // information/basse, and the ignored message gets ignoré/basse.
        assertEquals(listOf("ignoré" to "basse", "information" to "basse", "tâche" to "haute"), result.map { it.category to it.urgency })
        assertEquals(1, prompts.size)
        // A single prompt, and no mention of m3, shows that ignored senders are filtered out
        // before batching.
        assertEquals(false, prompts.single().contains("UID m3"))
    }

    @Test
    fun unreadableAnswerFallsBackOnSubjectRules() = runBlocking {
        // Every call to the model fails, so each message falls back: "Re:" plus "urgent" gives
        // réponse/haute, an attachment gives tâche/normal, and a plain subject gives
        // information/basse.
        val classifier = EmailClassifier({ error("model offline") }, maxBatch = 1)

        val result = classifier.classify(
            listOf(
                message("1", "Re: devis urgent", 3),
                message("2", "Devis", 2, attachment = true),
                message("3", "Bonjour", 1),
            ),
            emptyList(),
        )

        assertEquals(
            listOf("réponse" to "haute", "tâche" to "normal", "information" to "basse"),
            result.map { it.category to it.urgency },
        )
    }
}
