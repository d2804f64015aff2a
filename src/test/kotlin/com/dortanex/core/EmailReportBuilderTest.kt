/*
 * Calls EmailReportBuilder.build on classified records over the window 0 to 10 and checks which
 * messages are kept, along with the screen and spoken Markdown. The first case mixes urgencies, a
 * "bruit" message and more than four candidates; the second has only noise.
 */
package com.dortanex.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EmailReportBuilderTest {
    private fun message(uid: String, urgency: String, date: Long, category: String = "tâche") = EmailMessageRecord(
        accountUid = "a", messageUid = uid, fromAddress = "jean.dupont@test.fr", subject = "Sujet $uid",
        dateSent = date, category = category, urgency = urgency,
    )

    @Test
    fun keepsTheFourMostUrgentNonNoiseMessages() {
        val report = EmailReportBuilder.build(
            listOf(
                message("a", "basse", 9),
                message("b", "haute", 1),
                message("c", "normal", 5),
                message("d", "Haute", 3),
                message("e", "haute", 8, category = "bruit"),
                message("f", "normal", 7),
            ),
            0, 10,
        )

        // haute ranks before normal, and within each level the newer message comes first (d at 3
        // before b at 1, f at 7 before c at 5); e is noise and a is cut after four.
        assertEquals("d,b,f,c", report.messageUids)
        assertTrue(report.screenMarkdown, report.screenMarkdown.contains("6 message(s), 4 à traiter."))
        // The sender shown is the address local part with the dot turned into a space, followed by
        // the category.
        assertTrue(report.screenMarkdown, report.screenMarkdown.contains("1. **Sujet d** — jean dupont · tâche\n"))
        // The two left out are a (beyond four) and e (noise).
        assertTrue(report.screenMarkdown, report.screenMarkdown.contains("2 autre(s) message(s) ignoré(s)"))
        assertTrue(report.spokenMarkdown, report.spokenMarkdown.startsWith("Revue des mails. jean dupont : Sujet d. Ensuite, urgent, jean dupont : Sujet b."))
    }

    @Test
    fun emptyWindowSaysNothingImportant() {
        // When the only message is noise, no uid is kept and the spoken text is the fixed "nothing
        // important" sentence.
        val report = EmailReportBuilder.build(listOf(message("x", "haute", 1, category = "bruit")), 0, 10)

        assertEquals("", report.messageUids)
        assertEquals("Rien d'important dans vos mails sur cette période.", report.spokenMarkdown)
    }
}
