/*
 * Exercises EmailTool with a real database on a temporary file, a fake MailRepository that counts
 * fetches and records sent mail, and a fixed clock at 1,000,000. The completion lambda answers
 * prompts beginning "Tu classes" with a verdict for uid 7, and any other prompt with a reply body.
 * The init block stores the account "acc", which the messages and actions use. userMessage is
 * reassigned before calls to stand for the user's wording, which gates sending, adding rules and
 * removing rules. Further tests cover sync deduplication, the inputs to the draft prompt,
 * feedback, the daily report window, sender cards, and early stops.
 */
package com.dortanex.core

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EmailToolTest {
    private val file = File.createTempFile("emails", ".db")
    private val database = ApplicationDatabase.open(file.path)
    private val repository = FakeMailRepository()
    private var userMessage = ""
    private val prompts = mutableListOf<String>()
    /**
     * The prompt prefix alone picks the canned answer, so the test can tell classification prompts
     * from drafting prompts by counting them.
     */
    private val tool = EmailTool(
        database = { database },
        repository = { repository },
        credential = { MailCredential(password = "secret") },
        complete = { prompt ->
            prompts += prompt
            if (prompt.startsWith("Tu classes")) {
                """[{"uid":"7","categorie":"tâche","urgence":"haute","raison":"devis"}]"""
            } else {
                "Bonjour Léa,\n\nJe vous envoie le devis demain.\n\nCordialement,"
            }
        },
        currentUserMessage = { userMessage },
        clock = { 1_000_000L },
    )

    /**
     * Runs after the property initializers, so the database is already open when the account is
     * saved.
     */
    init {
        database.saveEmailAccount(
            EmailAccountRecord(uid = "acc", imapHost = "imap.test", smtpHost = "smtp.test", username = "moi@test.fr"),
        )
    }

    @After
    fun tearDown() {
        database.close()
        file.delete()
    }

    private fun message(uid: String, subject: String, dateSent: Long, from: String = "lea@client.fr", name: String = "Léa Martin") =
        EmailMessageRecord(
            accountUid = "acc",
            messageUid = uid,
            fromAddress = from,
            fromName = name,
            subject = subject,
            dateSent = dateSent,
            bodyText = "Pouvez-vous m'envoyer le devis ?",
        )

    @Test
    fun syncClassifiesAndStoresOnlyNewMessagesThenListsThem() = runBlocking {
        // The newsletter has an empty display name; the listing below falls back to "news", from
        // its address.
        repository.inbox = listOf(message("7", "Devis cuisine", 900_000L), message("8", "Newsletter", 800_000L, "news@shop.fr", ""))
        database.saveEmailRule(EmailRuleRecord(kind = "ignorer", pattern = "news@shop.fr"))

        // Both messages are imported, including the ignored one, which is stored as ignoré/basse.
        assertEquals("2 message(s) importé(s).", tool.execute("""{"action":"sync"}"""))
        // A second sync fetches again but stores nothing new, because both uids are already known.
        assertEquals("0 message(s) importé(s).", tool.execute("""{"action":"sync","limit":5}"""))

        assertEquals(
            "900000 · Léa Martin · Devis cuisine · tâche · haute\n" +
                "800000 · news · Newsletter · ignoré · basse",
            tool.execute("""{"action":"list"}"""),
        )
        // The classifier saw only the message that no ignore rule caught, and only once.
        assertEquals(1, prompts.size)
        assertTrue(prompts.single().contains("UID 7"))
        assertEquals(1, database.getEmailSender("lea@client.fr")!!.exchangeCount)
    }

    @Test
    fun draftIsSentOnlyAfterAnExplicitYes() = runBlocking {
        database.saveEmailMessage(message("42", "Devis cuisine", 900_000L))

        // body is an instruction for the model; the stored draft body is the model's reply.
        val drafted = tool.execute("""{"action":"draft","message_uid":"42","body":"Dis que j'envoie le devis demain."}""")

        assertTrue(drafted.startsWith("Brouillon enregistré, rien n'a été envoyé."))
        val draft = database.emailDraftFor("42")!!
        assertEquals("lea@client.fr", draft.toAddress)
        // The subject gets the "Re: " prefix, and the reply goes to the original sender.
        assertEquals("Re: Devis cuisine", draft.subject)
        assertTrue(draft.body.startsWith("Bonjour Léa"))

        userMessage = "envoie-le"
        // "envoie-le" is not an explicit yes, so nothing is sent and the draft stays unsent.
        assertEquals(
            "Envoi non effectué. Demande à l'utilisateur de confirmer explicitement par « oui ».",
            tool.execute("""{"action":"draft_send","message_uid":"42"}"""),
        )
        assertTrue(repository.sent.isEmpty())

        userMessage = "Oui, vas-y"
        // "Oui, vas-y" counts as confirmation: the mail goes out with the stored draft's address,
        // subject and body, and the status becomes envoyé.
        assertEquals("Réponse envoyée.", tool.execute("""{"action":"draft_send","message_uid":"42"}"""))
        assertEquals(listOf(OutgoingMail("lea@client.fr", "Re: Devis cuisine", draft.body)), repository.sent)
        assertEquals("envoyé", database.emailDraftFor("42")!!.status)
        // Calling sendConfirmed directly on a draft already marked envoyé refuses to send it
        // again.
        assertEquals("Ce brouillon a déjà été envoyé.", tool.sendConfirmed("42"))
    }

    @Test
    fun draftOfAReplyKeepsItsSubjectAndFeedsSenderNoteAndAgendaToTheModel() = runBlocking {
        // The subject already begins with "RE:", so the draft keeps it without adding a second
        // prefix.
        database.saveEmailMessage(message("43", "RE: Devis cuisine", 900_000L))
        database.saveEmailAgendaEvent(
            EmailAgendaEventRecord(source = "agenda", sourceUid = "e1", title = "Visite chantier", startAt = 5, endAt = 6, clientRef = "lea@client.fr"),
        )
        // The query's mixed case is matched, and the note is stored on the lower-case address.
        assertEquals(
            "Note enregistrée sur la fiche de lea@client.fr.",
            tool.execute("""{"action":"sender_note","query":"Lea@Client.fr","note":"Vouvoyer."}"""),
        )

        tool.execute("""{"action":"draft","message_uid":"43"}""")

        assertEquals("RE: Devis cuisine", database.emailDraftFor("43")!!.subject)
        // No sync has run, so the only prompt is the drafting one.
        val prompt = prompts.single()
        assertTrue(prompt, prompt.contains("Style : Vouvoyer."))
        // The agenda event is linked through clientRef equal to the sender address and shown as
        // title plus startAt-endAt.
        assertTrue(prompt, prompt.contains("Agenda : Visite chantier : 5-6"))
    }

    @Test
    fun ruleIsAddedAndRemovedOnlyOnConfirmation() = runBlocking {
        userMessage = "ajoute une règle"
        // Without a yes the rule is only proposed; "Urgent" is stored as the kind prioritaire once
        // confirmed.
        assertTrue(tool.execute("""{"action":"rules_add","kind":"Urgent","pattern":"boss@corp.fr"}""").startsWith("Règle proposée"))
        assertTrue(database.listEmailRules().isEmpty())

        userMessage = "oui"
        assertEquals("Règle ajoutée : prioritaire · boss@corp.fr", tool.execute("""{"action":"rules_add","kind":"Urgent","pattern":"boss@corp.fr"}"""))
        // The listing shows kind, pattern and source, with voix for rules added through this tool.
        assertEquals("prioritaire · boss@corp.fr · voix", tool.execute("""{"action":"rules_list"}"""))

        userMessage = "supprime-la"
        // Removal matches the pattern regardless of case.
        assertTrue(tool.execute("""{"action":"rules_remove","pattern":"BOSS@corp.fr"}""").startsWith("Suppression proposée"))
        userMessage = "non"
        // An unknown pattern is reported as not found, whatever the user answered.
        assertEquals("Règle introuvable.", tool.execute("""{"action":"rules_remove","pattern":"inconnu"}"""))
        userMessage = "oui"
        assertEquals("Règle supprimée : boss@corp.fr", tool.execute("""{"action":"rules_remove","pattern":"BOSS@corp.fr"}"""))
        assertEquals("Aucune règle mail enregistrée.", tool.execute("""{"action":"rules_list"}"""))
    }

    @Test
    fun feedbackLogsACorrectionAndAddsARuleForIgnoredSenders() = runBlocking {
        // "ignore" becomes the kind ignorer; a correction is logged for uid 9 even though no such
        // message is stored.
        assertEquals("Retour enregistré : ignorer · promo@shop.fr.", tool.execute("""{"action":"feedback","message_uid":"9","kind":"ignore","pattern":"promo@shop.fr"}"""))

        val correction = database.listEmailCorrections("9").single()
        assertEquals("ignorer", correction.kind)
        assertEquals("promo@shop.fr", correction.value)
        val rule = database.listEmailRules().single()
        // Ignore feedback also creates a rule, whose source is marked feedback.
        assertEquals("ignorer" to "feedback", rule.kind to rule.source)
    }

    @Test
    fun reportCoversTheLastDayAndIsStored() = runBlocking {
        database.saveEmailMessage(message("1", "Facture", 950_000L).copy(category = "tâche", urgency = "haute"))
        // Dated 1 ms before the window start, so it falls outside the report.
        database.saveEmailMessage(message("2", "Ancien", 1_000_000L - 86_400_001L))

        val answer = tool.execute("""{"action":"report"}""")

        // The answer ends with the spoken text, in which the haute message is announced as urgent.
        assertTrue(answer, answer.endsWith("À lire à voix haute : Revue des mails. urgent, Léa Martin : Facture. C'est tout pour aujourd'hui."))
        val stored = database.latestEmailReport()!!
        assertEquals("1", stored.messageUids)
        // The window runs from the clock minus 86,400,000 ms (one day) up to the clock itself.
        assertEquals(1_000_000L - 86_400_000L to 1_000_000L, stored.windowStart to stored.windowEnd)
    }

    @Test
    fun senderCardIsFoundByDisplayName() = runBlocking {
        database.saveEmailMessage(message("1", "Bonjour", 950_000L))
        // Sender records are rebuilt from the stored messages before lookup.
        database.refreshEmailSenders()

        // The display name is found despite the different case, and the reply shows the exchange
        // count and the last date.
        assertEquals(
            "Fiche Léa Martin : 1 échange(s), dernier 950000.",
            tool.execute("""{"action":"sender_card","query":"LÉA MARTIN"}"""),
        )
        assertEquals("Aucune fiche pour ce correspondant.", tool.execute("""{"action":"sender_card","query":"Paul"}"""))
    }

    @Test
    fun syncWithoutCredentialsOrTransportStopsEarly() = runBlocking {
        // A null repository stops sync with no transport, and an empty MailCredential stops it
        // with missing credentials; a fetch count of zero shows that both checks come before any
        // fetch.
        val blind = EmailTool({ database }, { null }, { MailCredential() }, { "" })
        assertEquals("Aucun transport mail disponible.", blind.execute("""{"action":"sync"}"""))
        val noSecret = EmailTool({ database }, { repository }, { MailCredential() }, { "" })
        assertEquals("Identifiants mail manquants : saisis-les dans les Réglages.", noSecret.execute("""{"action":"sync"}"""))
        assertEquals(0, repository.fetches)
    }

    private class FakeMailRepository : MailRepository {
        var inbox: List<EmailMessageRecord> = emptyList()
        var fetches = 0
        val sent = mutableListOf<OutgoingMail>()

        override suspend fun testConnection(account: EmailAccountRecord, credential: MailCredential) = Result.success(Unit)

        /**
         * Returns at most maxMessages messages from the inbox and counts every call.
         */
        override suspend fun fetch(account: EmailAccountRecord, credential: MailCredential, query: MailFetchQuery): Result<List<EmailMessageRecord>> {
            fetches++
            return Result.success(inbox.take(query.maxMessages))
        }

        override suspend fun send(account: EmailAccountRecord, credential: MailCredential, message: OutgoingMail): Result<Unit> {
            sent += message
            return Result.success(Unit)
        }
    }
}
